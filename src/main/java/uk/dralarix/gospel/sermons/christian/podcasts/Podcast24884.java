/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and track
 * information through bound services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes these, so the service fields are
 * usable only between those callbacks. The playlist is either built at once from resource arrays
 * or, when expandable, obtained from Podcast24884_PlaylistManager, which answers with
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcasts and passes the Playlist
 * object through its static current-playlist slot. Context-menu choices reach the services as
 * intents or direct calls, and setting a ringtone first walks a write-settings then storage
 * permission chain. Track details come from background tasks whose listeners call startTrackInfo,
 * which fills the fields that dialog 2 displays.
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

public class Podcast24884 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Shared by every instance; when false, onCreateItemContextMenu leaves the download and
     * download-and-play entries out for remote items that have no local copy.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static gate shared by all instances; shouldShowAds queries it with the key "none".
     */
    private static AndromoActivity.AdGate accessGate = new AndromoActivity.AdGate();
    /**
     * Passed as the index argument to AppUtils.getAppName whenever a share text has to fall back
     * to the app name.
     */
    int currentIndex = -1;
    /**
     * Last text put in the track title view; saved as StatusText so onCreate can show it again
     * after the activity is recreated.
     */
    private String statusText;
    /**
     * Request code of the ringtone permission flow in progress (1 ringtone, 2 notification, 3
     * alarm), or -1; pendingItemId holds the track index it applies to. Both go back to -1 when
     * the flow is declined, cancelled or finished.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode; STREAM is only the value held
     * before the first onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int previousFlags = -536870913;
    /**
     * audioBound is true from onServiceConnected until onStop unbinds; audioBinding is raised as
     * soon as bindService is called, so onStart and playTrack do not bind a second time while a
     * connection is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Same pair of flags for the cache service connection, managed by onStart, cacheConnection and
     * onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Gates for context-menu groups 1, 2 and 3 in onContextItemSelected; while one is false,
     * choosing its group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the per-track share entry (group 4) and allows acting on it;
     * shareAvailable decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareAvailable = true;
    /**
     * Flipped by each blinkTimer tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted from
     * listener callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate; -1 before then.
     */
    private int displayRotation = -1;
    /**
     * Delivers the in-process broadcasts of the audio, cache, ringtone and playlist-manager
     * services to the receivers that onStart registers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; every
     * use checks it for null because it is unset until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop after unbinding; the adapter
     * also reads cache state from it.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist on screen; replaced by the service's own instance when both hold the same
     * playlist, and by the manager's result on load or expand.
     */
    private Playlist playlist;
    /**
     * Latest cache reconciliation task; a new one starts each time either service connects or a
     * cache file finishes loading, and onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Seek bar and time text updated by progressUpdater and position broadcasts; onStop drops the
     * seek bar and the time view is looked up lazily.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lookup of the track title view; cleared by playTrack and onStop so setStatusText
     * finds it again.
     */
    private TextView trackTitleView;
    private int lastHeaderColor;
    private View trackInfoView;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is played once,
     * by whichever of refreshTrackList and the audio connection first sees both the playlist and
     * the service, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * When set while autoPlayIndex is -1, the same two places play track 0 instead; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * The list view and its layout manager, created in onCreate; the layout manager is also used
     * to save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, kept only while needsRefresh is true; null before
     * the menu exists, which is why refresh animations can be deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu then starts it. Saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist can be expanded; keeps the refresh menu item, which is removed from
     * the menu otherwise.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable on the resource arrays. It selects loading through the
     * playlist manager over building from resources, and drives saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; cleared by its OK button or by cancelling,
     * and saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private CacheSnapshot pendingTrackInfoItem;
    /**
     * Scroll offset of the description inside the track info dialog; captured in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog; a null or empty one hides its heading, rule and text
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null from the request until startTrackInfo
     * runs, and saved as GettingTrackInfo so onCreate can tell a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live-stream status page that failed to download or parse; volatile, so a
     * write made on any thread is seen by readers on other threads.
     */
    volatile String lastBadHtml;
    private boolean configChanging;

    /**
     * Collapses the refresh item's action view and drops any deferred start, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to write the playlist to Podcast24884_playlist.json. The
     * Playlist object itself travels through the manager's static current-playlist slot, which
     * must be filled before startService because the intent carries only the file name. The
     * receiver takes no action on the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.action.SAVE", null, this, Podcast24884_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24884_playlist.json");

        Podcast24884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent as a service PendingIntent for the download-and-play path. With flags
     * of 0, an existing PendingIntent with the same request code and an equal intent is returned
     * unchanged, extras included, so callers pass a fresh RequestCodes.next() value for each
     * track.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String caption, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, caption);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2 as every call in
     * this class uses, the playlist id when known, the manager's action prefix and an optional
     * title. It also embeds a PendingIntent that loads Podcast24884_playlist.json through the
     * playlist manager, giving the service an intent it can fire to reload the saved playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String caption) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24884_PlaylistManager.getActionPrefix());
        // A null or empty caption leaves the TITLE extra out rather than sending an empty string.
        if ((caption != null) && !caption.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", caption);
        Intent loadIntent = Podcast24884_PlaylistManager.createLoadIntent(context, "Podcast24884_playlist.json");
        // A fresh request code keeps this load PendingIntent distinct from those built for earlier
        // play intents.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share sentence for one item from its title, album, artist, date and uri, wrapped
     * in the listening_to string. Example: title Sermon, album Faith, no artist and a date give
     * Sermon (Faith, short date), a space, then the uri. Without an album the artist leads the
     * brackets, and with neither the date stands alone in them. An item without a title shares
     * just its uri, and a null item or one lacking both gives an empty caption inside
     * listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String caption = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String albumTitle = audioItem.album;
                String artSubtitle = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtSubtitle = (artSubtitle != null) && (artSubtitle.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // The brackets appear only when at least one of album, artist or date is present;
                // each later part gets a leading comma only when something came before it inside
                // the brackets.
                if (hasAlbum || hasArtSubtitle || hasDate) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + albumTitle;
                        if (hasArtSubtitle) {
                            title = title + ", " + artSubtitle;
                        }
                        if (hasDate) {
                            title = title + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
                                    .FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtSubtitle) {
                        title = title + artSubtitle;
                        if (hasDate) {
                            title = title + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
                                    .FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        title = title
                                + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
                                .FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                caption = title + audioItem.uri;
            } else {
                String audioSource = audioItem.uri;
                if ((audioSource != null) && (audioSource.length() > 0)) {
                    caption = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, caption);
    }

    /**
     * Asks the playlist manager to read Podcast24884_playlist.json, passing maxAge in milliseconds
     * as MAX_AGE_MILLISECS. The answer comes back as a local broadcast: PLAYLIST_LOADED makes the
     * receiver adopt the manager's playlist, and PLAYLIST_NOT_LOADED makes it expand from the
     * resource arrays instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.action.LOAD", null, this, Podcast24884_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24884_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same click listener, which tells them
     * apart by the button constant, while back presses and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener
            cancelListener) {
        android.support.v7.app.AlertDialog.Builder build = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        build.setNegativeButton(android.R.string.cancel, clickListener);
        build.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = build.create();
        alertDialog.show();
    }

    /**
     * Called by the metadata listeners when a fetch ends. It clears the running-task fields at
     * once, then on the main thread removes the progress dialog (id 3), fills the track info
     * fields and shows dialog 2, whose onPrepareDialog lays the fields out. With a null or empty
     * TrackInfo2 only the item title and description are shown.
     */
    private void startTrackInfo(AudioItem audioItem, final TrackInfo2 ti) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String shoutcast = "";
                    // The empty TrackInfo2 is compared by identity, so it marks the absence of
                    // metadata rather than a parsed result.
                    if ((ti != null) && (ti != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Morning Service and stream song title Hymn 12 give
                        // Morning Service, a blank line, then Hymn 12.
                        if (ti.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + ti.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Station figures go one per line: online or offline from the online flag,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(ti.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, ti.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, ti.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, ti.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier item's dialog
                    // are not shown; only title, description and station figures come from this
                    // result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the running service and to the playlist, and stores its enum name
     * under REPEAT_MODE in the SoundBoardActivity preferences with commit, so it is written before
     * returning. A non-empty toastText is shown through the one reused Toast, so quick repeated
     * taps replace its text instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toastText != null && (toastText.length() > 0)) {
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
     * False for null and for the uri that RemoteHtml7Listener last recorded as failing, so
     * onPrepareDialog does not download a status page that already failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text and shows it in the track title view, looking the view up again whenever the
     * cached reference has been cleared.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track selected in it.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist. A service that holds
        // no playlist yet gets the new one straight away, without any index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the one this screen held, no remapping is
                // done. Otherwise it must be the same playlist as the new one, or the method
                // returns and the service keeps what it has.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new playlist has the service's current
                    // item at that spot; otherwise the item is looked up by identity, then by uri.
                    // Example: an item at index 3 that moved to 5 after an expand is found at 5;
                    // an item no longer present gives -1 and the new playlist's index stays as it
                    // was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the context menu's
                // play, pause and stop choices, which read playlist.playbackState, match the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Step that needs WRITE_EXTERNAL_STORAGE before a ringtone, notification or alarm sound is
     * set. It records the request and track; if the permission is missing it asks for it, after an
     * explanation dialog when the system says a rationale should be shown, and
     * onRequestPermissionsResult finishes the job. If already granted it runs setRingtoneOrAlarm
     * at once and clears the pending state.
     */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        pendingGroup = requestCode;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingGroup when OK is pressed;
                                // it still holds requestCode while the dialog is up.
                                ActivityCompat.requestPermissions(Podcast24884.this, new
                                        String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Podcast24884.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Request codes and sound types differ: code 3 (alarm) becomes type 4, the value
            // soundTypeLabel and SetRingtoneService receive for alarms.
            switch(requestCode) {
            case 1:
                setRingtoneOrAlarm(itemId, 1);
                break;
            case 2:
                setRingtoneOrAlarm(itemId, 2);
                break;
            case 3:
                setRingtoneOrAlarm(itemId, 4);
                break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. After the user confirms, it opens the system
     * screen for this package's write-settings access with request code 50; onActivityResult then
     * checks again and continues with requestStoragePermission for the stored group and track.
     * Declining or cancelling clears both.
     */
    private void requestSettingsPermission(final int requestCode, final int itemId) {
        pendingGroup = requestCode;
        pendingItemId = itemId;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Hands the item to SetRingtoneService with the playlist folder and sound type (1 ringtone, 2
     * notification, 4 alarm). Checks run in order, each failure ending in a toast: external
     * storage mounted, a playlist, a valid index with an item, not a live stream, and for type 1 a
     * device with phone hardware. Example: a ringtone request on a device whose phone type is NONE
     * gets the wifi toast, while a notification sound on it goes through.
     */
    private void setRingtoneOrAlarm(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams are refused for every sound type, with the type's name in the
                    // message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects trackIndex in the playlist and starts it through AudioService. It needs the
     * adapter's item at that index and a connected service; without either it only moves the
     * playlist's cursor. The adapter must already exist, which refreshTrackList ensures.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int timePosition = audioCacheService.getProgress(audioItem.uri);
                // A stored cache progress of 0 or more is sent as SEEK_TO, so playback resumes
                // where it stopped; a negative value sends no seek.
                if (timePosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", timePosition);
                }
            }
            startService(intent);
            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                // Binding with the play intent connects audioConnection, whose onServiceConnected
                // may also run a pending autoplay.
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String soundTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays through the manager
     * service. A template playlist with path, MANUAL source, shuffle mode, repeat OFF and the
     * episode item class goes into the manager's static slot first, since the intent carries only
     * resource ids. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED handler, unlike the
     * LOADED one, does not call savePlaylist. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24884_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path, source, modes and item class as the playlist onCreate builds from resources.
        expander.path = "Podcast24884/podcast_playlist_407387_214224_24884";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884_Episode";
        Podcast24884_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24884_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24884_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24884_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24884_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24884_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list: the first call creates the PlaylistAdapter with
     * this activity as click, context-menu and cache listener, and later calls swap the playlist
     * and cache in. It then restores the saved scroll position and handles any pending autoplay.
     * Returns early if the list view does not exist yet.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here; cacheConnection gives it to the adapter
            // when it connects.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R
                    .layout.podcast_list_row_podcast24884));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Each refresh scrolls back to the row saved in preferences, so a rebuilt list does not
        // jump to the top.
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so opening the screen while this playlist plays or is paused does not restart it.
            // Either way the request is consumed here.
            if (autoPlayIndex >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle mode given to every playlist built, expanded or loaded on this screen.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Scrolls to the row that saveScrollPosition recorded in this activity's own preferences, or
     * to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's playback state name and current index, using commit. Called from onPause and
     * before a refresh, so the list can return to the same spot once it is rebuilt.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name, so renaming a PlaybackState
                        // constant changes the stored value.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist reports as the one on
     * screen; gates the service receiver and the prev and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Storage must be mounted read-write; MEDIA_MOUNTED_READ_ONLY and every other state count as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressWhenReady so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Opens the episode screen for a tapped row, going through AdLoader.showInterstitial with an
     * IntentLauncher for the intent. The Playlist object goes through the manager's static slot
     * because only the index travels in the intent. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast24884_Episode.class);
            // CLEAR_TOP brings an episode screen already in the task to the front and finishes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);

            Podcast24884_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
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

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index, which
     * onContextItemSelected reads back, and its group id names the action: 11 download and play,
     * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete, 4 share. Apart from share, entries are added only while the cache service is
     * connected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // thisIsPlaying means the service holds this playlist and this row is its current
                // index, whatever the actual play state.
                boolean audioPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean thisIsPlaying = audioPlaying && playlist.isCurrentIndex(trackIndex);
                // Remote items without any local copy get download and stream choices; local files
                // and downloaded items take the other branch with play, pause, stop, rewind and
                // delete.
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.hasLocalFile(audioItem.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        String uri = audioItem.uri;
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the uri is already queued, downloading,
                        // downloaded or playing, and download and play is also left out while it
                        // streams. Example: status NONE gives both entries, status STREAMING gives
                        // only download.
                        if ((audioCacheService != null) && ((status = audioCacheService.getStatus(uri)) !=
                                CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus
                                .DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)) {
                            canDownload = true;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, trackIndex, 0, R.string
                                        .audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = audioItem.uri;
                    boolean downloading = (audioCacheService != null) && (audioCacheService
                            .getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                    // Cancel appears only while the uri is downloading.
                    if (downloading) {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus itemStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null) && ((itemStatus = audioCacheService
                            .getStatus(uri)) != CacheItem.CacheStatus.STREAMING) && (itemStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (itemStatus != CacheItem.CacheStatus.DOWNLOADED) && (itemStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // This branch reads the service's live state, whereas the local branch below
                    // reads the playlist's stored playbackState.
                    if (thisIsPlaying && audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears when the current track has moved past 0, or, for any other
                    // track, when the cache holds a saved progress above 0.
                    if (thisIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for every track except the current one while it plays; pause
                    // also covers the Preparing state, and stop every state but Stopped.
                    if (!thisIsPlaying || (state != AudioService.PlaybackState.Playing)) {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (thisIsPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache has a local file for the uri.
                    if ((audioItem != null) && audioCacheService.hasLocalFile(audioItem.uri)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                // Share is added for every valid row, whether or not the cache service is
                // connected.
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast24884_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base class's ads, then a banner into contentAdLayout; onCreate loads a banner into
     * the same layout on its own.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The flow continues only while a group and track are still pending; the storage
                // step may then ask for its own permission.
                if ((pendingGroup != -1) && (pendingItemId != -1)) {
                    requestStoragePermission(pendingGroup, pendingItemId);
                }
            } else {
                // Write-settings access still missing ends the flow.
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts it at the
     * current index, or 0 without a playlist. Prev and next go through the service when it plays
     * this playlist; otherwise they only move the playlist's cursor and redraw the list, so
     * nothing starts playing. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24884");
                    return;
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // The break inside this branch leaves the switch after the service has been asked
                // to step back.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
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
                    return;
                }
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                } else {
                    if (playlist != null) {
                        // MANUAL marks the step as user-driven when the playlist advances its
                        // cursor.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            case R.id.indicator_shuffle:
                break;
            case R.id.indicator_repeat:
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
                break;
            default:
                break;
            }
        }
    }

    /**
     * Carries out a context-menu choice. The item id is the track index and the group id the
     * action; an id of -1, or an unknown group, goes to the base class. Groups 1 to 3 set a
     * ringtone, notification or alarm sound after the permission chain, 4 shares, 11 to 19 match
     * the entries from onCreateItemContextMenu, and 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Write-settings access is asked for first when missing; its screen returns
                // through onActivityResult, which then continues with the storage permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String shareText = null;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The per-track share text comes from describeItem; the app-name text
                            // is used only when that result is empty.
                            shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code stops this PendingIntent from matching one made for
                        // another track, which with flags 0 would keep the earlier track's extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, trackIndex, audioItem
                                .title, requestCode);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carrying the uri, AUTOPLAY and the PendingIntent
                            // starts the service with the same request.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast24884");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share the same path through playTrack and the same analytics event.
            case 14:
                playTrack(trackIndex);

                Analytics.logEvent("Podcast", "Play", "Podcast24884");
                break;
            case 15:
                playTrack(trackIndex);

                Analytics.logEvent("Podcast", "Play", "Podcast24884");
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean thisIsPlaying = audioPlaying && playlist.isCurrentIndex(trackIndex);
                    if (thisIsPlaying) {
                        // Pause and stop are sent only when this row is the service's current
                        // track in this playlist; a stale menu on another row does nothing.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean thisIsPlaying = audioPlaying && playlist.isCurrentIndex(trackIndex);
                    if (thisIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind seeks the playing track to 0 and clears its stored progress; for a track not
            // playing only the stored progress is reset, so the next playTrack sends SEEK_TO 0.
            // The list is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean thisIsPlaying = audioPlaying && playlist.isCurrentIndex(trackIndex);
                    boolean progressChanged = false;
                    if (thisIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        progressChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Storing the item and showing the progress dialog (id 3) is enough, as
            // onPrepareDialog for that id starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores the saved state, then chooses where the playlist comes from. If
     * the manager is not already loading or expanding, an expandable playlist is loaded from its
     * saved file, and any other playlist is built at once from the resource arrays. If the manager
     * is busy, no request is sent; only the refresh flags and animation are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else so the receivers registered in onStart have a manager to
        // use.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean fetchedTrackInfo = false;
        setActivityTitle(R.string.Podcast24884_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it does not re-measure
        // itself on each update.
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was under way, which makes the playlist
            // load below use a maximum age of 0.
            if (trackInfoItem != null) {
                fetchedTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to play once both the playlist and the service are
            // ready; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Checked so that no second load or expand is sent while the manager is already working on
        // this playlist.
        boolean isLoading = Podcast24884_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24884_track_types, R
                    .array.Podcast24884_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // maxAge is 0 when a track info dialog was showing or being fetched, and one day
                // (86,400,000 ms) otherwise.
                long maxAge = (showingTrackInfo || fetchedTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24884/podcast_playlist_407387_214224_24884";
                expander = expander.fromResources(this, R.array.Podcast24884_track_files, R.array.Podcast24884_track_titles,
                        R.array.Podcast24884_track_descriptions, R.array.Podcast24884_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884_Episode";
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a first creation the flags are computed here; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                boolean hasPlaylist = Playlist.isExpandable(this, R.array.Podcast24884_track_types,
                        R.array.Podcast24884_track_files);
                playlistExpandable = hasPlaylist;
                needsRefresh = hasPlaylist;
            }
            boolean expanding = Podcast24884_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: id 2, the track info dialog built around audio_track_info
     * and kept in trackInfoView for onPrepareDialog, and id 3, an indeterminate progress dialog
     * shown while information is fetched. Both ways of closing dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState look up its child
            // views later.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog stops the fetch and forgets the dialog, so
                    // the next showDialog(3) builds a new one and onPrepareDialog starts a new
                    // fetch.
                    if (trackInfoTask != null) {
                        TrackInfoTask trackInfoTask = Podcast24884.this.trackInfoTask;
                        trackInfoTask.cancel(true);
                        Podcast24884.this.trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            };
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list options menu and trims it: the share item is shown as an action with its
     * icon, or removed when sharing is unavailable, and the refresh item is kept and remembered
     * only when the playlist needs refreshing. A refresh animation asked for before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            // Remembering the item lets start and stop of the refresh animation reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu adds its own entries and supplies the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running fetch and clears the fetch item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Stop goes to the service; share builds a text from the service's
     * now-playing text and current uri, or from the selected playlist item, falling back to the
     * app name; the repeat items set the mode without a toast; go to current track opens the
     * episode screen; refresh saves the scroll position and expands the playlist again. Shuffle
     * items and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.share: {
            String shareText = "";
            if ((audioService != null) && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                    // The no_track text is not shared as a title; the uri alone is then used.
                    if (!nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            } else if ((playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = describeItem(audioItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            break;
        }
        case R.id.shuffle_mode_on: {
            handled = super.onOptionsItemSelected(item);
            break;
        }
        case R.id.shuffle_mode_off: {
            handled = super.onOptionsItemSelected(item);
            break;
        }
        case R.id.repeat_mode_single:
            // Without a playlist the repeat choice is passed to the base class.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        case R.id.goto_current_track: {
            boolean opened = false;
            if ((playlist != null) && (audioService != null)) {
                boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (audioPlaying && (trackIndex != -1)) {
                    // Same episode-screen launch as onItemClick, but without an interstitial ad.
                    Intent episodeIntent = new Intent(this, Podcast24884_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast24884_PlaylistManager.setCurrentPlaylist(this.playlist);
                    startActivity(episodeIntent);
                    opened = true;
                }
            }
            if (!opened) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.refresh:
            // The scroll position is saved first so restoreScrollPosition can return to it when
            // the expanded list arrives.
            saveScrollPosition();
            expandPlaylist();

            Analytics.logEvent("Podcast", "Refresh", "Podcast24884");
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the row is kept even when the activity is not recreated through a saved
        // state.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the track info fields each time it is shown, and for dialog 3 starts the
     * fetch that ends in startTrackInfo. Live streams download their status page through
     * Downloader unless that page failed before, in which case the dialog shows without station
     * data; asset items read their tags from the packaged file; other items go through
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            // Filled only while showingTrackInfo is set and the view exists; each section below
            // hides its heading, rule and text together when its value is null or empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // Posted so the scroll runs after the new description has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
        case 3:
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the download and shows the dialog with the
                    // empty TrackInfo2.
                    boolean isNewHtml = isNewHtml(audioItem.uri);
                    if (isNewHtml) {
                        trackInfoItem = audioItem;
                        // The listener records failed pages in lastBadHtml and passes results to
                        // startTrackInfo.
                        RemoteHtml7Listener listener = new RemoteHtml7Listener(this, audioItem);
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        TrackInfo2 nullTrackInfo = TrackInfo2.empty();
                        startTrackInfo(audioItem, nullTrackInfo);
                    }
                } else {
                    trackInfoItem = audioItem;
                    RemoteMetadataListener metadataListener = new RemoteMetadataListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder sermons and uri a.mp3 open sermons/a.mp3.
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            // AssetManager.openFd throws for an asset stored compressed, which
                            // ends in the catch below.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Shows go to current track only when the service plays this playlist and it has a selected
     * index; supportInvalidateOptionsMenu in the connection and playlist handlers brings this
     * check up to date.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean ok = false;
            if ((playlist != null) && (audioService != null)) {
                boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (audioPlaying && (trackIndex != -1)) {
                    ok = true;
                }
            }
            item.setVisible(ok);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes requestStoragePermission: a first grant result of 0 (PERMISSION_GRANTED) for
     * request code 1, 2 or 3 sets sound type 1, 2 or 4 for the stored track. The pending group and
     * track are cleared afterwards whatever the outcome, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // An empty result array, which the system gives when the request was interrupted, does
            // nothing.
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setRingtoneOrAlarm(pendingItemId, 1);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setRingtoneOrAlarm(pendingItemId, 2);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setRingtoneOrAlarm(pendingItemId, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist refreshes it from the manager's
     * last recorded status: EXPANDED starts a new expansion, SAVED loads the saved file with a
     * one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24884_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog's state and fields, the refresh flags and the status text under
     * the keys onCreate reads. The description's scroll offset is taken from the live view only
     * while the dialog is showing; otherwise TrackInfoScrollY is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only during a fetch, so its presence tells onCreate one was
        // under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                int scrollY = child.getScrollY();
                trackInfoScrollY = scrollY;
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and starts and binds the cache service, unless
     * already bound or binding; a cache service that is still bound gets the shared and
     * per-podcast cache files selected and merged again. Then each of the four local receivers is
     * created and registered if absent. onStop undoes these.
     */
    @Override
    public void onStart() {
        Intent intent;
        super.onStart();
        // Read again on every start so a change made in PodcastPreferences takes effect on return.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!(audioBound || audioBinding)) {
            audioBinding = true;
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!(cacheBound || cacheBinding)) {
            cacheBinding = true;
            intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // importance to match this client's.
            bindService(intent, this.cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && (audioCacheService != null)) {
            // The shared audio_cache.dat is selected before Podcast24884_cache.dat is loaded and
            // merged; cacheConnection does the same on first connect.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24884_cache.dat");
        }
        // Each receiver is registered at most once; these null checks pair with onStop, which
        // unregisters each receiver and nulls its field.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            // Every filter also needs the DEFAULT category, so the services' broadcasts must carry
            // it to match.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast24884_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound) {
            unbindService(this.audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter loses its cache before unbinding, so it no longer reads from the service
            // afterwards.
            adapter.setCache((CacheSnapshot) null);
        }
        // Called while audioCacheService still points at the service, before the unbind below sets
        // it to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(this.cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped here and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect, takes the service from the binder and reconciles playlists: a service with no
     * playlist, or an empty one, is given this one, and a service already holding the same
     * playlist has its instance adopted here and in the adapter, so both sides share one object.
     * It then refreshes cache states, runs any pending autoplay and rebuilds the options menu for
     * the go to current track item. Disconnection only clears audioBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries the service in serviceRef; the null check below covers it
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cache states are reconciled now that the service's play state can be compared
                // with each row.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }
                // Here autoplay runs whatever the service is doing, unlike refreshTrackList, which
                // plays only when the service is stopped or paused on another playlist.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the menu updates go to current track, which depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            audioBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, merges this podcast's cache file, reactivates the
     * service when it plays this playlist, gives the cache to the adapter and starts a cache
     * refresh. On disconnect the adapter's cache is cleared so rows stop reading from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared file must be selected before the podcast's own file is merged.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24884_cache.dat");
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            pendingTrackInfoItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED replace the shown playlist with
     * the manager's, force repeat OFF and the current shuffle mode, attach it to the service and
     * redraw; LOADED also saves it. NOT_LOADED falls back to expanding from resources, and an
     * ERROR whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceWasPlaying = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced: true when the service
                // has no playlist or the same one, and the service is then handed the new object
                // too. Example: a service playing another podcast gives false, leaving
                // attachPlaylistToService to decide alone.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceWasPlaying = true;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                newPlaylist = Podcast24884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    // Saving right after a load writes the file back with repeat OFF and the
                    // shuffle mode applied.
                    savePlaylist();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is built by a full expansion.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceWasPlaying = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                newPlaylist = Podcast24884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("uk" +
                        ".dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);
                    switch (playlistStatus) {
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
     * Reacts to cache broadcasts: status changes redraw the list, deletion of a uri in this
     * playlist shows a toast, a finished load of either cache file starts a reconciliation and a
     * redraw, and errors with a message are shown as toasts.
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
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioSource = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((audioSource != null) && (audioSource.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(audioSource);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String audioSource = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((audioSource != null) && (audioSource.length() > 0) && (playlist != null)
                        && (playlist.indexOfUri(audioSource) != -1)) {
                    // The toast appears only for uris in this playlist; deletions for other
                    // podcasts pass silently.
                    Toast.makeText(Podcast24884.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a refresh; loads of other
                // files are ignored.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24884_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast24884.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service plays this playlist. State changes redraw
     * the list, position changes move the seek bar and time text when a seek bar exists, and
     * errors with a message become the status text.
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
                    // A missing SEEK_POSITION extra reads as 0; TimeFormatter turns the position
                    // into the time text.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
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
     * Each tick flips the current-time view between visible and invisible; ticks do nothing until
     * the view has been found. Example: starting with blinkOn false, the first tick hides the view
     * and sets it true, and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, and re-posts itself one second
     * later while the service is playing, so the loop ends by itself once playback stops or
     * pauses. A position of -1 shows 0:00 as the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    // Brings cache entries in line with the files on disk and with the player's state.
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        /**
         * Walks every playlist item until cancelled. For cached items it checks the file on disk:
         * an available entry whose file is gone becomes unavailable, and a DOWNLOADED entry not
         * marked available becomes available if its file exists or drops to NONE if not. Because
         * the check needs external storage, an unmounted card makes each available entry of this
         * playlist unavailable. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The cache service is read once into a local, so onStop clearing the field during the
            // loop does not affect it; audioService is still read from the field.
            AudioCacheService audioCacheService = Podcast24884.this.audioCacheService;
            boolean needsUpdate = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean externalStorageIsAvailable = StorageUtils.isExternalStorageAvailable();
                boolean networkIsAvailable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // thisIsPlaying is false for every row when the service plays another
                    // playlist.
                    AudioItem currentItem = audioPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // loop early.
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisIsPlaying = audioPlaying && audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean found = false;
                                    if ((externalStorageIsAvailable && ((audioCacheService != null) && (cacheItem.fileName != null))) && (cacheItem.fileName.length() > 0)) {
                                        found = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!found) {
                                        audioCacheService.setAvailable(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean found = false;
                                    if ((externalStorageIsAvailable && ((audioCacheService != null) && (cacheItem.fileName != null))) && (cacheItem.fileName.length() > 0)) {
                                        found = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (found) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items resume downloading only when StorageUtils allows
                                // downloads, and live streams are never downloaded.
                                if (networkIsAvailable && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.startDownload(audioItem.uri, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!audioPlaying || !thisIsPlaying) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while it is paused.
                            if (audioPlaying && thisIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run; playing states
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean found = false;
                                    if ((externalStorageIsAvailable && ((audioCacheService != null) && (cacheItem.fileName != null))) && (cacheItem.fileName.length() > 0)) {
                                        found = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!found) {
                                        needsUpdate = true;
                                        audioCacheService.setAvailable(uri, false);
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean found = false;
                                    if ((externalStorageIsAvailable && ((audioCacheService != null) && (cacheItem.fileName != null))) && (cacheItem.fileName.length() > 0)) {
                                        found = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (found) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast holds.
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gets a live stream's status page for the track info dialog. A page that could not be had or
     * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so isNewHtml skips it next time.
     */
    static final class RemoteHtml7Listener implements Downloader.DownloadListener2 {

        /**
         * The activity and item are held strongly for as long as the download keeps this listener.
         */
        private final Podcast24884 outer;
        private final AudioItem item;

        RemoteHtml7Listener(Podcast24884 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Other error codes leave lastBadHtml as it was, so the same stream is downloaded
            // again next time.
            if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
                outer.lastBadHtml = uri;
            }
        }

        /**
         * Each result goes through startTrackInfo, which moves the dialog work onto the main
         * thread.
         */
        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            outer.startTrackInfo(item, trackInfo);
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class RemoteMetadataListener implements TrackInfoTask.Listener {

        private final Podcast24884 outer;
        private final AudioItem item;

        RemoteMetadataListener(Podcast24884 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // Asset and remote tag results take the same route to the dialog as stream results.
            outer.startTrackInfo(item, trackInfo);
        }
    }
}
