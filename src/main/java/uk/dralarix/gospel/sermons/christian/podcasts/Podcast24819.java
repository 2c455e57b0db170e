/*
 * Shows one podcast's episode list and lets the user play, pause, stop, rewind, download, stream,
 * delete, share or set episodes as phone sounds, while keeping the list in step with a bound
 * AudioService and AudioCacheService. onCreate either asks the playlist manager service to load a
 * saved playlist (when the track resources are expandable) or builds the playlist directly from
 * resource arrays. A loaded or expanded playlist arrives through PlaylistManagerReceiver, which
 * replaces the playlist field, syncs it into the audio service and redraws the list. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them again, so the cache service reference and looked-up views are null
 * between onStop and the next connection. Ringtone-style actions pass through write-settings and
 * storage permission steps, with the request parked in pendingRequestType and pendingTrackIndex
 * until a result comes back.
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
 * Receives button clicks from the transport controls plus row clicks and row context-menu requests
 * from the episode list adapter, so each list interaction is routed back into this activity.
 */
public class Podcast24819 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static switch read by onCreateItemContextMenu; only when it is true does a remote, uncached
     * episode get the "download" and "download and play" entries.
     */
    private static boolean offerDownloads = true;

    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are allowed for
     * the "none" feature key.
     */
    private static AndromoActivity.AdGate featureChecker = new AndromoActivity.AdGate();

    /**
     * Looked up in onCreate from R.id.recycler; many handlers call getAdapter() on it, and that
     * returns null until updateList has run once.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
     * visible row across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It is replaced by a loaded or expanded playlist from the
     * manager, or by the service's own instance when onServiceConnected finds the service already
     * holds the same playlist, so both then share one object.
     */
    private Playlist playlist;

    /**
     * Local (in-process) broadcast manager; all four receivers below are registered through it, so
     * they only hear broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while null and is unregistered and
     * nulled in onStop, which keeps repeated onStart calls from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Last playback position reported through onPositionChanged, ignoring the -1 value.
     */
    private int lastProgress;

    /**
     * Taken from the binder in audioConnection; onDestroy sets it back to null, while a service
     * disconnect only clears audioBound.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in audioCacheConnection and set to null in onStop after unbinding, so
     * every use must null-check it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Passed to AppUtils.getAppName to build the fallback "listening to" share text when no track
     * can be described.
     */
    int playerId = -1;
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) waiting for a permission or
     * settings result; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index that the pending ringtone request applies to; reset to -1 together with
     * pendingRequestType whenever a request finishes or is declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayMode in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * audioCacheBound is set once the connection arrives and audioCacheConnecting once the bind is
     * requested; onStart binds only when both are false, so a bind already in flight is not
     * repeated.
     */
    private boolean audioCacheBound;
    private boolean audioCacheConnecting;

    /**
     * Most recent cache reconciliation task; onStop cancels it so its result is not applied after
     * the activity has stopped.
     */
    private Podcast24819.CacheStatusTask cacheStatusTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * One Toast is kept and reused so quickly repeated repeat-mode taps replace the shown text
     * rather than queueing several toasts.
     */
    private Toast toast = null;
    private TextView trackTitleView;

    /**
     * Last text put in the track title view; saved in onSaveInstanceState and shown again by
     * onCreate after recreation.
     */
    private String statusText;

    private int noValueA = ~0x20000000;
    private int noValueB = ~0x20000000;

    /**
     * audioBound becomes true in onServiceConnected; audioBindPending marks a bind already
     * requested, and onStart and playTrack check both before calling bindService.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;

    /**
     * Gates for the set-as-ringtone, notification-sound and alarm-sound context actions (groups 1,
     * 2 and 3); each starts false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * canShare adds the share entry to each row's context menu and lets group 4 run;
     * showShareAction decides whether the options-menu share item is shown as an action or
     * removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it drives
     * loading in onCreate, saving in onStop and reloading in onRestart, and it survives recreation
     * through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once the service and playlist are both ready; updateList and
     * onServiceConnected consume it and reset it to false.
     */
    private boolean autoPlayOnResume;

    /**
     * Flipped on each run of titleBlinkTask to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; background task callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Episode index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * played once when both the service and playlist are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance (called during a configuration change)
     * and back to false in onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh options item, held so the spinner can be expanded or collapsed later; null when
     * the menu is not built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * State of the track info dialog (dialog id 2). These fields are written to and read back from
     * instance state so the dialog content survives recreation.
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
     * Episode whose info is being fetched. It is saved in instance state, and a non-null value on
     * recreation makes onCreate treat track info as in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Last stream URL whose metadata download failed; volatile because the download error callback
     * writes it, possibly away from the main thread, and isNewBadHtml reads it.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;

    /**
     * Collapses the refresh spinner and clears the pending flag, so a later onCreateOptionsMenu
     * will not restart a spinner for a refresh that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Asks the playlist manager service to persist the playlist under the fixed file name. The
     * playlist itself travels through the manager's static current-playlist slot, not the intent,
     * so it has to be set there before the service is started.
     */
    private void savePlaylist()
    {
        Intent intentSave = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.action.SAVE",
            null, this, Podcast24819_PlaylistManager.class);
        intentSave.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24819_playlist.json");

        Podcast24819_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intentSave);
    }

    /**
     * Wraps the play intent for AudioService in a PendingIntent, used as the autoplay callback
     * when a download finishes. Because extras are not part of PendingIntent matching and the
     * flags are 0, callers must pass a fresh request code, otherwise an existing PendingIntent
     * with stale extras would be returned.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestcode)
    {
        return PendingIntent.getService(context, requestcode, buildPlayIntent(context, playlist, trackIndex, trackName), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when a playlist exists, the manager action prefix, and a title only when it is
     * non-empty. A PendingIntent for the manager's load action on the same playlist file is
     * embedded too, using its own request code from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName)
    {
        Intent intentPlayer = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24819_PlaylistManager.getActionPrefix());
        if ((trackName != null) && !trackName.isEmpty()) {
            intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackName);
        }

        Intent intentLoad = Podcast24819_PlaylistManager.createLoadIntent(context, "Podcast24819_playlist.json");
        PendingIntent piLoad = PendingIntent.getService(context, RequestCodes.next(), intentLoad, 0);
        intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", piLoad);

        return intentPlayer;
    }

    /**
     * Builds share text for one episode. Example: title "Ep 1", album "A", artist "B" and a date
     * give "Ep 1 (A, B, <abbreviated date>) <uri>"; with only an artist you get "Ep 1 (B) <uri>";
     * with no title you get just the uri; with a null item the format gets an empty string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String moreInfo = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                moreInfo = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // The parenthesised part is written only when at least one of album, artist or
                // date is present, and their order is fixed as album, artist, date, each joined by
                // ", ".
                if (hasAlbum || hasArtist || hasDate) {
                    moreInfo += " (";
                    if (hasAlbum) {
                        moreInfo += album;
                        if (hasArtist) {
                            moreInfo += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed from the item's stored string, then formatted in
                            // the device locale as an abbreviated date with no time.
                            Date d = DateParser.parse(date);
                            moreInfo += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        moreInfo += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            moreInfo += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date d = DateParser.parse(date);
                        moreInfo += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    moreInfo += ")";
                }
                // Puts a space between the description and the URI appended next; moreInfo is
                // non-empty here because a title was present.
                if (moreInfo.length() > 0) moreInfo = moreInfo + " ";
                moreInfo = moreInfo + audioItem.uri;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                moreInfo = audioItem.uri;
            }
        }
        // Result always passes through the listening_to format string, so the caller receives the
        // localized "listening to" sentence, not the raw description.
        return getString(R.string.listening_to, moreInfo);
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAge in milliseconds.
     * The outcome arrives as a local broadcast: PLAYLIST_LOADED installs the playlist, and
     * PLAYLIST_NOT_LOADED makes the receiver call refreshPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intentLoad = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.action.LOAD",
                null, this, Podcast24819_PlaylistManager.class);
        intentLoad.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24819_playlist.json");
        intentLoad.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intentLoad);
    }

    /**
     * Builds a confirm dialog whose OK and Cancel buttons share one listener, which tells them
     * apart by the `which` argument; dismissing with back or outside touch goes to onCancel
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();

    }

    /**
     * Receives metadata from a background fetch and fills the track info fields. All UI work is
     * posted to the main handler because the callers run off the main thread. The pending fields
     * are cleared first, so a state save that happens afterwards does not restart the fetch on
     * recreation.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the "getting track info" progress dialog and discards it, so the
                    // next showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String shoutcast = "";
                    // Compared by reference with TrackInfo2.empty(), which onPrepareDialog passes
                    // for a stream URL already known to fail; in that case only the episode title
                    // is shown.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");

                        // When the stream reports a song title, it goes two line breaks below the
                        // episode title, e.g. "Morning Service", blank line, "Hymn 12".
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;

                        // Stream status block: online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(
                                (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the base activity with playback progress; -1 means no position and leaves the
     * stored value untouched.
     */
    @Override
    protected final void onPositionChanged(int progress, int state)
    {
        if (progress != -1) {
            lastProgress = progress;
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist (each only if present), stores its
     * enum name under REPEAT_MODE in a private preferences file, and shows the message as a toast
     * when it is non-empty. commit() writes synchronously, so the value is on disk before the
     * method returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * True for a non-null URL that differs from the last URL whose metadata download failed; false
     * for null, so onPrepareDialog skips fetching for a stream that already failed.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Stores the status text and shows it in the track title view, looking the view up lazily;
     * playTrack and onStop null the cached view so it is found again in the current layout.
     */
    private void setStatusText(String newStatus)
    {
        statusText = newStatus;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatus);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing while the service is unbound or there is no new playlist, so the service
        // keeps whatever it already holds.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the activity's playlist (callers assign
                // newPlaylist to the field first), the index step is skipped. Otherwise the
                // current track is carried over only when the service is on the same playlist; a
                // different playlist returns early without handing anything to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if that slot in the new list still holds the
                    // playing item. Otherwise it searches by item, then by URI. Example: playing
                    // index 3, and a new episode is added at the top, so slot 3 now holds a
                    // different item and indexOf finds it at 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        trackIndex = (audioItem != null)
                                ? newPlaylist.indexOf(audioItem)
                                : -1;
                        if (trackIndex == -1) {
                            trackIndex = (audioItem != null)
                                    ? newPlaylist.indexOfUri(audioItem.uri)
                                    : -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state onto the new playlist so the rows and
                // context menu reflect what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, or had a matching or same playlist; the
            // service then plays from the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Second step of set-as-sound: ensures storage write permission, then acts. The request type
     * (1 ringtone, 2 notification, 3 alarm) is also used as the permission request code, so
     * onRequestPermissionsResult can map the answer back; type 3 becomes ringtone type 4 for
     * setAsSound.
     */
    private void requestRingtonePermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it first; OK then
            // issues the permission request, and Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24819.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Permission is already granted, so the sound is set at once and the pending values
            // are cleared; an unknown type does nothing.
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of set-as-sound on devices where the app may not write system settings: after
     * confirmation it opens the system write-settings screen for this package with request code
     * 50. onActivityResult then resumes the chain from the parked type and index.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sends one episode to SetRingtoneService as a ringtone (1), notification sound (2) or alarm
     * (4). It is refused with a toast when external storage is not mounted, there is no playlist,
     * the index is invalid, the item is a live stream, or a ringtone is requested on a device with
     * no phone radio.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (isNonPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intentSetRingtone = new Intent(this, SetRingtoneService.class);
                        intentSetRingtone.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intentSetRingtone.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intentSetRingtone.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intentSetRingtone);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Makes trackIndex current and asks AudioService to play it with this playlist. The item is
     * looked up through the adapter, so nothing plays before updateList has created it; nothing is
     * sent to the service while it is unbound either, although the index is still changed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // Saved listening progress from the cache; a value of 0 or more is passed as
                    // SEEK_TO so playback resumes there, and a negative value starts at the
                    // beginning.
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0) {
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    }
                }
                startService(intent);

                // Forces setStatusText to look the title view up again, since playback can change
                // the layout being shown.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind it, so
                // onServiceConnected then delivers the instance.
                if (!audioBound) {
                    audioBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its localized name; any other value throws
     * IllegalArgumentException, so callers must translate alarm request type 3 to 4 first.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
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
     * Starts a full rebuild of the playlist: a skeleton playlist with the fixed path, shuffle
     * mode, repeat OFF and the episode class name is placed in the manager's static slot. The
     * EXPAND intent then passes the resource array ids and asks the manager to save after
     * expanding. The result returns as PLAYLIST_EXPANDED or ERROR, and the spinner shown here is
     * stopped by either.
     */
    private void refreshPlaylist()
    {
        Intent intentExpand = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24819_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24819/podcast_playlist_407387_214224_24819";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819_Episode";
        Podcast24819_PlaylistManager.setCurrentPlaylist(expander.build());

        intentExpand.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",        R.array.Podcast24819_track_files);
        intentExpand.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",       R.array.Podcast24819_track_titles);
        intentExpand.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24819_track_descriptions);
        intentExpand.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Podcast24819_track_types);
        intentExpand.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24819_playlist.json");
        intentExpand.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intentExpand);

        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and afterwards
     * swapping in the playlist and, when bound, the cache. It then restores the saved scroll row
     * and handles any pending autoplay.
     */
    private void updateList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24819);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // An explicit autoplay index wins over autoPlayOnResume, and both are consumed once
            // either runs. Playback starts only when the service is stopped, or paused on a
            // different playlist, so a paused or playing episode from this playlist is not
            // interrupted.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnResume = false;
            }
            else if (autoPlayOnResume) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayOnResume = false;
            }
        }

    }

    /**
     * Always returns SEQUENTIAL: mode is initialised to it, so the null branch below is not
     * entered.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Scrolls to the row index stored under "listIndex" in this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        int scrollPos = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, for example an empty
     * list) saved as 0, plus the playlist's playback state name and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this activity's playlist, whatever its playback state; the
     * transport buttons and AudioServiceReceiver use it to decide whether the service or the local
     * playlist is affected.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a device with a telephony service reporting PHONE_TYPE_NONE as non-phone; if the
     * telephony service is unavailable it returns false.
     */
    private boolean isNonPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }


    /**
     * Expands the refresh spinner if the menu item exists; otherwise the pending flag stays true
     * so onCreateOptionsMenu starts it once the menu is built.
     */
    private void showRefreshAction()
    {
        refreshSpinnerPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
    }

    /**
     * Opens the episode screen for the tapped row. Negative positions are ignored, and the
     * playlist is handed over through the manager's static slot. CLEAR_TOP reuses an episode
     * screen already in the task, and the interstitial ad gets the chance to show before
     * IntentLauncher starts it.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast24819_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast24819_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
    }

    /**
     * Builds a row's context menu. Each entry's group id selects the action in
     * onContextItemSelected (11 download and play, 12 download, 13 cancel download, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share), and the item id carries the row
     * position. Without a bound cache service only the header and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote, non-local episodes not yet cached get download and stream options;
                // cached or local ones fall to the else branch with play and delete.
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (offerDownloads) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download is offered only while the episode is not queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload) {
                            // Download-and-play is hidden while the episode is streaming, although
                            // a plain download is still offered.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered only while the episode is not already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                            (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service holds this playlist and the row is
                    // the playlist's current index; pause and stop apply only to that row.
                    boolean isCurrentTrack = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For other rows, rewind appears only when the cache holds a saved
                        // position above 0 to reset.
                        int startFrom = audioCacheService.getProgress(item.uri);
                        if (startFrom > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // For cached or local episodes, the play state comes from
                    // playlist.playbackState (which syncServicePlaylist copies from the service),
                    // not from the service directly.
                    boolean isPlaying = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is current and already playing; pause is
                    // offered while playing or preparing, and stop is offered unless stopped.
                    if (!isPlaying || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int startFrom = audioCacheService.getProgress(item.uri);
                        if (startFrom > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if ((item != null) && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, whether or not a cache service is bound.
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24819_activity_title);
    }

    /**
     * Ads are shown only when the shared feature gate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return featureChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is now allowed,
     * the parked ringtone request continues to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the whole playlist to the service and plays its current index
     * (0 without a playlist). Previous and next go through the service only when it holds this
     * playlist; otherwise they just move the playlist's current index and redraw, without starting
     * playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24819");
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions built in onCreateItemContextMenu, reading the row from the item
     * id and the action from the group id. Group 6 fetches track info; groups 1 to 3 set sounds; 4
     * shares; unknown groups go to the base class. An item id of -1 is passed straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Downloads apply only to remote episodes that are not live streams.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this autoplay PendingIntent from
                                // matching an earlier one and reusing its stale track extras.
                                int requestCode = RequestCodes.next();
                                PendingIntent piDownloaded = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                                if (piDownloaded != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise a DOWNLOAD intent starts it, with the autoplay
                                    // flag and the same PendingIntent put into extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, piDownloaded);
                                    }
                                    else {
                                        Intent intentDownload = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intentDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                        intentDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        intentDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", piDownloaded);
                                        startService(intentDownload);
                                    }
                                    Analytics.logEvent("Podcast", "Play", "Podcast24819");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                                else {
                                    Intent intentPlayer = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    intentPlayer.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(intentPlayer);
                                }
                            }
                            break;
                        }
                        break;
                    // Cancelling needs a bound cache service; with none bound the selection is
                    // ignored.
                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                            break;
                        }
                        break;
                    // Stream and play both go through playTrack, which resumes from any cached
                    // progress and lets the service decide whether to stream or play a local copy.
                    case 14:
                    case 15:
                        playTrack(position);
                        Analytics.logEvent("Podcast", "Play", "Podcast24819");
                        break;
                    // Pause and stop are sent only when the row is the service's current track on
                    // this playlist; for any other row the selection does nothing.
                    case 16:
                    {
                        Intent intent = null;
                        if ((audioService != null) && (playlist != null)) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        break;
                    }
                    case 17:
                    {
                        Intent intent = null;
                        if ((audioService != null) && (playlist != null)) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                        break;
                    }
                    // Rewind on the current track seeks the service to 0 and clears the saved
                    // progress. On another row it only clears the saved progress, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                            boolean cleared = false;
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                cleared = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                    cleared = true;
                                }
                            }
                            if (cleared) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Delete goes directly to the bound cache service, or through a DELETE intent
                    // that starts it when unbound; the DELETED broadcast later shows a toast.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                                else {
                                    Intent intentDelete = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intentDelete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    startService(intentDelete);
                                }
                            }
                            break;
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Set-as-sound checks the write-settings permission first: if already
                            // allowed it continues to the storage permission step, otherwise it
                            // opens the system settings screen, and onActivityResult resumes from
                            // there.
                            case 1:
                                if (canSetRingtone) {
                                    if (canWriteSystemSettings()) {
                                        requestRingtonePermission(1, position);
                                    }
                                    else {
                                        requestWriteSettingsPermission(1, position);
                                    }
                                }
                                break;
                            case 2:
                                if (canSetNotificationSound) {
                                    if (canWriteSystemSettings()) {
                                        requestRingtonePermission(2, position);
                                    }
                                    else {
                                        requestWriteSettingsPermission(2, position);
                                    }
                                }
                                break;
                            case 3:
                                if (canSetAlarmSound) {
                                    if (canWriteSystemSettings()) {
                                        requestRingtonePermission(3, position);
                                    }
                                    else {
                                        requestWriteSettingsPermission(3, position);
                                    }
                                }
                                break;
                            // Shares the episode description as plain text through the system
                            // chooser, with a toast instead when there is no playlist or no item
                            // at that row.
                            case 4:
                                if (canShare) {
                                    Intent shareIntent = null;
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null) {
                                            String moreInfo = describeItem(audioItem);
                                            if (moreInfo.length() == 0) {
                                                moreInfo = getString(R.string.listening_to, AppUtils.getAppName(this, playerId));
                                            }
                                            shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, moreInfo);
                                        }
                                        else {
                                            Toast.makeText(this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    if (shareIntent != null) {
                                        startActivity(shareIntent);
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            }
            else {
                // Group 6 parks the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the actual metadata fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Restores the track info and menu flags from saved state, then obtains the playlist. While
     * the manager service is idle, an expandable playlist is requested through loadPlaylist and a
     * fixed one is built in place. While it is busy, the result is awaited through the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24819_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            // hasTrackInfo also turns true when an info fetch was in progress, so the playlist
            // load below uses a maxAge of 0.
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasTrackInfo;

            // Saved-state keys here must match the ones written in onSaveInstanceState, including
            // the spelling of "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may name an episode to play automatically; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnResume = false;

        // Skipped while the manager is already loading or expanding, so a second request is not
        // sent for the same playlist.
        if (!Podcast24819_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24819_track_types, R.array.Podcast24819_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With no track info dialog showing or pending the saved playlist may be up to
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old; otherwise maxAge is 0.
                long maxAge = (!this.showingTrackInfo && !hasTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // then shown at once through updateList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24819/podcast_playlist_407387_214224_24819";
                expander = expander.fromResources(this, R.array.Podcast24819_track_files, R.array.Podcast24819_track_titles, R.array.Podcast24819_track_descriptions, R.array.Podcast24819_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819_Episode";
                this.playlist = expander.build();
                this.updateList();
            }
        }
        else {
            // On a fresh start with the manager busy, the refresh flags are derived from the
            // resources; after recreation they were already restored above.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Podcast24819_track_types, R.array.Podcast24819_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // If the manager is still expanding, the spinner is requested now, or deferred until
            // the menu exists.
            if (Podcast24819_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Creates managed dialog 2 (track info) and 3 (progress while fetching). The Activity caches
     * each created dialog until removeDialog, so content that changes is filled in
     * onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                result =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not treated as open when instance state is saved.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and discards the
                        // dialog; without a running task the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share is forced onto the action bar with its icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata fetch so its callback does not post dialog work for a destroyed
     * activity. Instance state is saved before this runs, so clearing pendingTrackItem here does
     * not affect what was saved.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll row first so updateList can restore it after
     * expansion. The repeat items apply the mode without a toast and report not handled when there
     * is no playlist. Results not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean actionTaken = true;

        switch (menuItem.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh: {
                saveScrollPosition();
                refreshPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24819");
                break;
            }
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else actionTaken = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else actionTaken = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else actionTaken = false;
                break;

            case R.id.shuffle_mode_off:
                {
                }
                actionTaken = false;
                break;

            case R.id.shuffle_mode_on:
                {
                }
                actionTaken = false;
                break;

            // Opens the episode screen for the service's current track on this playlist, without
            // an interstitial; in every other case a "no current track" toast is shown.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentPlaylistIsPlaying && (currentTrackIndex != -1)) {
                        Intent episodeIntent = new Intent(this, Podcast24819_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast24819_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String currentTrack = "";
                // Prefers the service's now-playing text plus the current item's URI while the
                // service is active, skipping the placeholder "no track" text. Otherwise it
                // describes the playlist's current item, and as a last resort uses the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (currentTrack.length() > 0) currentTrack += " ";
                        currentTrack += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentTrack = describeItem(audioItem);
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppUtils.getAppName(this, playerId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);
                break;
            }
            default:
                actionTaken = false;
        }
        return actionTaken || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row whenever the screen leaves the foreground; configurationChanging is
     * cleared here after being set during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream status, description) shows its heading,
     * rule and text only when its value is non-empty, and is hidden otherwise. Dialog 3: starts
     * the fetch for pendingTrackItem, or dismisses itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoArtistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoArtistHeaderView != null) {
                        trackInfoArtistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistUnderlineView != null) {
                        trackInfoArtistUnderlineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoArtistHeaderView != null) {
                        trackInfoArtistHeaderView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistUnderlineView != null) {
                        trackInfoArtistUnderlineView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumUnderlineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoAlbumHeaderView != null) {
                        trackInfoAlbumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumUnderlineView != null) {
                        trackInfoAlbumUnderlineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoAlbumHeaderView != null) {
                        trackInfoAlbumHeaderView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumUnderlineView != null) {
                        trackInfoAlbumUnderlineView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearUnderlineView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoYearHeaderView != null) {
                        trackInfoYearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearUnderlineView != null) {
                        trackInfoYearUnderlineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoYearHeaderView != null) {
                        trackInfoYearHeaderView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearUnderlineView != null) {
                        trackInfoYearUnderlineView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoShoutcastHeaderView != null) {
                        trackInfoShoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastUnderlineView != null) {
                        trackInfoShoutcastUnderlineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoShoutcastHeaderView != null) {
                        trackInfoShoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastUnderlineView != null) {
                        trackInfoShoutcastUnderlineView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }
                View trackInfoDescriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoDescriptionHeaderView != null) {
                        trackInfoDescriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionUnderlineView != null) {
                        trackInfoDescriptionUnderlineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        // Scroll restore is posted so it runs after layout, when the ScrollView
                        // knows its content height and can reach trackInfoScrollY.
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
                }
                else {
                    if (trackInfoDescriptionHeaderView != null) {
                        trackInfoDescriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionUnderlineView != null) {
                        trackInfoDescriptionUnderlineView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata through Downloader, unless this URL already
                // failed, in which case the dialog opens at once with empty info.
                final boolean isWeb = item.type.isLiveStream();
                if (isWeb) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // Recording the failing URL makes later info requests for the same
                                // stream skip the download.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader task = new Downloader(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Bundled assets are read from an asset file descriptor, and remote files go
                    // through RemoteInfoTask; both report back through the same listener into
                    // showTrackInfo.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String trackName = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name, e.g.
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                trackName = audioFolder + "/" + trackName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackName);
                            task.execute(afd);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            // When the asset cannot be opened, the dialog still appears with just
                            // the episode description; the pending fields are cleared so
                            // recreation does not retry.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No pending item, for example after it was cleared, so the progress dialog is
                // removed instead of waiting for a fetch.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and the playlist has a
     * current index; supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentPlaylistIsPlaying && (currentTrackIndex != -1)) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 from requestRingtonePermission to ringtone types 1, 2 and 4.
     * Empty result arrays (a cancelled request) count as denied, and the pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to a stopped expandable playlist, the ad state is reset and the manager's
     * stored status is checked. An EXPANDED status expands again, a SAVED status reloads with a
     * one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() { super.onResume(); }

    /**
     * Runs during a configuration change, so configurationChanging is set before the activity is
     * torn down.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * ScrollView only while the track info dialog is showing; otherwise the previous value stays
     * in the field and is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent for player type 2, and starts and binds
     * AudioCacheService, each only when not already bound or binding. Because the cache service is
     * also started, unbinding in onStop does not by itself stop it. The four local receivers are
     * registered here.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intentStart = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intentStart.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intentStart, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheConnecting) {
            audioCacheConnecting = true;
            Intent intentAudioCache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intentAudioCache);
            bindService(intentAudioCache, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24819_cache.dat");
        }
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the status task, unbinds the audio service, detaches the cache from the adapter,
     * requests a cache save while the service reference is still set, unbinds the cache service
     * and unregisters all receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Podcast24819_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheConnecting = false;
            this.audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Each run alternates the current-time view between visible and invisible, giving a blinking
     * time display.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * On connect, a service holding the same non-empty playlist is adopted, so the activity and
     * service share one playlist object. A service with an empty or missing playlist is given this
     * one. A service on a different non-empty playlist is left as it is. A cache status pass and
     * any pending autoplay follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Autoplay here is unconditional, unlike updateList, which plays only when the
                // service is stopped or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnResume = false;

                }
                else if (autoPlayOnResume) {
                    playTrack(0);
                    autoPlayOnResume = false;
                }
            }
            // Rebuilds the options menu so "go to current track" reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance
            // until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, the shared cache file is selected and this podcast's cache file merged in. A
     * service already playing this playlist is marked active. The adapter gets the cache so rows
     * can show download state, and a status pass reconciles the records.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24819_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service clears the snapshot and detaches the cache from the adapter
            // so rows stop showing download state.
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Reacts to cache broadcasts. Status changes redraw the list; a deletion shows a toast only if
     * the URI belongs to this playlist; a load of either cache file reruns the status check;
     * errors with a message are toasted.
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
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast24819.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24819_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast24819.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Ignores every audio broadcast unless the service holds this playlist. State changes redraw
     * the list, position changes move the progress bar and time label, and errors with a message
     * go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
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
                if (progressBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Handles playlist manager results. A load or expansion replaces the playlist, resets repeat
     * to OFF, syncs it into the service and redraws. A failed load starts a fresh expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held the old playlist or none; in that case the service is switched to the new
                // one below.
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24819_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // A freshly loaded playlist is written back at once; the expand path needs no
                    // save here because the expand request already asked the manager to save
                    // afterwards.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast24819_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string.
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Copies the service position into the progress bar and time label, showing "0:00" when the
     * position is -1. It reposts itself every 1000 ms while the service is playing and stops once
     * playback stops, the progress bar is null or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int innerPosition = audioService.getPosition();
                if (innerPosition != -1) {
                    progressBar.setProgress(innerPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(innerPosition));
                    }
                }
                else {
                    progressBar.setProgress(innerPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback. It returns whether any record changed, and onPostExecute redraws the list only for
     * a true result that was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            AudioCacheService audioCacheService = Podcast24819.this.audioCacheService;
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // Without available external storage no cached file counts as present, so
                // downloaded items become unavailable or reset.
                boolean cachePlayable = StorageUtils.isExternalStorageAvailable();
                boolean cleanupQueueForMissing = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // comparison item, so isCurrentTrack is decided against that value.
                    AudioItem currentItem = (isCurrentPlaylist)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(audioItemUri)) {
                                CacheItem item = audioCacheService.getItem(audioItemUri);
                                // A record that is not available but marked downloaded becomes
                                // available if its file exists, or is reset to NONE if not. A
                                // record that is available but whose file is missing is marked
                                // unavailable.
                                if (!item.available) {
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean available = cachePlayable &&
                                                (audioCacheService != null) &&
                                                (item.fileName != null) &&
                                                (item.fileName.length() > 0) &&
                                                (new File(audioCacheService.getFilePath(item.fileName))
                                                        .exists());
                                        if (available) {
                                            audioCacheService.setAvailable(audioItemUri, true);
                                        } else {
                                            audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean cached = cachePlayable &&
                                            (audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(item.fileName))
                                                    .exists());

                                    if (!cached) {
                                        audioCacheService.setAvailable(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Queued items are restarted as downloads when downloading is
                                // allowed, but only for remote episodes that are not live streams.
                                if (cleanupQueueForMissing && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.startDownload(audioItem.uri, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state, and changed is set even when the status was
                            // already the same.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(audioItemUri,
                                            (audioService.isStreaming())
                                                    ? CacheItem.CacheStatus.STREAMING
                                                    : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; the continue
                    // statements skip the changed flag when a record needs no update.
                    int itemCount = playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            if (audioCacheService.isCached(audioItemUri)) {
                                CacheItem item = audioCacheService.getItem(audioItemUri);
                                if (!item.available) {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    boolean available = cachePlayable &&
                                            (audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(item.fileName))
                                                    .exists());
                                    if (available) {
                                        audioCacheService.setAvailable(audioItemUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                else {
                                    boolean cached = cachePlayable &&
                                            (audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(item.fileName))
                                                    .exists());
                                    if (cached)
                                        continue;
                                    audioCacheService.setAvailable(audioItemUri, false);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a pass with no changes leaves the list as it is.
            if ((!isCancelled()) && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
