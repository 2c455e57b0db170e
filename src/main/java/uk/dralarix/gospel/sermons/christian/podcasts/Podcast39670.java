/*
 * Activity that lists a podcast playlist, drives playback through a bound audio service and tracks
 * downloads through a bound cache service. On start it binds both services and registers four
 * local broadcast receivers. On stop it saves an expandable playlist, unbinds the services and
 * unregisters the receivers. Playlists are loaded, expanded or saved by starting a playlist
 * manager service with a static current-playlist slot, and PlaylistManagerReceiver adopts the
 * result, pushes it to the audio service and rebuilds the list. Item context menus lead to
 * playback, download, share, track-info and permission-guarded sound-setting actions.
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
 * Handles its own player-button clicks and the adapter's item-click, context-menu, click and cache
 * callbacks; refreshList passes this activity to the PlaylistAdapter constructor in three argument
 * slots.
 */
public class Podcast39670 extends AndromoActivity
    implements
    View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener
{
    /**
     * Shared by all instances; when false the context menu offers no Download entries, though
     * Cancel and Stream can still appear.
     */
    private static boolean downloadEnabled = true;
    /**
     * One gate object for every instance; shouldShowAds asks it with the placement name "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Last text given to showStatusText; it is saved under StatusText and shown again in onCreate,
     * so an error message survives recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection; null until then and again after onDestroy, so nearly
     * every playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound means cacheConnection has connected and cacheBinding means bindService was
     * called; onStart checks both so no second bind is issued while one is pending, and onStop
     * clears both when it unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Bound cache service; background code reads it into a local because onStop can null this
     * field while CacheSyncTask runs.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all four receivers register with it, so only broadcasts sent through
     * LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent reconcile task; startCacheSync replaces it on each call and onStop cancels
     * whichever one is stored.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog; inflated in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState for its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView; reset to 0 for new info, captured on save, and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog; setTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and a null or empty value hides that dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) and read by onPrepareDialog(3).
     * Cleared when the info arrives, the fetch is cancelled or the asset cannot be opened.
     * Parcelled on save, so a restored progress dialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewBadHtml; volatile so a write on one thread is seen by others. Saved
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist manager can rebuild the track list, rather than the list being built
     * once from resources; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service exist; consumed by
     * refreshList or by audioConnection.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks for the non-configuration instance and set false again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu exists or when the refresh item was
     * removed. The animation helpers act on it only when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh animation is wanted but the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item exists, and the value is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows; replaced on load and expand, and by the service's own object
     * when the service already holds the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;

    /**
     * Player widgets found lazily by id; onStop nulls the seek bar and the title view so they are
     * looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last progress reported by onPositionChanged; reports of -1 are ignored.
     */
    private int lastProgress;
    /**
     * Passed to AppUtils.getAppName when share text needs a fallback.
     */
    int fallbackTrackId = -1;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 when nothing
     * is pending. With pendingItemIndex it carries the request across the permission dialogs and
     * the write-settings screen, whose results arrive in separate callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeat taps update the visible message instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private int unsetMarkerX = -536870913;
    private int unsetMarkerY = -536870913;
    /**
     * audioBound is true between onServiceConnected and unbind or disconnect, and audioBinding
     * marks a bind in progress. onStart skips binding while either is set; playTrack binds
     * whenever audioBound is false.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Gate the ringtone, notification and alarm actions (context groups 1 to 3); while false,
     * selecting those groups does nothing.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * allowShare adds the Share entry to each item menu and enables its handler; showShareAction
     * keeps the toolbar share item as an always-shown action instead of removing it.
     */
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; used to move dialog work out of
     * task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none; played once and
     * then reset to -1 in refreshList or on audio connect.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Collapses the refresh item's action view and clears the pending flag, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Publishes the playlist through the manager's static current-playlist slot, then starts the
     * SAVE action for the shared JSON file; the slot is set first because the intent itself
     * carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast39670_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39670_playlist.json");
        Podcast39670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Each call should pass a distinct requestCode. PendingIntent treats intents that differ only
     * in extras as equal, so a reused code with flags 0 would return an earlier intent that still
     * has its old track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix, an optional non-empty title, and a pending
     * LOAD intent for the same JSON file. Only createPlayPendingIntent calls it.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39670_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39670_PlaylistManager.createLoadIntent(context, "Podcast39670_playlist.json");
        // A fresh request code on each call keeps this load PendingIntent from being matched to
        // one created earlier.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share sentence for an item. Without a title the uri is used alone. With a title,
     * any album, artist and formatted date go in parentheses, comma-separated, followed by a space
     * and the uri. Example: title Hope, album Vol 1, artist Choir and no date give "Hope (Vol 1,
     * Choir) " plus the uri, wrapped in the listening_to string. A null item yields listening_to
     * with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or date is
                // non-empty, and each later part gets a leading comma only when something already
                // sits inside.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date string is parsed and reformatted with abbreviated
                            // names, showing the date only and no time.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // In this branch the title is never empty, so one space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAge in milliseconds.
     * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast39670_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39670_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * OK and Cancel both call okListener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Called by the info tasks' listener and for streams already marked bad. It clears the pending
     * fetch and posts the UI work to the main handler, where the progress dialog 3 is dropped, the
     * info is stored, the scroll is reset to the top and dialog 2 is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast39670.this.removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Prepares the dialog texts. With real info, the song title is added after the item title and
     * the listener and bitrate figures fill the shoutcast section. With null or the object
     * TrackInfo2.empty() returns, only the item title is used. Artist, album and year are always
     * cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title Sunday Service and song title Live Now give "Sunday Service",
            // two line separators, then "Live Now"; an empty song title leaves only the item
            // title.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
            shoutcastText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new. onPrepareDialog uses this to decide whether a live stream is
     * queried at all.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one snapshot of the cache field because CacheSyncTask calls this off the main thread
     * while onStop may null the field. True only when the name is non-empty and the file at the
     * cache service's path exists.
     */
    private boolean isAudioCachedFile(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Formats a position in milliseconds as display text for the current-time view.
     */
    private static String getTimeText(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Second step of setting a sound. It stores the request first, because the rationale dialog
     * and onRequestPermissionsResult read the pending fields later. If storage write access is
     * already granted it acts at once; otherwise it asks directly, or after a confirm dialog when
     * the platform says a rationale is due.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            !=
            PackageManager.PERMISSION_GRANTED
            ) {
            // The rationale is due after an earlier denial that did not choose never-ask-again, so
            // the explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {
                // Show a dialog explaining why the permission is needed.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            // The system prompt's answer arrives in onRequestPermissionsResult
                            // under the same code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(
                                    Podcast39670.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                    );
                                break;

                            // Declining clears the pending request, so a later result cannot act
                            // on a stale item.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                    );
            } else {
                // No rationale needed, so the system prompt is shown directly and its answer lands
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                    );
            }
        } else {
            // Permission is already held. Codes 1, 2 and 3 map to ringtone, notification and
            // alarm; any other code does nothing, but the pending fields are still cleared.
            switch (requestCode) {
            case 1: // ringtone
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // alarm
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Remembers the text for state saving, then writes it into the track title view, finding the
     * view by id if it is not cached; if no such view exists, the text is only remembered.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service without losing the service's place. A
     * service holding a different playlist is left alone. For the same playlist held as a
     * non-matching object, the current index is carried over and the service's playback state is
     * copied. The new playlist is then installed with player type 2; a service with no playlist
     * gets it outright.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist is playing, so returning here leaves the service
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 playing episode X, and the reloaded list
                    // has a new episode at the top, so X is now at 5. The item at 4 differs,
                    // indexOf finds 5, and the new list's cursor moves to 5. If X is gone, the
                    // index becomes -1, and an index that isValidIndex rejects leaves the cursor
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service holds a playlist, so the list reflects whether the
                // service is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which installs the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * First step when the app may not change system settings. It stores the request and, on OK,
     * opens the system write-settings screen for this app's package with request code 50;
     * onActivityResult then continues to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast39670.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
            );
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns: storage must be
     * mounted, a playlist must exist, the index must give an item, the item must not be a live
     * stream, and a ringtone needs a phone radio. On success, SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int sound) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(sound)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An index that isValidIndex rejects leaves item null and is reported as
        // could-not-get-item.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(sound)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds pass this check on devices without telephony; only
        // ringtones are refused.
        if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", sound);
        startService(intent);
    }

    /**
     * Moves the playlist cursor to index. Only if the adapter has an item there and the service
     * reference is set does it install this playlist, activate the service and send PLAY. A saved
     * position of 0 or more from the cache is sent as SEEK_TO, so the track resumes where it
     * stopped.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0) {
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    }
                }
                startService(playIntent);
                // Dropping the cached title view makes the next showStatusText look it up again.
                trackTitleView = null;
                // Binds if audioBound is false, which happens after a disconnect cleared the flag
                // while audioService is still set.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers pass only these three.
     */
    private String soundTypeName(int type) {
        int typeId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeId);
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
     * Passed to the service's setActive on connect; constant true.
     */
    private static boolean useCache() {
        return true;
    }

    /**
     * Applied to every playlist adopted from the manager, so a loaded or expanded playlist always
     * starts with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts a new reconcile pass; the field keeps only the newest task, which is the one onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager to rebuild the playlist. An empty descriptor with this podcast's path,
     * manual source and current modes is published in the static slot. The intent names the four
     * resource arrays (files, titles, descriptions, types) and sets SAVE_AFTER_EXPANDING.
     * PlaylistManagerReceiver stops the refresh animation on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast39670_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast39670/podcast_playlist_407387_214224_39670";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670_Episode";
        Podcast39670_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39670_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39670_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39670_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39670_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39670_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist and cache, restores the saved scroll row, then
     * settles any autoplay request. Autoplay needs both the playlist and the service; without them
     * the requests stay pending for audioConnection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the cache service as it is at that moment, possibly
        // null; later calls swap the playlist and attach the cache only when it is bound.
        if (recyclerView.getAdapter() == null) {
            int style = R.layout.podcast_list_row_podcast39670;
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    style));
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
            // An explicit track index takes priority over the generic flag. It plays only when the
            // service is stopped, or paused on another playlist, so a paused episode of this
            // podcast is not restarted; the index is dropped either way.
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Nothing pending, so the method returns before clearing the flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL: the local starts non-null, so the fallbacks to the playlist's or the
     * service's mode are not reached.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list to that row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, writing 0 when no row is fully visible
     * (-1). It also stores the playlist's playback state name and current index. commit writes
     * synchronously, so the values are on disk before the process can be killed after onPause.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int childIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (childIndex == -1) {
                childIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", childIndex);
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
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; gates the prev and next commands and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the action view when the item exists; otherwise records the request so
     * onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, stores its name under REPEAT_MODE
     * in a shared preferences file, and shows toastText when it is non-empty; menu selections pass
     * null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist goes through the manager's static
     * slot and the index as TRACK_INDEX, with CLEAR_TOP bringing back an episode screen already in
     * the task. The launch is handed to the ad loader wrapped in an IntentLauncher. Negative
     * indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39670_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39670_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Keeps the last real position; reports of -1 are ignored.
     */
    @Override
    protected final void onPositionChanged(int progress, int fromUser) {
        if (progress != -1) {
            lastProgress = progress;
        }
    }

    /**
     * Each entry uses the action as group id and the playlist index as item id, which
     * onContextItemSelected decodes. Remote downloadable items without a local copy get download,
     * cancel, stream and transport entries driven by cache status and the live service. Other
     * items use the playlist's stored playback state and get Play and, when a local copy exists,
     * Delete. Share is added to every valid row while allowShare is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; Download and Play also requires that it is not STREAMING.
                        // Example: status NONE gives both entries, while STREAMING gives Download
                        // alone.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is in progress.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and the row
                    // is its current index; the audioService calls below rely on this, because
                    // isCurrent implies the service is set.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop shows for a playing or paused current track, and Rewind only when its
                    // position is past 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // Not the current track, but it has a saved position
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // This branch reads the playback state stored on the playlist rather than
                    // asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current row while that row is Playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause also covers Preparing, and Stop shows for every state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // Not the current track, but it has a saved position
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local copy.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast39670_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base class's ads, then a banner into contentAdLayout; onCreate also loads a banner
     * into the same container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the write-settings screen (code 50). If the grant is now held and a
     * request is pending, it continues to the storage step with the saved code and index;
     * otherwise the request is dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play sends PLAY for the playlist's current index, or 0 without a playlist.
     * Prev and Next go to the service only when it plays this playlist; otherwise they move the
     * local cursor and redraw the list. Repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * with a toast each time; shuffle does nothing.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
            case R.id.play:
                // This playlist is installed first, so the index in the intent refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    Analytics.logEvent("Podcast", "Play", "Podcast39670");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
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
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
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
                break;

            case R.id.indicator_shuffle:
                break;

            case R.id.indicator_repeat:
                // Example: a playlist on ONE_TRACK moves to ALL_TRACKS and toasts
                // repeating_all_songs; with no playlist the cycle starts from OFF and goes to
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Item ids are playlist indexes and group ids are actions, as set by onCreateItemContextMenu.
     * An id of -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Sound groups take two permission steps: write-settings first, through
        // requestWriteSettingsPermission when it is missing, then storage, in
        // requestStoragePermissionAndSet, which finally calls setAsSound. Groups 2 and 3 follow
        // the same path.
        case 1:
            if (allowRingtone) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;

        case 2:
            if (allowNotificationSound) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3:
            if (allowAlarmSound) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        // Shares a plain-text line built by describeTrack, falling back to listening_to with the
        // app name when that line is empty; a missing playlist or item shows a toast instead.
        case 4:
            if (allowShare) {
                Intent intent = null;
                int id;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String text = describeTrack(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTrackId));
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        intent = shareIntent;
                    } else {
                        id = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }
                } else {
                    id = R.string.error_no_playlist;
                    Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Only records the item and shows the progress dialog; onPrepareDialog(3) starts the
        // actual fetch.
        case 6:
            // "Track Info"
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

        // Needs a downloadable item that is not a live stream. The play PendingIntent is handed to
        // the cache service as the autoplay intent. With the cache bound the call is direct;
        // otherwise the same request goes out as a DOWNLOAD intent, which also starts the service.
        case 11:
            // "Download and Play"
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // A new request code for each selection keeps each row's play PendingIntent
                    // distinct.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(
                            this,
                            playlist,
                            index,
                            selectedItem.title,
                            requestCode);
                    if (playIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Podcast", "Play", "Podcast39670");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download without autoplay; direct when the cache is bound, through a DOWNLOAD
        // intent otherwise.
        case 12:
            // "Download"
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.startDownload(selectedItem.uri, false);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache; without it the selection has no effect.
        case 13:
            // "Cancel Download"
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;

        // Both entries start the row through playTrack and log the same analytics event.
        case 14:
            // "Stream"
        case 15:
            // "Play"
            playTrack(index);
            Analytics.logEvent("Podcast", "Play", "Podcast39670");
            break;

        // Acts only on the row the service is currently playing from this playlist; selecting it
        // on other rows does nothing.
        case 16:
            // "Pause"
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            // "Stop"
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            break;

        // For the current track the service seeks to 0 and the saved position is cleared; for any
        // other row only the saved position in the cache is cleared. The list is redrawn only when
        // one of these happened.
        case 18:
            // "Rewind"
            if (audioService != null && playlist != null) {
                boolean refresh = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    refresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file, directly when the cache is bound and through a DELETE intent
        // otherwise; the DELETED broadcast then shows a toast.
        case 19:
            // "Delete Cached Download File"
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteItem(selectedItem.uri);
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
     * Restores saved UI state, then decides how to obtain the playlist. When the manager is idle,
     * an expandable list is loaded from the saved JSON, and any other list is built straight from
     * the resource arrays. When the manager is already busy, only flags and the animation are
     * restored, and the result is left to the broadcast receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39670_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending track-info fetch also counts as restored dialog state, which changes the
            // load age below.
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                showStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on each creation; refreshList or the audio connection plays it and resets it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager reports whether it is already loading or expanding, so a recreated screen
        // does not start a second job.
        if (!Podcast39670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39670_track_types,
                        R.array.Podcast39670_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes one day (86,400,000 ms) as the maximum age, while
                // restoring the track-info dialog or a pending fetch passes 0.
                long maxAge = (!showingTrackInfo && !restoredTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Lists that cannot be expanded are built synchronously here, so refreshList shows
                // them at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast39670/podcast_playlist_407387_214224_39670";
                builder = builder.fromResources(this,
                    R.array.Podcast39670_track_files,   // fileListResourceId
                    R.array.Podcast39670_track_titles, // titleListResourceId
                    R.array.Podcast39670_track_descriptions, // descriptionListResourceId
                    R.array.Podcast39670_track_types // typeListResourceId
                );
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                    = Playlist.isExpandable(this,
                            R.array.Podcast39670_track_types,
                            R.array.Podcast39670_track_files);
            }
            // An expansion still running resumes the refresh animation, which starts once the menu
            // exists.
            if (Podcast39670_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: 2 is the track-info view and 3 is the indeterminate progress
     * shown while info loads. OK or cancel on dialog 2 clears showingTrackInfo, and cancelling
     * dialog 3 stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                    // builds and prepares a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        Podcast39670.this.removeDialog(3);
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
        if (showShareAction) {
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
        // refreshMenuItem is captured here, so the animation helpers can act on the item only
        // after this runs.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. A case sets handled only when it acted, and anything unhandled goes to the
     * superclass; the repeat choices with no playlist fall through that way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Opens the episode screen for the current track when the service plays this playlist and
        // it has a current index; otherwise shows the no_current_track toast.
        case R.id.goto_current_track: {
            boolean done = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlaying && index != -1) {
                    done = true;
                    Intent intent = new Intent(this, Podcast39670_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast39670_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }
            if (!done) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }

        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        }

        // Saves the scroll position first, so the rebuilt list can return to the same row.
        case R.id.refresh:
            saveScrollState();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast39670");
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        // Share text priority: when the service is active, its now-playing text (skipped if it
        // equals no_track) plus the playing uri; otherwise describeTrack of the playlist's current
        // item; otherwise listening_to with the app name.
        case R.id.share: {
            String subject = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, title);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null) {
                    if (subject.length() > 0) {
                        subject = subject + " ";
                    }
                    subject = subject + playingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                subject = describeTrack(playlist.getCurrentItem());
            }
            if (subject.length() == 0) {
                subject = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTrackId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(sendIntent);
            handled = true;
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
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * Fills managed dialogs just before they show. For dialog 2, each section after the title
     * shows its heading, rule and text only when its text is non-empty. For dialog 3, it starts
     * the info fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textTitle != null) {
                        // A null or empty title shows track_has_no_title.
                        textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View sectionArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalRuleArtist = trackInfoView.findViewById(R.id.artist_line);
                    TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionArtistHeading != null) {
                            sectionArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRuleArtist != null) {
                            horizontalRuleArtist.setVisibility(View.VISIBLE);
                        }
                        if (textArtist != null) {
                            textArtist.setText(trackInfoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionArtistHeading != null) {
                            sectionArtistHeading.setVisibility(View.GONE);
                        }
                        if (horizontalRuleArtist != null) {
                            horizontalRuleArtist.setVisibility(View.GONE);
                        }
                        if (textArtist != null) {
                            textArtist.setVisibility(View.GONE);
                        }
                    }
                    View sectionAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View horizontalRuleAlbum = trackInfoView.findViewById(R.id.album_line);
                    TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionAlbumHeading != null) {
                            sectionAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRuleAlbum != null) {
                            horizontalRuleAlbum.setVisibility(View.VISIBLE);
                        }
                        if (textAlbum != null) {
                            textAlbum.setText(trackInfoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionAlbumHeading != null) {
                            sectionAlbumHeading.setVisibility(View.GONE);
                        }
                        if (horizontalRuleAlbum != null) {
                            horizontalRuleAlbum.setVisibility(View.GONE);
                        }
                        if (textAlbum != null) {
                            textAlbum.setVisibility(View.GONE);
                        }
                    }
                    View sectionYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View horizontalRuleYear = trackInfoView.findViewById(R.id.year_line);
                    TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionYearHeading != null) {
                            sectionYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRuleYear != null) {
                            horizontalRuleYear.setVisibility(View.VISIBLE);
                        }
                        if (textYear != null) {
                            textYear.setText(trackInfoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionYearHeading != null) {
                            sectionYearHeading.setVisibility(View.GONE);
                        }
                        if (horizontalRuleYear != null) {
                            horizontalRuleYear.setVisibility(View.GONE);
                        }
                        if (textYear != null) {
                            textYear.setVisibility(View.GONE);
                        }
                    }
                    View sectionShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View horizontalRuleShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionShoutcastHeading != null) {
                            sectionShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRuleShoutcast != null) {
                            horizontalRuleShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (textShoutcast != null) {
                            textShoutcast.setText(trackInfoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionShoutcastHeading != null) {
                            sectionShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (horizontalRuleShoutcast != null) {
                            horizontalRuleShoutcast.setVisibility(View.GONE);
                        }
                        if (textShoutcast != null) {
                            textShoutcast.setVisibility(View.GONE);
                        }
                    }
                    View sectionDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View horizontalRuleDescription = trackInfoView.findViewById(R.id.description_line);
                    TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionDescriptionHeading != null) {
                            sectionDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRuleDescription != null) {
                            horizontalRuleDescription.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out
                            // and the saved offset fits within it.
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
                    } else {
                        if (sectionDescriptionHeading != null) {
                            sectionDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (horizontalRuleDescription != null) {
                            horizontalRuleDescription.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
            }
        } else if (id == 3) {
            // Dialog 3 chooses a source. Live streams are queried by Downloader, assets are read
            // through an asset file descriptor, and everything else goes to RemoteInfoTask. Each
            // task reports back through a listener that calls showTrackInfoDialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get their info from the stream server, unless it failed before
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfoDialog(item, info);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A stream already marked bad skips the network and shows the dialog with
                    // empty info, so only the title and description appear.
                    showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfoDialog(item, info);
                    }
                };
                // Asset paths are relative to the playlist folder when it is non-empty. Example:
                // folder sermons and uri a.mp3 open sermons/a.mp3, while an empty or null folder
                // opens a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(getAssets().openFd(fullPath));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the fetch: pending state is cleared,
                        // and the progress-dialog removal and a list redraw are posted to the main
                        // handler.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched remotely by its uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item, such as a restored progress dialog whose fetch was already
            // cleared, the progress dialog is removed on the next main-loop turn.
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

    /**
     * Shows Go to current track only while the service holds this playlist and it has a current
     * index; supportInvalidateOptionsMenu, called after a connect or a load, makes this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            boolean using = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlaying && index != -1) {
                    using = true;
                }
            }
            goToCurrentTrack.setVisible(using);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound requests made by requestStoragePermissionAndSet, and on a grant
     * pendingItemIndex is set as that sound. The pending fields are cleared for every code,
     * granted or not. An empty grantResults, which an interrupted request returns, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
            ) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the list from the manager's
     * recorded status: EXPANDED runs the expansion again and SAVED reloads the file with a one-day
     * limit, while any other status leaves the list as it is. The ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast39670_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The dialog scroll offset is captured
     * only while dialog 2 is showing; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Reconnects on each start: reads the play mode, binds the audio service unless it is bound or
     * binding, binds or refreshes the cache service, and registers the four receivers that onStop
     * removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // An already bound cache re-selects the shared cache file and merges this podcast's own
        // cache file; a bind still in progress is left to finish.
        if (cacheBound || cacheBinding) {
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast39670_cache.dat");
                }
            }
        } else {
            cacheBinding = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services, asks the cache to save, unregisters
     * every receiver, drops the cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast39670_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService does not call onServiceDisconnected, so the flags are reset here by hand.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter releases the cache before the cache service is unbound and its field nulled.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Runs before the unbind, so the reference passed is still the bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive takes no
     * action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Applies the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static slot, given the default repeat mode and the current shuffle mode, synced to
     * the service and shown. A failed load falls back to expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service is updated afterwards only if
                // it had no playlist or held the same playlist as the one being replaced.
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast39670_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    // Writes the loaded playlist back through the manager; expanded playlists skip
                    // this step, since their request carried SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the items that depend on the playlist are
                    // updated.
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // No usable saved playlist, so it is rebuilt from the resource lists.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as for PLAYLIST_LOADED, followed by the end of the refresh animation.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast39670_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // The condition reduces to the action being ERROR, and only an ERROR_EXPANDING status
            // changes anything.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(playlistStatusString);
                    switch (error) {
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
     * Reacts to cache broadcasts: status changes and a loaded cache file redraw the list, deleting
     * one of this playlist's files is announced, and cache errors that carry a message are shown
     * in a toast.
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
                String sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(sourceUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean trackDeleted = false;
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            trackDeleted = true;
                        }
                    }
                    // The toast appears only when the deleted uri belongs to this playlist.
                    if (trackDeleted) {
                        Toast.makeText(Podcast39670.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheFileName != null) {
                    // Only the shared cache file or this podcast's own file triggers a reconcile
                    // pass; other cache files are ignored.
                    if (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast39670_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39670.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Applies player broadcasts: state changes redraw the list, position changes move the seek bar
     * and time text, and errors are written to the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action, so broadcasts sent while another playlist plays leave
            // this screen unchanged.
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
                    // Positions are in milliseconds; a missing extra reads as 0.
                    int msec = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(getTimeText(msec));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null) {
                    showStatusText(text);
                }
            }
        }
    }


    /**
     * Background pass that makes cache records agree with the files on disk and with the player.
     * It returns whether anything changed as a Boolean, and onPostExecute redraws the list on the
     * main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Local copy of the cache service reference, since onStop may null the field during
            // the pass.
            AudioCacheService audioCacheService = Podcast39670.this.audioCacheService;
            boolean updateView = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are read once for the whole pass.
                boolean onStorage = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean actualPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, each row is compared against the empty
                    // item, so no row matches as now playing.
                    AudioItem playedItem = actualPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked for each row, so onStop's cancel ends the pass
                    // between rows.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioUri = item.uri;
                        boolean nowPlaying = item.isSameAs(playedItem);

                        if (audioCacheService.isCached(audioUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(audioUri);
                            // A record marked available loses that mark if storage is gone or its
                            // file is missing; an unavailable DOWNLOADED record regains the mark
                            // when the file is present, or is reset to NONE when it is not.
                            if (cacheItem.available) {
                                if (!(onStorage && isAudioCachedFile(cacheItem.fileName))) {
                                    audioCacheService.setAvailable(audioUri, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (onStorage && isAudioCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(audioUri, true);
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }
                                updateView = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items start downloading when downloads are allowed, unless
                            // they are live streams or not downloadable.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING)
                                && (!actualPlaying || !nowPlaying)) {
                                // A PLAYING or STREAMING mark on a row that is not the one the
                                // service is playing becomes STOPPED.
                                audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                updateView = true;
                            }
                        }

                        // The row the service is really playing gets STREAMING or PLAYING from the
                        // service, or PAUSED; a stopped player leaves its status as it is.
                        if (actualPlaying && nowPlaying) {
                            boolean isPlaying = false;
                            boolean isPaused = false;
                            boolean isStreaming = false;
                            isPlaying = audioService.isPlaying();
                            if (isPlaying) {
                                isStreaming = audioService.isStreaming();
                            } else {
                                isPaused = audioService.isPaused();
                            }
                            if (isPlaying) {
                                if (isStreaming) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    updateView = true;
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    updateView = true;
                                }
                            } else if (isPaused) {
                                audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                updateView = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback marks
                    // are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioUri = item.uri;
                        if (audioCacheService.isCached(audioUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(audioUri);
                            if (cacheItem.available) {
                                if (!(onStorage && isAudioCachedFile(cacheItem.fileName))) {
                                    audioCacheService.setAvailable(audioUri, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (onStorage && isAudioCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(audioUri, true);
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }
                                updateView = true;
                            }
                        }
                    }
                }
            }
            return updateView;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground decides whether the list is redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateView = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateView) {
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
     * On connect, if the service already holds the same non-empty playlist, this screen adopts the
     * service's object, so both share one cursor and state; if the service holds an empty playlist
     * or none, it is given this one. The cache is then reconciled and any autoplay request is run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // With no playlist yet, connecting only records the service, and autoplay waits for
            // refreshList after the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(useCache());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(useCache());
                }
                startCacheSync();
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so Go to current track reflects the connected service.
            supportInvalidateOptionsMenu();
        }

        // Called when the connection is lost unexpectedly, such as when the service's process
        // dies; the binding itself remains, so only the flag is cleared.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    /**
     * On connect, the shared cache file is selected and this podcast's file merged in, the audio
     * service is activated if it plays this playlist, the adapter receives the cache, and a
     * reconcile pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39670_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        // On cache disconnect the adapter is detached from the cache, so rows stop reading it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Each tick shows or hides the current-time text according to titleBlinkVisible and then flips
     * the flag, so successive ticks alternate; nothing happens until the time view has been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position, and re-posts itself on the
     * seek bar every 1000 ms while playing. A position of -1 shows 0:00. Re-posting stops once
     * playback stops or the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int audioPosition = audioService.getPosition();
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText(getTimeText(audioPosition));
                    } else {
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };
}
