/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloading, sharing,
 * tone setting and a track-info dialog for its items. The playlist is built from resource arrays
 * at startup, or obtained from a playlist-manager service that loads, expands and saves it as a
 * JSON file and answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds an
 * audio playback service and an audio cache service and registers four broadcast receivers, and
 * onStop saves the playlist and cache, unbinds the services and unregisters the receivers, so the
 * service fields are null outside that span. When the playback service holds the same playlist,
 * its copy with the playback state replaces this one, and play, pause, stop and seek requests go
 * to it as Intents. Requests to set a tone wait in pendingRequestCode and pendingItemIndex until
 * the permission dialogs and system callbacks return.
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
import android.support.v4.view.MenuItemCompat;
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
 * Lists the episodes of a podcast and controls their playback and download.
 */
public class Podcast24816 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /** True if tracks may be downloaded to the cache. */
    private static boolean downloadsEnabled = true;

    /**
     * One AdGate shared by every instance of this activity; shouldShowAds asks it whether ads may
     * appear on this screen.
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

    /**
     * Stop the list refresh-in-progress indicator.
     */
    private void stopRefreshing() {
        // The indicator is the refresh item's action view, so collapsing that view ends the
        // progress shown by startRefreshing; with no menu item yet there is nothing to collapse.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag means a later onCreateOptionsMenu will not restart the indicator, and
        // onSaveInstanceState stores false for it.
        refreshSpinning = false;
    }

    /**
     * Request a save of the current playlist.
     */
    private void savePlaylist() {
        // The SAVE request names only the file; the playlist itself is handed over through the
        // manager's static holder set just below.
        Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.action.SAVE",
                null, this, Podcast24816_PlaylistManager.class);
        // The same file name is used by the load and expand requests, so save, load and expand all
        // work on one stored playlist.
        managerIntent.putExtra(MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The holder is set before startService so the playlist is in place by the time the
        // manager handles the request.
        Podcast24816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Create a PendingIntent that will cause a playlist to start playing.
     * @param context The application context.
     * @param playlist The playlist.
     * @param trackIndex The track index.
     * @param trackTitle The track title.
     * @param requestCode The request code used when creating the PendingIntent.
     * @return A PendingIntent that will start the specified playlist.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
                                                 int requestCode) {
        // Flags are 0, so the result follows the usual PendingIntent matching: with the same
        // action and class, only a different request code keeps two of them apart, which is why
        // callers pass RequestCodes.next().
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Create an Intent that asks the AudioService to play a track of a playlist.
     * @param context The application context.
     * @param playlist The playlist.
     * @param trackIndex The track index.
     * @param trackTitle The track title.
     * @return The play Intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // Builds an explicit PLAY request for the audio service carrying the track index and this
        // activity's player type (2).
        Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        result.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        result.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        // A null playlist only leaves out the id extra; the rest of the intent is still built.
        if (playlist != null) {
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        // identifies the class that sends the PlaylistLoad intent
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24816_PlaylistManager.getActionPrefix());
        // An empty or null title is left out, so the TITLE extra is present only when it carries
        // text.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        // An Intent to load the playlist
        Intent loadIntent = Podcast24816_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The service receives a PendingIntent that asks the playlist manager to load the stored
        // playlist file; a fresh request code from RequestCodes keeps it from matching earlier
        // load intents.
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return result;
    }

    /**
     * Make text for the "now playing" message.
     *
     * @param item The track item.
     * @return The "now playing" line.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri, in which case the result
        // is the listening_to text with an empty argument.
        String result = "";
        // With a title the text is 'title (album, artist, date) uri', leaving out each missing
        // part and its comma; for example title 'Grace', no album, artist 'Host' and a date give
        // 'Grace (Host, <date>) uri'.
        if (item != null && item.title != null && item.title.length() > 0) {
            result = item.title;
            // The album field is used as the position text and the artist field as the presenter.
            String position = item.album;
            String presenter = item.artist;
            String dateTime = item.date;
            boolean hasPosition = position != null && position.length() > 0;
            boolean hasPresenter = presenter != null && presenter.length() > 0;
            boolean hasDateTime = dateTime != null && dateTime.length() > 0;
            // The parentheses appear only when at least one of the three parts is present, so a
            // title alone gives 'title uri'.
            if (hasPosition || hasPresenter || hasDateTime) {
                result += " (";
                if (hasPosition) {
                    result += position;
                    if (hasPresenter) {
                        result += ", " + presenter;
                    }
                    if (hasDateTime) {
                        // The stored date string is parsed and shown as a date with an abbreviated
                        // month and no time of day.
                        Date date = DateParser.parse(dateTime);
                        result += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasPresenter) {
                    result += presenter;
                    if (hasDateTime) {
                        Date date = DateParser.parse(dateTime);
                        result += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasDateTime) {
                    // With only a date, no leading comma is added, e.g. 'title (<date>) uri'.
                    Date date = DateParser.parse(dateTime);
                    result += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }
                result += ")";
            }
            // The uri is appended after one space in every titled case.
            result += " " + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            result = item.uri;
        }
        // The composed text fills the argument of the listening_to string resource.
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager to start loading the playlist from storage.
     *
     * @param maxAgeMsecs The maximum age, in msecs.
     */
    private void requestPlaylistLoad(long maxAgeMsecs) {
        // The manager receives a LOAD action with the file name and the maximum accepted age; its
        // answer arrives as a broadcast in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
        // leads to expandPlaylist.
        Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.action.LOAD",
                null, this, Podcast24816_PlaylistManager.class);
        managerIntent.putExtra(MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMsecs);
        startService(managerIntent);
    }

    /**
     * Ask the user to confirm a permission request.
     *
     * @param message The message.
     * @param listener The button listener.
     * @param cancelListener The cancellation listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and must tell them apart by the button id it receives;
        // cancelling with back or an outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the track info dialog for a stream.
     *
     * @param item The item whose info is shown
     * @param info The stream info
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and item marks the lookup as finished, so onSaveInstanceState no
        // longer stores a pending item and the waiting dialog's cancel listener has nothing to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler made on the main thread, so showDialog and
            // removeDialog run there whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed before the info dialog is shown, so only one
                    // of the two is on screen.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // A null result, or the shared empty info object, shows only the item title
                    // with no stream-status text.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Each status value goes on its own line, joined by the platform line
                        // separator: online or offline, current and unique listeners, peak,
                        // maximum, bitrate.
                        String divider = System.getProperty("line.separator");
                        // A non-empty song title is shown under the item title after one blank
                        // line, e.g. 'Station' + separator + separator + 'Song'.
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + divider + divider + info.getSongTitle()
                                : item.title;
                        String line = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        line += divider;
                        line += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        line += divider;
                        line += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        line += divider;
                        line += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        line += divider;
                        line += getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = line;
                    }
                    // Artist, album and year are blanked because stream status carries none of
                    // them; onPrepareDialog hides each section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Check if the specified text is not the same as the last bad text received.
     *
     * @param html The HTML text.
     * @return True if the text is valid text and not the same as the last bad text received.
     */
    private boolean hasNewHtml(String html) {
        // Returns false for null or for the address last stored in lastBadHtml by
        // DownloadCallback.onError; onPrepareDialog uses this to skip downloading a stream that
        // already failed with one of those codes.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Set the repeat mode on the audio player.
     *
     * @param mode    The repeat mode.
     * @param message The message to show the user.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is set on the service, on the local playlist and in the preferences so each
        // holder agrees; a null service or playlist is simply skipped.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is stored by its enum name under REPEAT_MODE in a preferences file opened by
        // this fixed name rather than this activity's own preferences.
        SharedPreferences settings = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, here the main thread.
                editor.commit();
            }
        }
        // The options menu passes null so no toast is shown; the repeat indicator button passes
        // text describing the new mode.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so repeated taps replace its text
                // instead of queueing several toasts.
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
     * Return true if the cached file of this track exists.
     * @param uri The URI of the item.
     * @return True if the cached file exists.
     */
    private boolean hasLocalFileFor(String uri) {
        // The field is read once into a local so the whole check uses one reference; the path the
        // cache service maps the name to is then tested on disk, and a null or empty name gives
        // false.
        AudioCacheService cache = audioCacheService;
        return cache != null && uri != null && uri.length() > 0
                && new File(cache.getFilePath(uri)).exists();
    }

    /**
     * Show status text.
     *
     * @param text The text to show.
     */
    private void setStatusText(String text) {
        // The text is stored first so onSaveInstanceState keeps it even when the view cannot be
        // found.
        statusText = text;
        // The view is looked up lazily and cached; playTrackAt and onStop clear the cached
        // reference so it is looked up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Show the current playback time.
     *
     * @param text The time text.
     */
    private void setCurrentTimeText(String text) {
        // Same lazy lookup as the title view; the time is set only once the view exists in the
        // layout.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded playlist to the AudioService, keeping the track
     * and playback state of the playlist the service is already playing.
     *
     * @param newPlaylist The new playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, no state is copied and the new playlist is handed
            // over directly below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the current one, it must be the same
                // playlist as the new one for its track to be carried over; otherwise the method
                // returns and the service keeps what it has.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // copy the current track from the service's playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // have to use the URL instead
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // With no current item the index becomes -1, and setCurrentIndex runs
                            // only if isValidIndex accepts the value.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show playing or paused
                // correctly after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service then adopts the new playlist together with this activity's player type.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Requests the storage permission and then sets the track as a tone.
     *
     * @param type      The request type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param itemIndex Index of the item in the list to be set as tone.
     */
    private void requestRingtoneWithPermission(int type, int itemIndex) {
        // The request is stored first because the rationale dialog and the system permission
        // callback return later and need to know what to set and for which row.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                writePermission);
        // Without the storage permission, a rationale dialog appears when the platform asks for
        // one, otherwise the system prompt is requested directly; the type doubles as the
        // permission request code so onRequestPermissionsResult can map it back to a tone type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    writePermission);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRequestCode, which
                                    // holds the type stored when this dialog was opened.
                                    ActivityCompat.requestPermissions(Podcast24816.this,
                                            new String[]{
                                                    "android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    break;
                                default:
                                    // Any other button clears the pending request so a later
                                    // result cannot act on it.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button also clears the pending
                            // request.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Podcast24816.this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // here, permission is already granted by the user
            switch (type) {
                // With permission already held, types 1, 2 and 3 map to the ringtone, notification
                // and alarm types; any other value sets nothing.
                case RINGTONE_TYPE_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is left to wait for, so the pending request is cleared.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Requests permission to write settings, which is required to set the ringtone, etc.
     *
     * @param type      The request type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param itemIndex Index of the item in the list to be set as tone.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        // The request is stored so onActivityResult can resume it after the system settings screen
        // returns.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Opens the system screen where the user lets this package
                                    // modify system settings; the outcome arrives in
                                    // onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // The negative button and any other id drop the pending
                                    // request.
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
                });
    }

    /**
     * Starts the Set Ringtone Service.
     *
     * @param itemIndex Index of the item in the list to be set as tone.
     * @param type      The tone type (RingtoneManager.TYPE_*).
     */
    private void setRingtone(int itemIndex, int type) {
        // Each check shows a toast and returns before anything is sent, in this order: storage
        // mounted, playlist present, valid item, not a live stream, and for the ringtone type a
        // device with a phone type.
        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An out-of-range index leaves item null and leads to the could-not-get-item toast.
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null)  {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // isOnCellular is false only when a telephony manager exists and reports no phone type;
        // that case refuses the ringtone type but still allows notification and alarm sounds.
        if (!isOnCellular() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the RingtoneManager type are passed to the service
        // that carries out the change.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Requests that the AudioService play the specified track.
     *
     * @param index Index of the item to start playing.
     */
    private void playTrackAt(int index) {
        // The local index moves first, even when nothing ends up being sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so index must be an adapter position; recyclerView
        // is set in onCreate before this can run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Playback is requested only with both an item and a bound service; otherwise the call
        // ends here.
        if (item != null && audioService != null) {
            // The service receives this playlist before the PLAY intent so the track index refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            // If this is a resume after interruption, set seek point from cache
            if (audioCacheService != null) {
                // Only a stored progress of 0 or more is passed as the seek point; a negative
                // value leaves the extra out and playback starts from the service's default.
                int seek = audioCacheService.getProgress(item.uri);
                if (seek >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek);
                }
            }
            // Starting the service as well as binding keeps it running after onStop unbinds.
            startService(intent);
            // Clearing the cached title view makes setStatusText look it up again.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind; setting audioBinding first
            // stops onStart from binding a second time.
            if (! audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Get the string name for the sound (ringtone) type.
     *
     * @param type The sound type.
     * @return The string name for the sound type.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers pass only the alarm, notification and ringtone
        // types.
        int nameResource;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameResource);
    }

    /** True while bound to the audio playback service. */
    private boolean audioBound = false;
    /**
     * Set when a bind to the audio service is requested; together with audioBound it stops onStart
     * from binding again, and onStop clears it when unbinding.
     */
    private boolean audioBinding = false;
    /** True if this platform can set ringtones. */
    private boolean ringtoneEnabled = false;
    /** True if this platform can set notification sounds. */
    private boolean notificationEnabled = false;
    /** True if this platform can set alarm tones. */
    private boolean alarmEnabled = false;
    /** True if tracks can be shared. */
    private boolean shareEnabled = true;
    /** True if we should show the share button. */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by blinkTimer on each tick, deciding whether the time view is shown or hidden next.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so Runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra to play once both the list and the service are
     * ready, or -1 for none; it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager to start expanding the playlist.
     */
    private void expandPlaylist() {
        // Asks the manager to fill a playlist shell from the track resource arrays and save the
        // result; the shell carries the id, manual source, shuffle mode, repeat off and the
        // episode class.
        Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24816_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = CLASSNAME_TO_START;
        // store the playlist where the service can see it
        Podcast24816_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays go by resource id: track files, titles, descriptions and types.
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24816_track_files);
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24816_track_titles);
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24816_track_descriptions);
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24816_track_types);
        managerIntent.putExtra(MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager is asked to save once expansion ends, so a later start can load the file
        // instead of expanding again.
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managerIntent);
        // The indicator keeps running until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status calls stopRefreshing, or onStop does.
        startRefreshing();
    }

    /**
     * Refreshes the list of tracks in the RecyclerView.
     */
    private void refreshList() {
        // Without the list view there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the playlist, the cache and the row layout; later calls
        // swap in the current playlist and, while bound, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24816));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // The saved top position is reapplied after the data changes, so a reload does not jump
        // back to the top.
        restoreScrollPosition();

        // Auto-play is tried only with both a playlist and a bound service.
        if (playlist != null && audioService != null) {
            boolean playlistIsActive;
            // A notification track index wins over pendingAutoPlay; playback starts only when the
            // service is stopped, or paused on another playlist, so a paused track of this
            // playlist is not restarted.
            if (autoPlayTrack >= 0) {
                playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistIsActive)) {
                    playTrackAt(autoPlayTrack);
                }
                // The notification index is used at most once, whether or not playback started.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistIsActive)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false; // only one try
        }
    }

    /**
     * @return The shuffle mode for this playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // SHUFFLE_MODE is SEQUENTIAL, so it is what this returns; the fallbacks to the playlist,
        // the service and SEQUENTIAL apply only to a null constant.
        Playlist.ShuffleMode result = SHUFFLE_MODE;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Restore the scroll position.
     */
    private void restoreScrollPosition() {
        // Reads the index written by saveScrollPosition from this activity's own preferences,
        // defaulting to the top row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the current scroll position, as well as the player state and current track.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    // The player state and current track are saved alongside under playerState and
                    // currentTrack when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the AudioService is using this activity's playlist.
     *
     * @return True if this playlist is the one in the service.
     */
    private boolean isPlayingThisPlaylist() {
        // True only with a bound service, a playlist, and the service holding the same playlist;
        // the audio receiver and the prev and next buttons use this to decide whether the service
        // is acting on this list.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Return true if the app can set the ringtone, etc.
     *
     * @return True if the app has permission to set ringtones, alarm sounds, and
     * notification sounds.
     */
    private boolean canWriteSettings() {
        boolean result;
        // Before Android 6.0 (M) no runtime grant is needed to write system settings, so true;
        // from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when there is no telephony manager or its phone type is anything but none; setRingtone
     * refuses the ringtone type when this is false.
     */
    private boolean isOnCellular() {
        TelephonyManager teleMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((teleMan == null) || (teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Return true if external storage is ready.
     *
     * @return True if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the mounted state counts; read-only mounts and every other state give false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Start the list refresh-in-progress indicator.
     */
    private void startRefreshing() {
        // With a refresh menu item its action view is expanded as the indicator; without one,
        // refreshSpinning is set so onCreateOptionsMenu starts the indicator once the item exists.
        boolean spin;
        spin = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = spin;
    }

    /** Starts a task that checks the cache state of the tracks. */
    private void startCacheSync() {
        // Each call creates and runs a new task and replaces the reference; onStop cancels the
        // task referenced at that moment.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /** The identifier for this playlist. */
    private static final String PLAYLIST_ID = "Podcast24816/podcast_playlist_407387_214224_24816";
    /** The shuffle mode for this playlist. */
    private static final Playlist.ShuffleMode SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    /** The class to automatically start when playback begins. */
    private static final String CLASSNAME_TO_START = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816_Episode";
    /** The file the playlist is stored in. */
    private static final String PLAYLIST_FILENAME = "Podcast24816_playlist.json";
    /**
     * Extra key for the playlist file name, sent with save, load and expand requests.
     */
    private static final String MANAGER_EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys shared with the audio and cache services: track index, player type and the uri a
     * cache request or broadcast refers to.
     */
    private static final String EXTRA_TRACK_INDEX = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
    /**
     * Cache file names: the first is selected as the cache in use and the second merged into it,
     * and a LOADED broadcast naming either one starts a cache sync.
     */
    private static final String CACHE_FILENAME_AUDIO_CACHE = "audio_cache.dat";
    private static final String CACHE_FILENAME_PODCAST24816 = "Podcast24816_cache.dat";
    /** The player type this activity asks the AudioService to use. */
    private static final int PLAYER_TYPE = 2;
    /** How old a stored playlist may be before it is expanded again. */
    private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

    /** Last position reported through onPositionChanged(). */
    private int selectedPosition;
    /**
     * The request type of a pending permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * The index of the track a pending permission request is for.
     */
    private int pendingItemIndex = -1;
    /** The play mode from the preferences. */
    private PlayMode playMode = PlayMode.STREAM;
    /** The playlist. */
    private Playlist playlist;
    /** The RecyclerView widget that represents the list of tracks */
    protected RecyclerView recyclerView;
    /** The LayoutManager that controls the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /**
     * Created lazily by setRepeatMode and reused for every repeat-mode message.
     */
    private Toast toast = null;
    /** The current cache source of the adapter. */
    private CacheSnapshot cacheState;
    /** The task to check and sync the cache. */
    private CacheSyncTask cacheTask;
    /** View to show track info. */
    private View trackInfoView;
    /** The most recent track info title. */
    String trackInfoTitle;
    /** The most recent track info album. */
    String trackInfoAlbum;
    /** The most recent track info artist. */
    String trackInfoArtist;
    /** The most recent track info year. */
    String trackInfoYear;
    /** The most recent track info stream text. */
    String trackInfoShoutcast;
    /** The most recent track info description. */
    String trackInfoDescription;
    /** The most recent bad HTML that was received. */
    volatile String lastBadHtml;
    /** The SeekBar showing the current playback position. */
    private SeekBar seekBar;
    /** The TextView showing the current listening position. */
    private TextView currentTimeView;
    /** The TextView showing the current track title. */
    private TextView trackTitleView;
    /** True if the playlist can be expanded at runtime. */
    private boolean playlistExpandable;
    /**
     * True if we should start playing the first track as soon as the playlist
     * comes back.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean configRetained;
    /** Current status message. */
    private String statusText;
    /** The menu item that expands the playlist. */
    private MenuItem refreshMenuItem;
    /** Will be true while the list progress indicator is active. */
    private boolean refreshSpinning;
    /** True if we need to show the refresh menu item. */
    private boolean needRefreshAction;
    /** True if the track info dialog should be showing. */
    boolean showingTrackInfo;
    /**
     * The instance of the audio playback service. Only set when the service
     * is connected and audioBound is true.
     */
    private AudioService audioService;
    /**
     * The instance of the audio cache service. Only set when the service
     * is connected and cacheBound is true.
     **/
    private AudioCacheService audioCacheService;
    /** True if bound to the audio cache service. */
    private boolean cacheBound;
    /** True if a bind is in progress. */
    private boolean cacheBinding;

    /**
     * Receivers created and registered in onStart and unregistered and set to null in onStop; null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Delivers the in-process broadcasts the four receivers listen for.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** Used as the title source when nothing else is available. */
    int sourceId = -1;

    /**
     * Syncs the cache status of the tracks with their files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Constructor
         */
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and reconciles each track's cache record with the files on
         * storage and with playback; it returns true when any record changed, which onPostExecute
         * uses to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // The cache service is read once, so a later change to the field does not affect this run.
            AudioCacheService audioCacheService = Podcast24816.this.audioCacheService;
            // With no playlist or no cache service nothing is checked and false is returned.
            if (playlist != null && audioCacheService != null) {
                // Storage and download permission are read once for the whole pass.
                boolean hasSdCard = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                // With the playback service bound, play status is synced too; without it, the else
                // branch checks file availability only.
                if (audioService != null) {
                    // When another playlist is playing, currentTrack is the empty item, so no row
                    // counts as current.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (audioCacheService.isCached(url)) {
                                CacheItem cached = audioCacheService.getItem(url);
                                // A record marked available is demoted when storage is missing or
                                // its file is gone.
                                if (cached.available) {
                                    if (! hasSdCard || ! hasLocalFileFor(cached.fileName)) {
                                        audioCacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasSdCard && hasLocalFileFor(cached.fileName)) {
                                        audioCacheService.setAvailable(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cached.status;
                                // Queued downloads are started only when downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // start queued downloads if we can
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) && (! isPlaying || ! isCurrent)) {
                                    // this is no longer the current track
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips the update
                            // with continue.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheStatus status;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (! audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(url, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, the same availability rules apply and play
                    // status is left alone.
                    int n = playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isCached(url)) {
                                CacheItem cached = audioCacheService.getItem(url);
                                if (cached.available) {
                                    // A record whose file is still present is left as it is.
                                    if (hasSdCard && hasLocalFileFor(cached.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(url, false);
                                } else {
                                    // Only DOWNLOADED records that are not marked available are
                                    // checked again; others are skipped.
                                    if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasSdCard && hasLocalFileFor(cached.fileName)) {
                                        audioCacheService.setAvailable(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the branches above changed a record.
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground.
            Boolean done = (Boolean) result;
            // The adapter is notified only when something changed and the task was not cancelled.
            if (! isCancelled() && done && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The most recent track whose info is needed. */
    AudioItem trackInfoItem;
    /** The async task that reads the track info (used to cancel it) */
    TrackInfoTask trackInfoTask;
    /** The scroll position of the track info dialog. */
    int trackInfoScrollY;

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24816_activity_title);
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared AdGate allows them for this activity under a fixed key.
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void onPositionChanged(int position, int extra) {
        // -1 is ignored, so the last real position is kept.
        if (position != -1) {
            selectedPosition = position;
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner is placed in the content ad layout of this screen.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any unfinished track-info lookup and drops the references to it, its item and
        // the playback service as the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // RECEIVERS

    /**
     * Watches for changes to Podcast24816_PlaylistManager status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast action from the playlist manager is handled in turn; unknown actions
            // fall through with no effect.
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isPlayingThis is worked out against the old playlist before it is replaced: true
                // when the service holds no playlist or the same one.
                boolean isPlayingThis = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingThis = true;
                }
                // A loaded playlist gets repeat OFF and this activity's shuffle mode, replacing
                // the stored values.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast24816_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge carries the service's current track and state into the new
                    // playlist before the list shows it.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();
                    // A service that held no playlist or this one is given the new object, so its
                    // later broadcasts match isPlayingThisPlaylist.
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // Rebuilds the options menu so items that depend on the playlist and the
                    // service, such as go-to-current-track, update.
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist came back, so it is rebuilt from the resource arrays, which
                // also starts the refresh indicator.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThis = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingThis = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The expanded playlist is taken from the same static holder as a loaded one and
                // set up the same way, except it is not saved again here because the expand
                // request already asked the manager to save.
                Playlist loaded = Podcast24816_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion has ended, so the indicator stops even when no playlist was returned.
                stopRefreshing();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String err = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (err != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status) {
                        // Only an expansion error needs handling here: it stops the indicator
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            // nothing to do
                            break;
                    }
                }
            }
        }
    }

    /**
     * Watches for changes to the ringtone service status.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                // nothing
            }
        }
    }

    /**
     * Watches for changes to audio cache download status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any download status change redraws the whole list; recyclerView is set in onCreate,
            // before onStart registers this receiver.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (uri != null && uri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast24816.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only a load of one of the two cache files this activity uses starts a sync, so
                // loads for other screens are ignored.
                if (filename != null &&
                        (filename.equals(CACHE_FILENAME_AUDIO_CACHE) ||
                                filename.equals(CACHE_FILENAME_PODCAST24816))
                ) {
                    // Our cache just got loaded, so check it
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a toast when the message is not empty.
                String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast24816.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Watches for changes to the playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist or is not bound.
            if (isPlayingThisPlaylist()) {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // A state change redraws the list so each row's play state updates.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and time text only while seekBar is set;
                    // onStop clears it, after which they are skipped.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the status line, which is also saved
                    // across restarts.
                    String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setStatusText(msg);
                    }
                }
            }
        }
    }

    // ACTIVITY LIFECYCLE EVENTS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart, which follows onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24816_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Changes to content do not change the size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfoShowing;
        // Restores the track-info dialog fields and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoredTrackInfoShowing = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_UNRETRIEVED_TRACK_ITEM);
            // A saved pending item means a lookup was interrupted, which counts as track info
            // showing for the playlist age chosen below.
            if (trackInfoItem != null) {
                restoredTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            // Restored status text is pushed into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // A restored refreshSpinning makes onCreateOptionsMenu restart the indicator.
            refreshSpinning = savedInstanceState.getBoolean(INSTANCE_STATE_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_EXPANDABLE);
        } else {
            restoredTrackInfoShowing = false;
        }

        // if we are starting from a notification, note the track to play
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names the track to play once the service binds, or -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is requested from storage and a fixed
        // one is built right away from resources; when the manager is busy, only the menu and
        // indicator state are set up and the playlist arrives through the manager's broadcasts.
        if (! Podcast24816_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24816_track_types,
                    R.array.Podcast24816_track_files);
            if (playlistExpandable) {
                // request load on startup
                needRefreshAction = true;
                // A stored playlist may be up to one day old, but while the track-info dialog is
                // showing or pending the maximum age passed is 0.
                long maxPlaylistAge = ((! showingTrackInfo && ! restoredTrackInfoShowing) ?
                        MAX_PLAYLIST_AGE
                        : 0L);
                requestPlaylistLoad(maxPlaylistAge);
            } else {
                // Otherwise, build the list of tracks from the arrays in resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast24816_track_files, R.array.Podcast24816_track_titles,
                        R.array.Podcast24816_track_descriptions,
                        R.array.Podcast24816_track_types);
                // A fixed playlist gets the same settings expandPlaylist uses: manual source, this
                // shuffle mode, repeat off and the episode class.
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = CLASSNAME_TO_START;
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after a restart they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24816_track_types,
                        R.array.Podcast24816_track_files);
                needRefreshAction = playlistExpandable;
            }
            // We may have been rotated while we were expanding
            if (Podcast24816_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Turn volume controls to only affect media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored when a display is available.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Receives the result of the request for permission to write the system settings.
     *
     * @param requestCode The request code that was supplied to startActivityForResult.
     * @param resultCode  The result code returned by the child activity.
     * @param data        The result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen: the stored tone request is resumed when the
        // grant was given and a request is pending, and dropped otherwise.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone type stored by requestRingtoneWithPermission; a granted
        // first result sets that tone for pendingItemIndex.
        switch (requestCode) {
            case RINGTONE_TYPE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_TYPE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_TYPE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes that are not tone types go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status starts a new
        // expansion, and SAVED starts a load accepting a playlist up to a day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24816_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(MAX_PLAYLIST_AGE);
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
        // Marks that a non-configuration instance was retained; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the context menu for a track in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // Entries are offered only for a valid index; the header uses the track title or a generic
        // title.
        if (playlist != null &&
                playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service, only Share can be added below.
            if (audioCacheService != null) {
                boolean isActuallyPlaying = true;
                // A remote item with no local copy gets download, cancel and stream entries; a
                // local or cached item gets play, pause, stop and delete entries.
                if (item != null && item.isRemote() && ! item.isLocalFile()
                        && ! audioCacheService.hasLocalFile(item.uri)) {
                    if (downloadsEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; the assignment inside the condition reads the
                        // status once for the later comparisons.
                        boolean canStartDownload = audioCacheService != null &&
                                (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (canStartDownload) {
                            // Download-and-play is left out while the item is streaming, but plain
                            // download is still offered.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(GROUP_DOWNLOAD_AND_PLAY, i, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(GROUP_DOWNLOAD, i, 0, R.string.audio_context_menu_download);
                        }
                    }
                    {
                        String uri = item.uri;
                        // Cancel appears only while the item is downloading.
                        if (audioCacheService != null &&
                                audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                            contextMenu.add(GROUP_CANCEL_DOWNLOAD, i, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                    }
                    {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        boolean canStream = audioCacheService != null &&
                                (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (canStream) {
                            contextMenu.add(GROUP_STREAM, i, 0, R.string.audio_context_menu_stream);
                        }
                    }
                    // isActuallyPlaying holds only when the service plays this playlist and this
                    // row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            ! playlist.isCurrentIndex(i)) {
                        isActuallyPlaying = false;
                    }
                    // audioService is non-null here because isActuallyPlaying requires it.
                    if (isActuallyPlaying && audioService.isPlaying()) {
                        contextMenu.add(GROUP_PAUSE, i, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, with rewind when the position is past
                    // 0; a row that is not current gets rewind when the cache stored progress for
                    // it.
                    if (isActuallyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(GROUP_STOP, i, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            ! playlist.isCurrentIndex(i)) {
                        isActuallyPlaying = false;
                    }
                    // For local and cached items the playlist's own stored playback state decides,
                    // instead of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Only add "Play" if this track is not already playing.
                    if (! isActuallyPlaying || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(GROUP_PLAY, i, 0, R.string.audio_context_menu_play);
                    }
                    if (isActuallyPlaying) {
                        // Pause is offered while playing or preparing, stop in any state but
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(GROUP_PAUSE, i, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(GROUP_STOP, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        contextMenu.add(GROUP_DELETE, i, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This is the callback for the item selected in the context menu. If this
     * does not process the item, it is passed to super.onContextItemSelected(item).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the position of the track in the list.
        int position = item.getItemId();
        // The item id carries the row index; an id of -1 is passed to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int idGroup = item.getGroupId();
        // The info entry stores the item and shows the waiting dialog; onPrepareDialog then starts
        // the lookup for trackInfoItem.
        if (idGroup == GROUP_INFO) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (idGroup) {
            // Each tone type asks for the system settings grant first when canWriteSettings is
            // false, then for the storage permission, and acts only when its matching enabled flag
            // is set.
            case GROUP_TONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(RINGTONE_TYPE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_REQUEST_CODE, position);
                    }
                }
                break;

            case GROUP_NOTI:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(NOTIFICATION_TYPE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_TYPE_REQUEST_CODE, position);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(ALARM_TYPE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(ALARM_TYPE_REQUEST_CODE, position);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            // The share text uses the same format as buildNowPlayingText, with the
                            // app name as a fallback for empty text.
                            String snippet = buildNowPlayingText(shareItem);
                            if (snippet.length() == 0) {
                                snippet = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, snippet);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from ones made for
                        // other tracks.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position,
                                audioItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the uri, autoplay flag and play intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24816");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download applies only to remote items that are not live streams, directly
                    // through a bound cache service or by a DOWNLOAD intent without autoplay.
                    if (audioItem != null && audioItem.isRemote()
                            && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and play both go through playTrackAt, which picks up any saved progress as
            // the seek point.
            case GROUP_STREAM:
            case GROUP_PLAY:
                playTrackAt(position);
                Analytics.logEvent("Podcast", "Play", "Podcast24816");
                break;

            case GROUP_PAUSE:
                // Pause is sent only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                // Stop follows the same rule as pause: only the current row of the playlist the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_REWIND:
                // The current playing track is sought to 0 and its saved progress reset; any other
                // track only has its saved progress reset, and the list redraws when either
                // happened.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion is requested by a DELETE intent
                        // instead of a direct call.
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Groups not handled here go to the base class; every handled group returns true
                // below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Constructs the Options menu.
     *
     * @param menu The options menu.
     * @return True for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if an expansion was already
        // running before the menu existed, the indicator starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Shows "go to current track" only while a track of this playlist is current.
     *
     * @param menu The options menu.
     * @return True for the menu to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            // Visible only while the service plays this playlist and it has a current track,
            // matching the check used when the item is chosen.
            boolean isNowPlaying = ((playlist != null) && (audioService != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.getCurrentIndex() != -1));
            gotoCurrent.setVisible(isNowPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     *
     * @param item The menu item that was selected.
     * @return True if the item was consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track, handing the playlist over
                // through the manager's static holder; CLEAR_TOP reuses an episode screen already
                // in the task and closes those above it.
                if (playlist != null && audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() != -1) {
                    intent = new Intent(this, Podcast24816_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast24816_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // afterwards.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24816");
                result = true;
                break;

            // Repeat modes chosen from the menu are applied without a toast, and only when a
            // playlist exists.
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

            case R.id.share:
                String msg = "";
                // The Share menu item shares the current track
                if (audioService != null && audioService.isActive()) {
                    // The service's now-playing text is used unless empty or equal to the no_track
                    // text, then the current item's uri is appended after a space.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message falls back to the app name in the listening_to text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                result = true;
                break;

            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.stop:
                // Stop is sent whenever the service is bound, whatever playlist it holds.
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }

        // Items not handled here, with result still false, go to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Request code for the system write-settings screen; kept apart from the tone codes 1 to 3
     * used for permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Dialog ids for showDialog: the info dialog, and the waiting dialog shown while info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /** The ringtone context menu group ID. */
    private static final int GROUP_TONE = 1;
    /** The notification sound context menu group ID. */
    private static final int GROUP_NOTI = 2;
    /** The alarm tone context menu group ID. */
    private static final int GROUP_ALARM = 3;
    /** The group ID for the "share" menu item. */
    private static final int GROUP_SHARE = 4;
    /** The context menu group ID for the "info" entry for an item in the list. */
    private static final int GROUP_INFO = 6;
    /** The context menu group ID for the "download and play" entry for an item in the list. */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    /** The context menu group ID for the "download" entry for an item in the list. */
    private static final int GROUP_DOWNLOAD = 12;
    /** The context menu group ID for the "cancel download" entry for an item in the list. */
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    /** The context menu group ID for the "stream" entry for an item in the list. */
    private static final int GROUP_STREAM = 14;
    /** The context menu group ID for the "play" entry for an item in the list. */
    private static final int GROUP_PLAY = 15;
    /** The context menu group ID for the "pause" entry for an item in the list. */
    private static final int GROUP_PAUSE = 16;
    /** The context menu group ID for the "stop" entry for an item in the list. */
    private static final int GROUP_STOP = 17;
    /** The context menu group ID for the "rewind" entry for an item in the list. */
    private static final int GROUP_REWIND = 18;
    /** The context menu group ID for the "delete" entry for an item in the list. */
    private static final int GROUP_DELETE = 19;
    /**
     * Request code used to indicate a request to set the ringtone.
     */
    private static final int RINGTONE_TYPE_REQUEST_CODE = 1;
    /**
     * Request code used to indicate a request to set the notification sound.
     */
    private static final int NOTIFICATION_TYPE_REQUEST_CODE = 2;
    /**
     * Request code used to indicate a request to set the alarm tone.
     */
    private static final int ALARM_TYPE_REQUEST_CODE = 3;
    /** Key used to save whether the track info dialog is showing. */
    private static final String INSTANCE_STATE_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    /** Key used to save the last bad HTML that was received. */
    private static final String INSTANCE_STATE_LAST_BAD_HTML =
            "LastBad7Html";
    /**
     * Key used to save the audio item whose track info we are retrieving.
     */
    private static final String INSTANCE_STATE_UNRETRIEVED_TRACK_ITEM =
            "GettingTrackInfo";
    /** Key used to save the Y position of the track info dialog scroll view. */
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y =
            "TrackInfoScrollY";
    /** Key used to save the status text. */
    private static final String INSTANCE_STATE_STATUS_TEXT =
            "StatusText";
    /**
     * A flag set to true if the action bar should start a progress spinner
     * while the playlist is being expanded.
     */
    private static final String INSTANCE_STATE_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    /**
     * A flag set to true if the NeedRefreshAction flag was true.
     */
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    /**
     * A flag set to true if we can expand the playlist.
     */
    private static final String INSTANCE_STATE_PLAYLIST_EXPANDABLE =
            "PlaylistIsExpandable";

    /** Key used to save the track info title. */
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE =
            "TrackInfoTitle";

    /** Key used to save the track info album. */
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM =
            "TrackInfoAlbum";
    /** Key used to save the track info artist. */
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST =
            "TrackInfoArtist";
    /** Key used to save the track info year. */
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR =
            "TrackInfoYear";
    /** Key used to save the track info Shoutcast info text. */
    private static final String
            INSTANCE_STATE_TRACK_INFO_SHOUTCAST =
            "TrackInfoShoutcast";
    /** Key used to save the track info description. */
    private static final String
            INSTANCE_STATE_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";

    private int noPositionA = -536870913;
    private int noPositionB = -536870913;

    /**
     * Each tick flips the time view between visible and invisible, toggling blinkVisible for the
     * next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, showing 0:00 for -1, and reposts
     * itself every second while playing.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            } else {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                // The loop ends once playback stops, since it reposts itself only
                                // while the service is playing.
                                seekBar.postDelayed(progressRunnable, 1000L);
                            }
                        }
                    }
                }
            };

    /** Connects to the audio service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so calls go straight to it in
            // this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one; a matching one
                // replaces this activity's copy; a different playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // copy this playlist into the service, since it has never seen it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // use the service's copy, which has the playback state
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        // The adapter is switched to the service's copy so rows show its playback
                        // state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Cache status is synced now that the playback state is known.
                startCacheSync();
                // A pending notification track or auto-play request is served once the service is
                // bound, and both are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Menu items that depend on the service, such as go-to-current-track, are refreshed.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /** Connects to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected and this podcast's cache file merged in; these
            // names match those checked for the LOADED broadcast.
            audioCacheService.selectCache(CACHE_FILENAME_AUDIO_CACHE);
            audioCacheService.loadAndMerge(CACHE_FILENAME_PODCAST24816);
            // The service is marked active again when it is playing this playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter gets the cache so rows can show download status, then a sync
                // reconciles the records.
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropped along with the binding; the adapter loses its cache as well.
            cacheState = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Opens the episode screen of the selected track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, meaning no row, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24816_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist goes into the manager's static holder before the episode screen starts, as
        // in the go-to-current-track menu item.
        Podcast24816_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through the interstitial ad helper, which is given the Intent to start.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /** Save state when the activity is paused. */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current track are written on every pause.
        saveScrollPosition();
        configRetained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still running is saved by its item so onCreate treats track info as pending.
        if (trackInfoItem != null) {
            outState.putParcelable(INSTANCE_STATE_UNRETRIEVED_TRACK_ITEM, trackInfoItem);
        }
        outState.putString(INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's scroll offset is read now, while its view still exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // refreshSpinning is saved so a recreated menu restarts the indicator.
        outState.putBoolean(INSTANCE_STATE_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the services and starts listening for their broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read again on every start, so preference changes apply after returning.
        playMode = PodcastPreferences.getPlayMode(this);

        // bind to the audio service.
        if (!audioBound && !audioBinding) {
            // Binding also creates the service when needed; the START intent carries this player
            // type.
            audioBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the audio cache service
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBinding = true;
            Intent startCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache(CACHE_FILENAME_AUDIO_CACHE);
            audioCacheService.loadAndMerge(CACHE_FILENAME_PODCAST24816);
        }

        // start listening for service broadcasts
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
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
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /** Saves the playlist and the cache, and disconnects from the services. */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable &&
                ! Podcast24816_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled so it stops at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter drops the cache before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request runs before audioCacheService is cleared below, so it still receives
        // the service reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any running refresh indicator is stopped while the screen is hidden.
        stopRefreshing();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int id = view.getId();
        // Play hands this playlist to the service and sends its current index, or 0 with no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24816");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service while it plays this playlist; otherwise only the
            // local index moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a toast
            // for each new mode; with no playlist it starts from OFF.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    // DIALOGS

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info layout is inflated without a parent and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancelling clears showingTrackInfo so the
                                // dialog is not saved as showing.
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

            case DIALOG_TRACK_INFO_PROGRESS:
                // An indeterminate waiting dialog; cancelling it stops the running lookup and
                // removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The title falls back to track_has_no_title; artist, album, year, stream status
                // and description each show heading, line and text only when their text is
                // non-empty, and otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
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
                            // The scroll restore is posted so it runs after the new text is laid
                            // out, when the scroll view can reach the saved offset.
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
            case DIALOG_TRACK_INFO_PROGRESS:
                // Preparing the waiting dialog is what starts the lookup for trackInfoItem.
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream fetches its status page unless its uri is the last one
                        // that failed; in that case empty info is shown at once.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // download the stream's status page and extract its info
                            DownloadCallback callback = new DownloadCallback(this, item);
                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // An asset track is opened from the app's assets under the playlist folder
                        // when one is set; e.g. folder 'audio' and uri 'a.mp3' give 'audio/a.mp3',
                        // while a null or empty folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this));
                                }
                            }
                        } else {
                            // Other files are read remotely by their uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without an item, the waiting dialog is removed with an error toast posted to
                    // the handler.
                    handler.post(new NoTrackInfoRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes a stream's status to showTrackInfo. On error, only codes -3 and -1 keep the address in
     * lastBadHtml, so the same stream is not fetched again.
     */
    static final class DownloadCallback implements Downloader.DownloadListener2 {
        final Podcast24816 podcast;
        final AudioItem item;

        DownloadCallback(Podcast24816 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                podcast.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // Delivery goes through showTrackInfo, which posts the dialog work to the activity's
            // handler.
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Podcast24816 podcast;
        final AudioItem item;

        TrackInfoCallback(Podcast24816 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // removeDialog and showDialog are called directly here rather than through the
            // handler, so this callback belongs on the main thread.
            podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            podcast.trackInfoTitle = item.title;
            if (info != null) {
                podcast.trackInfoArtist = info.artist;
                podcast.trackInfoAlbum = info.album;
                podcast.trackInfoYear = info.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.trackInfoScrollY = 0;
            // The flag is set before showDialog so onPrepareDialog fills the view.
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the waiting dialog and says the track info could not be had.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Podcast24816 podcast;

        AssetErrorRunnable(Podcast24816 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            // Posted through the handler, so this runs after onPrepareDialog has returned.
            podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the waiting dialog and says the track info could not be had.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Podcast24816 podcast;

        NoTrackInfoRunnable(Podcast24816 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            // Posted through the handler, so this runs after onPrepareDialog has returned.
            podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
