/*
 * Drives a podcast episode list screen. It builds or loads a playlist through a background
 * playlist manager service, shows it in a RecyclerView through PlaylistAdapter, and sends play,
 * pause, stop, seek, download and delete requests to a bound audio service and a bound audio cache
 * service. Results come back as local broadcasts to inner receivers, which swap in a new playlist,
 * redraw rows or show errors. The playlist, the two service references and their bound and
 * requested flags are shared state: onStart sets it up, onStop tears it down, and code running
 * outside that window checks the services for null. A background CacheRefreshTask reconciles each
 * track's cache status with the files on storage and with what the audio service is playing, and
 * the context menu entries carry the row position as their item id.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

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

/**
 * Lists the episodes of a podcast and controls their playback,
 * downloading and caching.
 */
public class Podcast24831 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Permission request codes, also used as the pending ringtone request type
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Values 1 to 3 are passed as the requestCode of requestPermissions, so
     * onRequestPermissionsResult and the granted branch of requestRingtonePermission map each one
     * back to a TYPE_ constant.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Sound types handed to the SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * The mapping from request code to type is not the identity for alarms: REQUEST_ALARM 3
     * becomes TYPE_ALARM 4, so convert through the switch statements rather than passing a request
     * code where a type is expected.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Menu group ids select the action of a context menu entry; the item id of each entry is the
     * playlist position, which onContextItemSelected reads back with getItemId.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFORMATION = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Static, so it is shared by every instance of this activity; when false the context menu
     * offers no download entries for uncached remote items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static ad gate consulted by shouldShowAds with the key "none".
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
    /**
     * Set by audioServiceConnection when the binding completes and null before that; onDestroy
     * clears it again.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen; replaced by the manager's playlist on LOADED and EXPANDED
     * broadcasts, and by the service's own object when the service already holds the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh should show progress but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the animation then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps or removes the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh entry has been removed or the menu has not been built, which
     * showRefreshProgress and stopRefreshAnimation both check.
     */
    private MenuItem refreshItem;
    /**
     * When true, the next refreshList or audio service connection plays track 0 if the service is
     * idle, then clears the flag.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Last status message, saved by onSaveInstanceState and written back into the track title view
     * by onCreate.
     */
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started refresh task; onStop cancels whichever one is current.
     */
    private CacheRefreshTask cacheRefreshTask;
    private SeekBar progressBar;
    /**
     * These view references are looked up lazily by setStatusText and setCurrentTimeText and set
     * to null in onStop, so the setters find the views again after the screen returns.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Updated by onPositionChanged; updates of -1 are ignored, so it keeps the last real position.
     */
    private int currentTrackIndex;
    /**
     * Passed to AppUtils.getAppName when building the fallback share text.
     */
    int sourceId = -1;
    /**
     * Ringtone request remembered across the permission and settings round trips; -1 in both means
     * nothing is pending, and the exit paths reset both together.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so rapid repeat-mode taps replace its text instead
     * of queuing new toasts.
     */
    private Toast toast = null;
    private int displayRotation = -1;

    private int noValueX = -536870913;
    private int noValueY = -536870913;
    /**
     * Bound flags turn true in onServiceConnected; requested flags turn true when bindService is
     * called, so onStart does not bind again while a connection is still pending. onStop resets
     * both of each pair.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Feature switches for the set-as-sound menu groups; onContextItemSelected ignores those
     * groups while the matching flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-row share entry and its handler; shareVisible controls the
     * share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility applied to the elapsed-time view on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * True while the track info dialog (id 2) is up; saved and restored so the dialog survives
     * recreation, and in onCreate it makes the saved playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by fetchTrackInfo and drawn by onPrepareDialog;
     * each empty or null field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown; saved as a
     * Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against an item's uri by isNewHtml; declared volatile so a write from one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Created with the no-argument constructor during construction, so it posts to the looper of
     * the thread that builds the activity; fetchTrackInfo and the info listeners use it for dialog
     * changes.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
     * once, either by refreshList or when the audio service connects.
     */
    private int autoPlayTrack = -1;

    /**
     * Collapses the refresh action view and clears the deferred-start flag, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, not through the
     * intent, so setCurrentPlaylist has to run before startService; the file name must match the
     * one used by the load and expand requests.
     */
    private void savePlaylist() {
        // Save the playlist in a background service
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.action.SAVE",
                null, this, Podcast24831_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24831_playlist.json");
        Podcast24831_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Wraps the play intent in a service PendingIntent; callers pass a fresh request code from
     * RequestCodes.next so PendingIntents that differ only in their extras are not merged by the
     * system.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service with the track index and player type, adding the
     * playlist id only when a playlist exists and the title only when it is non-empty. It also
     * embeds a PendingIntent for the playlist manager's load request on this podcast's playlist
     * file.
     */
    private static Intent createPlayIntent(
            Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24831_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Each call takes a new request code for the embedded load PendingIntent, keeping it
        // distinct from earlier ones.
        Intent loadIntent = Podcast24831_PlaylistManager.createLoadIntent(
                context, "Podcast24831_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Formats an item as share text: the title, then a parenthesised list of whichever of artist,
     * album and formatted date exist, then a space and the uri, all placed into the listening_to
     * string. For title "Sermon", artist "Choir", album "Live" and no date the message is "Sermon
     * (Choir, Live) " followed by the uri. With no title only the uri is used; with neither, an
     * empty message is formatted.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateStr = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (dateStr != null && dateStr.length() > 0);
                // A comma goes before album or date only when something already sits inside the
                // parentheses; a date on its own is added with no comma, and any date is shown
                // abbreviated.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateStr);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                message = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum acceptable
     * age in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.action.LOAD",
                null, this, Podcast24831_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24831_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * One listener serves both buttons, so callers switch on the button argument: BUTTON_POSITIVE
     * proceeds and anything else aborts. Dismissing with back goes to the cancel listener instead,
     * which callers use to clear their pending state.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the pending fetch first so a recreated activity will not start it again, then posts
     * the UI work to mainHandler: it closes the progress dialog (id 3), stores the dialog fields
     * and opens the track info dialog (id 2), whose content onPrepareDialog draws from those
     * fields.
     */
    private void fetchTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status;
                    String shoutcast;
                    // TrackInfo2.empty() is compared by identity. Passing that instance, or
                    // null, shows only the item's own title and no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With stream metadata the title gets a blank line and the current song:
                        // item title "Live" and song "Hymn" give "Live", two line separators, then
                        // "Hymn".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        status = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + nl
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty so their sections are hidden; only
                    // title, stream section and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched item starts scrolled to the top; a saved offset only comes
                    // back through onCreate after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the live service and the local playlist, then stores its name under
     * REPEAT_MODE in a private shared preferences file using commit, which writes synchronously. A
     * non-empty message is shown through the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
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
     * True for any non-null value that differs from lastBadHtml; null input and a value equal to
     * lastBadHtml both give false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service to turn the cache file name into a path; with no service or an
     * empty name it reports false without touching the file system. The field is copied into a
     * local once so the null check and the call use the same reference.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Stores the message for onSaveInstanceState, then writes it into the track title view,
     * looking the view up again after onStop or playTrack cleared the reference.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Same lazy lookup as setStatusText, for the elapsed-time view; does nothing if the layout has
     * no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping the service's current
     * track selected. If the service holds a different list that is not the same playlist as the
     * new one, it returns without touching the service. For the same list, say the service is on
     * index 3 and the reload inserted an episode at the top: the item at index 3 no longer
     * matches, so the service item is searched by identity and then by uri, found at 4, and 4
     * becomes the current index.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches the one shown, no index fix-up is
                // needed; only the playback state is copied.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // An index of -1, or an item at that index that differs from the service's
                    // item, means the old index cannot be trusted in the new list.
                    if (newIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state, which onCreateItemContextMenu
                // and saveScrollPosition later read.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so an idle service simply adopts the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets an item as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The type doubles as the permission request code, so the answer returns to
     * onRequestPermissionsResult with the same value, and the index waits in pendingRingtoneIndex
     * for that callback. When the permission is already held it acts at once and clears the
     * pending values.
     */
    private void requestRingtonePermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Positive requests the permission with the pending type as
                                // request code; the negative button clears the pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24831.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Request codes map to sound types here; alarm is the one pair whose numbers
                // differ, 3 becoming 4.
                case REQUEST_RINGTONE:
                    setAsSound(index, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(index, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(index, TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen that grants this app write-settings access,
     * chosen by a package data uri. The answer arrives not as a permission callback but in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which checks canWrite again and
     * continues with requestRingtonePermission using the saved type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Validates the choice and hands the item to SetRingtoneService together with the playlist's
     * folder and the sound type. Checks run in order: external storage mounted, playlist present,
     * index valid, not a live stream, and for ringtones a phone radio; the first failing check
     * shows its own toast and nothing is started.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds do not need telephony; only TYPE_RINGTONE
                        // is refused on a device that reports no phone type.
                        if (hasTelephony() || type != TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the row, gives the service this playlist and sends it a play intent for the index.
     * The item is read through the adapter, so nothing plays before refreshList has attached one.
     * When the cache remembers a position of 0 or more for the uri it is sent as SEEK_TO, so
     * playback resumes there. The same intent is used to bind when no binding exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a TYPE_ constant to its localized name for toasts; request codes are not accepted here,
     * and any other value throws IllegalArgumentException, so 3 throws because alarms use 4.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types, and to save it afterwards. The manager receives a skeleton
     * playlist with path, source, shuffle, repeat and episode class through setCurrentPlaylist,
     * while the intent carries only resource ids and the file name. PLAYLIST_EXPANDED and an
     * ERROR_EXPANDING status both stop the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast24831_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24831/podcast_playlist_407387_214224_24831";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831_Episode";
        Podcast24831_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24831_track_files);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24831_track_titles);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24831_track_descriptions);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24831_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24831_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches a PlaylistAdapter on first use, or points the existing one at the current playlist
     * and cache. It then restores the saved scroll position and may start playback: an auto-play
     * index plays if the service is stopped, or paused on another list, and a pending refresh
     * plays track 0 under the same test. The auto-play index is consumed whether or not it played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24831);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service leaves the adapter's previous cache in place.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Runs on every refresh, so the list returns to the position saved at the last onPause or
        // refresh.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused() && !isCurrentList))) {
                    playTrack(0);
                }
            } else {
                // Nothing to play: refreshPending is left unchanged.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL, the value it starts with; expandPlaylist, onCreate and
     * PlaylistManagerReceiver take the shuffle mode from here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Reads listIndex from this activity's private preferences, 0 when absent, and scrolls there;
     * it needs the layoutManager that onCreate sets.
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
     * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
     * playback state name and current index. commit writes synchronously, so the values are stored
     * before the pause or refresh goes on.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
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
     * True when the service holds this same playlist, whether it is playing, paused or stopped;
     * the playback state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only mounts and other states do not.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it once the item is created.
     */
    private void showRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Opens the episode screen for the tapped row, publishing the playlist through the manager's
     * static field because the intent carries only the index. FLAG_ACTIVITY_CLEAR_TOP brings an
     * existing episode screen forward by clearing activities above it. The launch is passed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher, and negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24831_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24831_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int position, int id) {
        // Records the last real position; -1 updates are ignored.
        if (position != -1) {
            this.currentTrackIndex = position;
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row position. Remote,
     * non-local, uncached items get download, cancel and stream entries chosen from the cache
     * status plus transport entries from the live service state; other rows get play, pause, stop
     * and rewind from the playlist's stored playback state and a delete entry when cached. While
     * the cache service is unbound, share is the only entry added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Starts true and is cleared unless the service holds this playlist and the row is
                // its current index.
                boolean isCurrentTrack = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing; download-and-play is also withheld
                        // while it streams. A STREAMING item therefore shows Download but not
                        // Download and play.
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // In this branch pause, stop and rewind follow the service's live state;
                    // rewind also appears for a non-current row whose saved cache progress is
                    // above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // Here the entries follow the playlist's stored playbackState: Play unless
                    // this row is current and Playing, Pause while Playing or Preparing, Stop
                    // unless Stopped, and Rewind when the service position is past 0 or, for other
                    // rows, when cached progress is past 0.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items present in the cache.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast24831_activity_title);
    }

    /**
     * Whether ads show is decided by the static ad gate under the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base class's ads, then a banner into contentAdLayout; onCreate also requests a
     * banner into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the write-settings round trip is handled here: if access was granted and a request is
     * pending, the flow continues with the storage permission; otherwise the pending request is
     * dropped. Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                        && pendingRingtoneIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service only when it holds this
     * list; otherwise they just move the list's current row and redraw. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step, and with no playlist the
     * cycle starts from OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    Analytics.logEvent("Podcast",
                            "Play",
                            "Podcast24831");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode;
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(
                                    repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(
                                    repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(
                                    repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Executes a context menu choice for the row whose position is the item id; an id of -1 or an
     * unknown group goes to the base class. Download, download-and-play and delete fall back to
     * starting AudioCacheService with an intent while the cache service is unbound. Handled groups
     * return true even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    // Setting a sound needs write-settings access first, then storage permission;
                    // each step resumes the next with the same request type and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    break;
                // Information stores the item and shows the progress dialog (id 3);
                // onPrepareDialog starts the fetch from pendingAudioItem.
                case MENU_GROUP_INFORMATION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only remote, non-live items are downloaded; other items are ignored
                            // without a message.
                            if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                                // The play PendingIntent goes with the download request as its
                                // autoplay intent; a fresh request code keeps it apart from
                                // earlier ones.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent(
                                        this, playlist, position, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownloadWithAutoplay(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pendingIntent);
                                    } else {
                                        // Unbound fallback: the same request as a DOWNLOAD intent
                                        // carrying the uri, AUTOPLAY true and the PendingIntent as
                                        // extras.
                                        Intent intent = new Intent(
                                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "uk.dralarix.gospel.sermons.christian.podcasts." +
                                                        "extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra(
                                                "uk.dralarix.gospel.sermons.christian.podcasts." +
                                                        "extra.AUTOPLAY",
                                                true);
                                        intent.putExtra(
                                                "uk.dralarix.gospel.sermons.christian.podcasts." +
                                                        "extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    Analytics.logEvent("Podcast",
                                            "Play",
                                            "Podcast24831");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false);

                                } else {
                                    // Unbound fallback sends DOWNLOAD with AUTOPLAY false.
                                    Intent intent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts." +
                                                    "extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts." +
                                                    "extra.AUTOPLAY",
                                            false);
                                    startService(intent);

                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and Play share one path: playTrack on the row.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    Analytics.logEvent("Podcast",
                            "Play",
                            "Podcast24831");
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only if the service holds this playlist and the row is
                    // its current track, so a menu opened on another row cannot pause whatever is
                    // playing.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Rewind on the current service track seeks to 0 and clears the saved cache
                // progress; on any other row it only clears the saved progress, which playTrack
                // would otherwise send as SEEK_TO. Without a cache service a non-current row is
                // left untouched and nothing redraws.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position),
                                        0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(position),
                                    0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached file through the service, or sends a DELETE intent
                // while unbound; AudioCacheServiceReceiver shows a toast on the DELETED broadcast
                // for items in this list.
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts." +
                                                "extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Shares the row's now-playing text as plain text; if that text is empty the app
                // name is formatted into listening_to instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return selected;
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, reads the auto-play
     * index, then obtains a playlist. When the manager is idle, an expandable playlist is loaded
     * from its saved file with a maximum age of one day, or 0 when track info was showing or being
     * fetched, and a fixed playlist is built straight from the resource arrays and shown. When the
     * manager is busy, the playlist is left to its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24831_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needRestoreTrackInfo = false;
        if (savedInstanceState != null) {
            boolean wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowing;
            // The key spelling LastBad7Html has to match the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingAudioItem = audioItem;
            if (audioItem != null) {
                needRestoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String message = savedInstanceState.getString("StatusText");
            statusText = message;
            if (message != null) {
                setStatusText(message);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Podcast24831_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast24831_track_types,
                    R.array.Podcast24831_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(
                        ((showingTrackInfo
                            || needRestoreTrackInfo)
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS));
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24831/podcast_playlist_407387_214224_24831";
                expander = expander.fromResources(
                        this,
                        R.array.Podcast24831_track_files,
                        R.array.Podcast24831_track_titles,
                        R.array.Podcast24831_track_descriptions,
                        R.array.Podcast24831_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A restored bundle already holds the expandable flags, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Podcast24831_track_types, R.array.Podcast24831_track_files);
            }
            if (Podcast24831_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog built around an inflated layout kept in trackInfoView; OK
     * and cancel both clear showingTrackInfo so it is not restored later. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running info task and calls removeDialog,
     * so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(
                        this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, pins share as an always-visible action or removes it, and keeps the
     * refresh item only for expandable playlists, starting its progress animation if one was
     * requested before the menu existed. The result comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels an unfinished info fetch and drops references; unbinding from the services happens
     * in onStop, not here.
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

    /**
     * Returns true for handled items; the shuffle entries and unknown ids go on to the base class.
     * Share text prefers the active service's now-playing text, unless it equals the no_track
     * string, followed by the current track uri; without an active service it uses the playlist's
     * current item, and with nothing it names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                isSelected = false;
                break;
            case R.id.shuffle_mode_off:
                isSelected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    isSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    isSelected = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    isSelected = false;
                }
                break;
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        message = getNowPlayingText(track);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            break;
            // Opens the episode screen only when the service holds this playlist and it has a
            // current index, the same test onPrepareOptionsMenu uses to show this item.
            case R.id.goto_current_track:
                if (playlist != null
                        && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playing && currentIndex != -1) {
                        intent = new Intent(this, Podcast24831_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24831_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
            {
                // The scroll position is saved first so refreshList can return to it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast",
                        "Refresh",
                        "Podcast24831");
            }
            break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                isSelected = false;
                break;
        }
        return isSelected || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback details each time the screen leaves the foreground, and
     * clears retainedInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    /**
     * Called before each showing of a dialog. For dialog 2 it fills five sections from the stored
     * fields, hiding the heading, divider and text of any empty section; for dialog 3 it starts
     * the background task that fetches info for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing title shows the track_has_no_title text instead of hiding the
                        // section.
                        text.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // The description's scroll offset is applied in a posted runnable, after the
                    // view has laid out its new text; scrolling before layout would have no
                    // content to scroll.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams go through Downloader only when isNewHtml accepts the uri, otherwise
            // the info dialog opens at once with TrackInfo2.empty(). Other items use AssetInfoTask
            // on a file descriptor for packaged assets or RemoteInfoTask on the uri. The failure
            // paths clear the pending state and remove the progress dialog through mainHandler.
            case 3: {
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingAudioItem = item;
                            TrackInfoTask.Listener listener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                                            // A null result means no info: the progress dialog
                                            // closes and no info dialog opens.
                                            if (trackInfo == null) {
                                                pendingTask = null;
                                                pendingAudioItem = null;
                                                if (mainHandler != null) {
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(3);
                                                        }
                                                    });
                                                }
                                                return;
                                            }
                                            fetchTrackInfo(item, trackInfo);
                                        }
                                    };
                            Downloader task = new Downloader(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            fetchTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingAudioItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    pendingTask = null;
                                    pendingAudioItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    return;
                                }
                                fetchTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "a" and
                                // uri "b.mp3" open "a/b.mp3"; an empty or null folder uses the uri
                                // as is.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, handled below.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog just shown is removed on a later pass
                    // of the handler.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows go-to-current only when the service holds this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean gotoVisible = false;
            if (playlist != null
                    && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playing && currentIndex != -1) {
                    gotoVisible = true;
                }
            }
            item.setVisible(gotoVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission; an empty
     * array means the request was cancelled. The pending values are cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, TYPE_ALARM);
                }
                break;
            }
            default:
                // Pass other permission requests to the system
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * When returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED starts a new expansion, SAVED a load with a one-day maximum
     * age, and other statuses do nothing. AdLoader.reset runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24831_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is under way; the next onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key stored here is read back in onCreate. The dialog scroll offset is taken from the
     * live view only while the info dialog shows; otherwise no offset is stored and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Its presence makes onCreate pass a maximum age of 0 to loadPlaylistIfStale.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the play mode, binds the audio service, and starts and binds the cache service,
     * each unless a binding exists or is pending, then registers whichever of the four local
     * receivers is missing. A cache service that stayed bound only has its cache files selected
     * and merged again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound
                && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent bindIntent =
                    new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            bindIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int bindFlags = Context.BIND_AUTO_CREATE;
            bindService(bindIntent, audioServiceConnection, bindFlags);
        }

        if (!audioCacheBound
                && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is also started, so it keeps running after the binding ends;
            // BIND_IMPORTANT raises its priority while bound.
            int bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheServiceConnection, bindFlags);
        } else if (audioCacheBound
                && audioCacheService != null) {
            // Same order as in cacheServiceConnection: select the shared cache file, then merge
            // this podcast's file into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24831_cache.dat");
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach them;
        // each is registered once and removed in onStop.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up, in this order: save an expandable playlist unless the
     * manager is already saving or expanding, cancel the cache refresh, unbind the audio service,
     * detach the cache from the adapter, ask for the cache to be saved, unbind the cache service,
     * unregister receivers and drop view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                && (!Podcast24831_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Runs before audioCacheService is set to null below, so the save request still receives
        // the service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * On connect it takes the service from the binder, selects the shared cache file and merges
     * this podcast's cache file into it, gives the adapter the cache and starts a
     * CacheRefreshTask; if the audio service already holds this playlist it is marked active. On
     * disconnect the adapter and snapshot lose their cache.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    audioCacheBound = true;
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24831_cache.dat");

                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setActive(true);
                    }

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setCache(audioCacheService);
                    }

                    // Each connect starts a fresh task; the field keeps the latest one for onStop
                    // to cancel.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    audioCacheBound = false;
                    cacheSnapshot = null;
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setCache((CacheSnapshot) null);
                    }
                }
            };

    /**
     * On connect, a service already holding this same list wins: its playlist object replaces the
     * local one in the activity and the adapter. A service with no list or an empty list receives
     * this list, and a service on another list is left alone. Cache status is then refreshed and
     * any pending auto-play or refresh playback starts. With no playlist yet, only the reference,
     * the bound flag and the menu are updated.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className, IBinder binder) {
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    audioServiceBound = true;

                    if (playlist != null
                            && audioService != null) {
                        Playlist temp = audioService.getPlaylist();
                        if (temp != null
                                && temp.size() != 0) {
                            // The audio service is playing a list.
                            // Is it this list?
                            boolean isCurrentList = playlist.isSamePlaylist(temp);
                            if (isCurrentList) {
                                // It is this list.
                                playlist = temp;
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(temp);
                                }
                            }
                        } else {
                            // The audio service isn't playing a list yet.
                            // Hand it this list.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.execute();
                        }

                        // An auto-play index takes precedence over a pending refresh and clears
                        // both.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            refreshPending = false;
                        } else if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }

                    // Rebuilds the options menu so go-to-current reflects the connected service.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    audioServiceBound = false;
                }
            };

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the shuffle mode from getShuffleMode, sync it into the service,
     * redraw and rebuild the menu; LOADED also saves it again. NOT_LOADED starts an expansion, and
     * an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares against the list
                // shown until now: the service receives the new list when it has none or holds the
                // same playlist as the old one.
                boolean pendingPlayNewPlaylist =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist temp = Podcast24831_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (pendingPlayNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean pendingPlayNewPlaylist =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist temp = Podcast24831_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (pendingPlayNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String extra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The STATUS extra has to be the exact name of a PlaylistStatus constant;
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps rows in step with cache events: status changes redraw the list, deleting an item of
     * this playlist shows a toast, loading either cache file reruns CacheRefreshTask and redraws,
     * and an error with a message shows it in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The file has been downloaded, or is already in the cache.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOfUri(uri);
                        if (position != -1) {
                            Toast.makeText(Podcast24831.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast24831_cache.dat")) {
                        // The cache has been loaded from store, or selected
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.execute();
                        }
                        // Update the UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24831.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so playback of another list
     * cannot change this screen. State changes redraw rows, position changes move the progress bar
     * and time text when the bar exists, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position is in milliseconds and TimeFormatter turns it into the
                    // displayed time.
                    int msPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(msPosition);
                    setCurrentTimeText(TimeFormatter.format(msPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Copies the service position into the progress bar and time text, rescheduling itself on the
     * bar every second while playing; a position of -1 shows 0:00. It stops once playback stops or
     * the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each run applies blinkVisible to the elapsed-time view and then flips it, so successive runs
     * alternate visible and invisible; nothing happens before that view has been looked up.
     */
    private BlinkTimer hideTrackTitleTask = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        int visibility;
                        if (blinkVisible) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(visibility);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /** Brings the cache status of every track in the playlist up to date. */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        /**
         * Runs off the main thread and returns true when any cache entry changed. For every item
         * in the cache it first matches availability to the file: an available item whose file or
         * storage is gone is marked unavailable, and a DOWNLOADED but unavailable item becomes
         * available again if its file exists, or drops to NONE. The loop stops early once the task
         * is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            AudioCacheService audioCacheService = Podcast24831.this.audioCacheService;
            boolean refresh = false;
            if (playlist != null
                    && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean okToDownload = StorageUtils.isDownloadAllowed();
                // With a service connected, queued remote non-live items are also started when
                // downloads are allowed, PLAYING or STREAMING marks are set to STOPPED on items
                // the service is not playing from this list, and the service's current item is
                // marked STREAMING, PLAYING or PAUSED.
                if (audioService != null) {
                    boolean isSamePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list the comparison item is AudioItem.empty(), and
                    // isSamePlaylist is false anyway, so no row is marked as the service's track.
                    AudioItem serviceItem =
                            (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int dataPosition = 0;
                         (dataPosition < count) && (!isCancelled());
                         ++dataPosition) {
                        AudioItem item = playlist.getItem(dataPosition);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isMatched = item.isSameAs(serviceItem);
                            /* Fix up the cache status for this track */
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (okToDownload
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()
                                            && (!item.type.isLiveStream())) {
                                        audioCacheService.startDownload(
                                                item.uri,
                                                false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && ((!isSamePlaylist) || (!isMatched))) {
                                    // For example, an item left PLAYING on this list that is no
                                    // longer the service's current item becomes STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    refresh = true;
                                }
                            }
                            if (isSamePlaylist
                                    && isMatched) {
                                /* Is this track currently playing? */
                                if (audioService.isPlaying()) {
                                    /* Is this track currently streaming? */
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    refresh = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only availability is reconciled; continue skips items
                    // needing no change, so refresh is set only for items whose entry was updated.
                    int count = playlist.size();
                    for (int dataPosition = 0;
                         (dataPosition < count) && (!isCancelled());
                         ++dataPosition) {
                        AudioItem item = playlist.getItem(dataPosition);
                        if (item != null) {
                            String uri = item.uri;
                            /* Fix up the cache status for this track */
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the visible rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean refresh) {
            // Execute on the UI thread
            if (! isCancelled()) {
                if (refresh
                        && recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the visible list items
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
