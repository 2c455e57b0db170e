/*
 * Shows a podcast's episode list, plays episodes through a bound AudioService and manages
 * downloads through a bound AudioCacheService. onCreate either builds the playlist directly from
 * resource arrays or asks the playlist manager service to load or expand it; the manager's
 * broadcasts then replace the shared playlist field, hand it to the audio service and refresh the
 * RecyclerView adapter. onStart binds both services and registers four local broadcast receivers,
 * and onStop undoes each of these steps. Service connections and cache broadcasts start a
 * background CacheSyncTask that matches each item's cache status with the files on storage.
 * Context menu entries carry an action in the group id and the track index in the item id, and
 * ringtone, notification and alarm actions pass through settings and storage permission steps
 * whose state is held in pendingRequestCode and pendingTrackId.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * The activity passes itself three times to the PlaylistAdapter it creates in refreshList, so row
 * clicks, row context menus and adapter events all arrive here, while the player buttons reach it
 * through View.OnClickListener.
 */
public class Podcast24929
    extends AndromoActivity
    implements View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
            PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu offers no download
     * or download-and-play entries, though cancel and stream entries are still offered.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static helper shared by all instances; shouldShowAds asks it with the key "none" each time
     * ads are considered.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
    /**
     * Last message passed to showStatusText; onSaveInstanceState stores it and onCreate shows it
     * again after recreation.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Most recently started sync task; onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the menu has no refresh action
     * or is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefresh runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner once the item is available; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist can be expanded from resources.
     */
    private boolean needsRefresh;
    /**
     * True when the playlist is produced by the playlist manager service rather than built in
     * place; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the audio service are ready;
     * both refreshList and the audio connection clear it after use.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Playlist shown in the list; it is replaced by the service's own instance when both are the
     * same playlist, and by each playlist the manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Null until the audio connection reports the service; most callers check it before use.
     */
    private AudioService audioService;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel, and saved so the
     * dialog's contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because it is read on the main thread while other code may set it; isNewErrorHtml
     * compares stream URIs against it.
     */
    volatile String lastErrorHtml;
    /**
     * Item whose track info is being fetched; set before showDialog(3) and cleared when the result
     * is shown, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, kept so cancelling the progress dialog can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog; showTrackInfo fills them and onSaveInstanceState
     * keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Passed as is to AppUtils.getAppName when a share message has no other text.
     */
    int trackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last non-negative selection reported through onPositionChanged; a value of -1 leaves it
     * unchanged.
     */
    private int lastSelectedPosition;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission answer, with
     * -1 meaning nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; it is reset to -1 together with it on every
     * outcome.
     */
    private int pendingTrackId = -1;
    /**
     * audioBound is true between onServiceConnected and unbinding; audioBinding is set before
     * bindService so onStart does not bind a second time while a connection is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated presses replace the text rather than
     * queueing several toasts.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheIndex;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of bound and binding flags as for the audio service, used by onStart and onStop
     * for the cache service.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;
    /**
     * Obtained once in onCreate; all four receivers are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Feature switches: with the ringtone, notification and alarm flags false, context menu groups
     * 1 to 3 do nothing, while shareEnabled adds and handles the share entry (group 4).
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on each blinker tick to alternate the time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it (dialog changes) run
     * on the main thread even when posted from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once and reset to
     * -1, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; onStart and playTrack bind with it and onStop unbinds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be the app's ServiceBinder; its serviceRef gives the
            // running AudioService instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                // Keep the displayed playlist in sync with the one held by the service.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance so the current index and playback state shown match what
                    // is playing; a different non-empty playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // The service is playing the playlist shown in the list,
                        // so use the service's instance.
                        playlist = serviceList;
                        // Player type 2 is the same value sent as the PLAYER_TYPE extra everywhere
                        // in this activity.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Sync the cache state of the playlist items.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // Autoplay waits for this point when refreshList ran before the service connected;
                // here it plays without checking the service state, then clears both flags so it
                // happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so goto_current_track reflects the newly known service.
            supportInvalidateOptionsMenu();
            return;
        }

        // Called when the connection with the service disconnects
        // unexpectedly.  We don't get this on normal unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is reset here; the service reference stays as it was.
            audioBound = false;
        }
    };

    /**
     * Connection to the download and cache service, bound with BIND_IMPORTANT in onStart.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheBound = true;

            // Selects the shared cache file, then merges this podcast's cache file into it;
            // onStart repeats the same two calls when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24929_cache.dat");
            // If the service is already on this playlist, it is marked active again.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            // The adapter was created before the service was ready.
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setCache(audioCacheService);
            }

            // Sync the cache state of the playlist items.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
            return;
        }

        // Called when the connection with the service disconnects
        // unexpectedly.  We don't get this on normal unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;

            // Drops the snapshot and detaches the adapter so rows stop reading from a service that
            // is gone.
            cacheIndex = null;
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current blinkVisible value and then flips it, so ticks alternate
        // VISIBLE and INVISIBLE; nothing happens until the time view has been found.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service's position and re-posts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself once playback
     * stops.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; the bar is given that value and
                    // the label shows "0:00".
                    int secondsPlayed = audioService.getPosition();
                    if (secondsPlayed != -1)
                    {
                        seekBar.setProgress(secondsPlayed);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(secondsPlayed));
                        }
                    }
                    else
                    {
                        // No known position.
                        seekBar.setProgress(secondsPlayed);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            return;
        }
    };

    /**
     * Collapses the refresh action view and clears refreshSpinning, so a later onCreateOptionsMenu
     * does not start the spinner again.
     */
    private void stopRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist is not put in the intent; it is handed to the manager through
     * setCurrentPlaylist just before the SAVE service request, which names the JSON file to write.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.action.SAVE", null,
                this, Podcast24929_PlaylistManager.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24929_playlist.json");
        Podcast24929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * PendingIntent.getService treats intents that differ only in extras as the same, so callers
     * pass a fresh request code to keep each track's play request separate; flag 0 reuses an
     * existing match unchanged.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlistID, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlistID, trackIndex, trackTitle), 0);
    }

    /**
     * Builds an explicit PLAY request for AudioService with the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and a non-empty title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlistID, int trackIndex, String trackTitle)
    {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlistID != null)
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlistID.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24929_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }

        // Lets the audio service reload the saved playlist.
        Intent playlistIntent = Podcast24929_PlaylistManager.createLoadIntent(context, "Podcast24929_playlist.json");
        // A new request code from RequestCodes.next keeps this loader PendingIntent from matching
        // an earlier one with stale extras.
        PendingIntent loaderIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loaderIntent);

        return playIntent;
    }

    /**
     * Builds share text from an item. Example: title "Ep 1", album "A", artist "B" and a date give
     * "Ep 1 (A, B, <formatted date>) " followed by the URI; with only an artist it is "Ep 1 (B)
     * uri". With no title the text is the URI alone, and with a null item it is empty; every
     * result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem selectedItem)
    {
        String trackDescription = "";
        if (selectedItem != null)
        {

            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            // The date string goes through DateParser and is shown abbreviated
                            // with the date only, no time.
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date yearDate = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this,
                                yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }

                // A space separates the title text from the URI appended after it.
                if (title.length() > 0)
                {
                    title = title + " ";
                }
                title = title + selectedItem.uri;
                trackDescription = title;
            }
            else
            {
                String songURL = selectedItem.uri;
                if (songURL != null && songURL.length() > 0)
                {
                    trackDescription = selectedItem.uri;
                }
            }
        }


        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds;
     * onCreate passes 0 when restored dialog state forces a fresh load, and one day otherwise, as
     * does onRestart.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.action.LOAD", null,
                this, Podcast24929_PlaylistManager.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24929_playlist.json");
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(serviceIntent);
    }

    /**
     * The same listener handles both buttons and switches on the button id; the cancel listener
     * covers back presses and touches outside, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs on a task's result: clears the pending fetch, then on the main thread removes the
     * progress dialog (id 3), fills the info fields and shows the info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Should be safe whether the dialog is present or not
                    removeDialog(3);
                    String shoutcastDescription;
                    String lineBreak;

                    // With no info, or the value from TrackInfo2.empty() (compared by reference),
                    // only the item title is shown and the status text is empty.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastDescription = "";
                    }
                    else
                    {
                        // With info, the song title follows the item title after two line breaks,
                        // and the status text lists online state, listener counts, peak, maximum
                        // and bitrate, one per line.
                        lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        shoutcastDescription =
                                getString((info.online != 0)
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lineBreak + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are cleared so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastErrorHtml; null, or the same string,
     * gives false. onPrepareDialog uses it to choose between fetching stream info and showing
     * empty info at once.
     */
    private boolean isNewErrorHtml(String htmlFromClient)
    {
        if ((htmlFromClient != null) && !htmlFromClient.equals(lastErrorHtml))
        {
            return true;
        }

        return false;
    }

    /**
     * The field is copied to a local because CacheSyncTask calls this from a background thread
     * while onStop may set the field to null; a null service, null name or empty name all give
     * false.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService audioCacheService = this.audioCacheService;
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Status and error text reuse the track title view, which is looked up only when not already
     * cached.
     */
    private void showStatusText(String message)
    {
        statusText = message;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(message);
        }
    }

    // Moves the service onto a newly loaded playlist, keeping the playing track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // If the service's old list is another playlist, the service keeps it untouched. When it
        // is this playlist, the playing item's index is found in the loaded list: the old index is
        // kept if it still holds the same item, else the item is searched for, then its URI.
        // Example: old index 3, but a new episode was added at the top, so indexOf finds it at 4
        // and index 4 becomes current.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.prepare();
                if (!oldList.matches(playlist))
                {
                    if (!oldList.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    int oldTrack = oldList.getCurrentIndex();
                    if ((oldTrack == -1)
                        || !AudioItem.areSame(loadedPlaylist.getItem(oldTrack),
                        audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            oldTrack = loadedPlaylist.indexOf(playingItem);

                            // Fall back to the first item with the same stream URL.
                            if (oldTrack == -1)
                            {
                                oldTrack = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            oldTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(oldTrack))
                    {
                        loadedPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The loaded list takes the service's playback state, which
                // onCreateItemContextMenu later reads to choose Play, Pause and Stop entries.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. Without storage permission, the request goes out
     * with the same code (1, 2 or 3); with it, the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestSoundWithPermission(int requestCode, int id)
    {
        pendingRequestCode = requestCode;
        pendingTrackId = id;
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog only starts the permission request on OK; Cancel or
                // dismissing clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24929.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                            }
                        });
            }
            else
            {
                // The answer goes to onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // We already have permission, so just do what was asked for
            switch (requestCode)
            {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code does nothing.
                case 1:
                    setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * On OK the system write-settings screen opens for this app; its result returns to
     * onActivityResult with code 50, which resumes the pending sound request if permission is then
     * granted.
     */
    private void requestWriteSettings(int requestCode, int id)
    {
        pendingRequestCode = requestCode;
        pendingTrackId = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) write-settings access has no runtime check, so true is returned.
     */
    private boolean canWriteSystemSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, and an item at that
     * index. Live streams are refused, and ringtones are refused on devices without phone service;
     * otherwise SetRingtoneService receives the item, its folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int id, int pickerRequestCode)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(id))
                {
                    item = playlist.getItem(id);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // soundTypeName throws for values other than the three RingtoneManager
                        // types, so the type must be one of those.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(pickerRequestCode)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (pickerRequestCode == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", pickerRequestCode);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(pickerRequestCode)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index is set first, even when nothing plays; playback starts only
     * when the adapter has an item at that index and the service is connected.
     */
    private void playTrack(int trackIndex)
    {
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem selectedItem = null;
        if (listAdapter != null)
        {
            selectedItem = (AudioItem) listAdapter.getItem(trackIndex);
        }

        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null)
                {
                    // A saved position of 0 or more is sent as SEEK_TO, so a partly heard episode
                    // resumes where it stopped; a negative value sends no seek.
                    int startPosition = audioCacheService.getProgress(selectedItem.uri);
                    if (startPosition >= 0)
                    {
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
                    }
                }

                startService(serviceIntent);

                // Cleared so the next status update looks the view up again.
                titleView = null;

                if (!audioBound)
                {
                    audioBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int resource;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resource);
    }

    /**
     * Applies the mode to the service and the playlist and saves its enum name under REPEAT_MODE
     * with a synchronous commit; a null or empty message shows no toast, which is how the options
     * menu path calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist itself travels through setCurrentPlaylist, while the EXPAND intent carries the
     * resource array ids, the file name and a request to save once expanded; the spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24929_PlaylistManager.class);
        // The expander's settings (resource path, manual source, shuffle, repeat off, episode
        // class) are the same ones onCreate uses to build the playlist in place.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24929/podcast_playlist_407387_214224_24929";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929_Episode";
        Podcast24929_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24929_track_files);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24929_track_titles);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24929_track_descriptions);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24929_track_types);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24929_playlist.json");
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefresh();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners and the current
     * cache service, which may still be null; later calls swap in the playlist and, when bound,
     * the cache. A missing recycler view makes it return at once.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24929));
        }
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    listAdapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Autoplay runs only when the service is stopped, or paused on another playlist, so
        // playback already under way is not interrupted; once playlist and service both exist the
        // flags are cleared whether or not playback started.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts from SEQUENTIAL, so that is the result; the playlist and service values are consulted
     * only when the starting value is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveScrollPosition in this activity's private preferences, or
     * to 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's playback state name and current index; it runs in onPause and before a manual
     * refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Fall back to the top when no item is completely visible.
            if (currentPosition == RecyclerView.NO_POSITION)
            {
                currentPosition = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this playlist;
     * it gates prev/next actions and all audio service broadcasts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
            && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Assumes phone service when no TelephonyManager is available; PHONE_TYPE_NONE means the
     * device has no voice radio.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            hasPhoneService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * Only MEDIA_MOUNTED counts; a card mounted read-only gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item known, its action view is expanded and the pending flag cleared; without
     * it, the flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }

    }

    /**
     * Negative indexes are ignored; otherwise the episode screen opens on that index, with the
     * playlist passed through setCurrentPlaylist and the launch handed to
     * AdLoader.showInterstitial through an IntentLauncher.
     */
    @Override
    public final void onItemClick(int selectedIndex)
    {
        switch (selectedIndex)
        {
            default:
            {
                if (selectedIndex < 0)
                {
                    break;
                }

                Intent intent = new Intent(Podcast24929.this, Podcast24929_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", selectedIndex);
                Podcast24929_PlaylistManager.setCurrentPlaylist(playlist);
                AdLoader.showInterstitial(this,
                        new IntentLauncher(this, intent));
                break;
            }
        }
    }

    /**
     * An empty selection (-1) keeps the previous value.
     */
    @Override
    protected final void onPositionChanged(int newSelection, int oldSelection)
    {
        if (newSelection != -1)
        {
            lastSelectedPosition = newSelection;
        }
    }


    /**
     * Each entry's group id names the action and its item id is the track index, which
     * onContextItemSelected reads back. Invalid indexes add nothing; without the cache service
     * only the share entry can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        String cacheKey = null;
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null)
        {
            // Remote tracks with no local copy get download, cancel, stream, pause, stop and
            // rewind entries; local or downloaded tracks get play, pause, stop, rewind and delete
            // entries.
            if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri))
            {
                if (downloadOptionsEnabled)
                {
                    cacheKey = item.uri;
                    if (audioCacheService != null)
                    {
                        // Only offer a download for tracks that are not queued, downloading, downloaded or playing.
                        CacheItem.CacheStatus status = audioCacheService.getStatus(cacheKey);
                        // Example: a track whose status is NONE or STOPPED offers Download (and
                        // Download and Play unless it is STREAMING), while QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING offer neither.
                        boolean availableForDownload = ((status != CacheItem.CacheStatus.QUEUED)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING));
                        if (availableForDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11,
                                        trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                }
                cacheKey = item.uri;
                // Cancel is offered only while the track is downloading.
                boolean cacheable = ((audioCacheService != null) && (audioCacheService.getStatus(cacheKey) == CacheItem.CacheStatus.DOWNLOADING));
                if (cacheable)
                {
                    menu.add(13,
                            trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                cacheKey = item.uri;
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean streamTo = ((audioCacheService != null)
                    && (audioCacheService.getStatus(cacheKey) != CacheItem.CacheStatus.STREAMING)
                    && (audioCacheService.getStatus(cacheKey) != CacheItem.CacheStatus.DOWNLOADING)
                    && (audioCacheService.getStatus(cacheKey) != CacheItem.CacheStatus.DOWNLOADED)
                    && (audioCacheService.getStatus(cacheKey) != CacheItem.CacheStatus.PLAYING));
                if (streamTo)
                {
                    menu.add(14,
                            trackIndex, 0, R.string.audio_context_menu_stream);
                }
                boolean thisPlaylist;
                // A track counts as current only when the service holds this playlist and the
                // index is the playlist's current one.
                if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    thisPlaylist = playlist.isCurrentIndex(trackIndex);
                }
                else
                {
                    thisPlaylist = false;
                }

                if (thisPlaylist && (audioService.isPlaying()))
                {
                    menu.add(16,
                            trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (thisPlaylist && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17,
                            trackIndex, 0, R.string.audio_context_menu_stop);

                    if (audioService != null)
                    {
                        if (audioService.getPosition() > 0)
                        {
                            menu.add(18,
                                    trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18,
                            trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean thisPlaylist;
                if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    thisPlaylist = playlist.isCurrentIndex(trackIndex);
                }
                else
                {
                    thisPlaylist = false;
                }
                // Uses the playback state copied onto the playlist rather than asking the service.
                // Example: the current track while Paused gets Play, no Pause, Stop, and Rewind if
                // its position is above 0.
                AudioService.PlaybackState playerState = playlist.playbackState;
                if (!thisPlaylist || (playerState != AudioService.PlaybackState.Playing))
                {
                    menu.add(15,
                            trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (thisPlaylist)
                {
                    if ((playerState == AudioService.PlaybackState.Playing)
                        || (playerState == AudioService.PlaybackState.Preparing))
                    {
                        menu.add(16,
                                trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17,
                                trackIndex, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null)
                    {
                        if (audioService.getPosition() > 0)
                        {
                            menu.add(18,
                                    trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18,
                            trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null)
                {
                    // Delete appears only when a downloaded file exists for the URI.
                    if (audioCacheService.hasLocalFile(item.uri))
                    {
                        menu.add(19,
                                trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }

        // Share is added for every valid track, whether or not the cache service is bound.
        if (shareEnabled)
        {
            menu.add(4,
                    trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true when an action here handles the entry; entries with item id -1 or an unknown
     * group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean intercepted = true;

        int index = menuItem.getItemId();
        if (index != -1)
        {
            AudioItem item;
            // The item id holds the track index; the group id selects the action.
            switch (menuItem.getGroupId())
            {
                case 15:
                {
                    playTrack(index);
                    Analytics.logEvent("Podcast", "Play", "Podcast24929");
                    break;
                }
                case 16:
                {
                    // Pause and stop act only when the chosen track is the current one of the
                    // playlist the service holds; for any other track nothing is sent.
                    if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                case 17:
                {
                    if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }
                case 18:
                {
                    // For the current track the service seeks to 0 and the saved position is
                    // cleared; for other tracks only the saved position is cleared, which needs
                    // the cache service. The list is then redrawn to show the reset.
                    boolean thisPlaylist = false;
                    if ((audioService != null)
                        && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            thisPlaylist = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            thisPlaylist = true;
                        }

                        if (thisPlaylist)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Without a bound cache service the delete request is sent as a DELETE
                            // service intent carrying the URI.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Only remote, non-live items are downloaded; others are silently
                            // skipped.
                            if ((item != null)
                                    && item.isRemote()
                                    && !item.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            if ((item != null)
                                    && item.isRemote()
                                    && !item.type.isLiveStream())
                            {
                                // The PendingIntent built here plays this track once the download
                                // finishes; a fresh request code keeps it from matching another
                                // track's pending play request.
                                final int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                        playlist, index, item.title, requestCode);

                                if (pendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownloadWithAutoplay(
                                                item.uri,
                                                false,
                                                true,
                                                pendingIntent);
                                    }
                                    else
                                    {
                                        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(serviceIntent);
                                    }
                                    Analytics.logEvent("Podcast", "Play", "Podcast24929");
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                {
                    playTrack(index);
                    Analytics.logEvent("Podcast", "Play", "Podcast24929");
                    break;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        String contentDescription;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                contentDescription = describeNowPlaying(selectedItem);
                                // describeNowPlaying wraps its text in listening_to, so the
                                // app-name fallback below applies only when that wrapped text is
                                // empty.
                                if (contentDescription.length() == 0)
                                {
                                    contentDescription = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, trackIndex));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, contentDescription);
                                startActivity(shareIntent);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog reads pendingTrack to start the info fetch.
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked before storage permission; without it,
                        // the write-settings screen is shown first and the request resumes from
                        // onActivityResult.
                        if (canWriteSystemSettings())
                        {
                            requestSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }

                default:
                {
                    intercepted = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else
        {
            intercepted = super.onContextItemSelected(menuItem);
        }

        return intercepted;
    }

    /**
     * Raw AsyncTask that reconciles each playlist item's cache entry with the files on storage and
     * with what the service is playing; the result is a Boolean that is true when any entry
     * changed, and onPostExecute then redraws the list. It reads the activity's fields from the
     * background thread.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Local copy, because onStop may set the field to null while this loop runs.
            AudioCacheService audioCacheService = Podcast24929.this.audioCacheService;
            boolean cacheChanged = false;

            if ((playlist == null) || (audioCacheService == null))
            {
                return cacheChanged;
            }

            // Storage state and the download permission are read once, before the loop, and apply
            // to all items.
            boolean isSdCardMounted = StorageUtils.isExternalStorageAvailable();
            boolean resumeQueued = StorageUtils.isDownloadAllowed();
            if (audioService != null)
            {
                boolean playlistInPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem item;

                // The service's current item is used only when it holds this playlist; otherwise
                // AudioItem.empty() is what each item is compared with.
                if (playlistInPlayer)
                {
                    item = audioService.getCurrentItem();
                }
                else
                {
                    item = AudioItem.empty();
                }

                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem itemToUpdate = playlist.getItem(i);

                    if (itemToUpdate != null)
                    {
                        String key = itemToUpdate.uri;
                        boolean itemIsServicePlaylist = itemToUpdate.isSameAs(item);

                        if (audioCacheService.isCached(key))
                        {
                            CacheItem entity = audioCacheService.getItem(key);
                            // Example: an entry marked available whose file is gone, or whose
                            // storage is unmounted, becomes unavailable; an unavailable entry
                            // still marked DOWNLOADED becomes available again if its file is
                            // present, or drops to NONE if not.
                            if (entity.available)
                            {
                                if (!(isSdCardMounted && cachedFileExists(entity.fileName)))
                                {
                                    audioCacheService.setAvailable(key, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (entity.status
                                    == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (isSdCardMounted && cachedFileExists(entity.fileName))
                                {
                                    audioCacheService.setAvailable(key, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheStatus status = entity.status;
                            // When downloads are allowed, a remote, non-live entry left QUEUED is
                            // restarted without autoplay.
                            if (resumeQueued
                                    && status
                                    == CacheItem.CacheStatus.QUEUED)
                            {
                                if (itemToUpdate.isRemote() && !itemToUpdate.type.isLiveStream())
                                {
                                    // Restart a download queued in an earlier session.
                                    audioCacheService.startDownload(itemToUpdate.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING)
                                    || (status == CacheItem.CacheStatus.STREAMING))
                            {
                                // Items no longer being played by the service are marked stopped.
                                if (!playlistInPlayer || !itemIsServicePlaylist)
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The item the service is on takes STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped service leaves its status as is.
                        if (playlistInPlayer && itemIsServicePlaylist)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheChanged = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // With no service connected, only file availability is reconciled; playback
                // statuses are left alone.
                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem itemToUpdate = playlist.getItem(i);

                    if (itemToUpdate != null)
                    {
                        String key = itemToUpdate.uri;
                        if (audioCacheService.isCached(key))
                        {
                            CacheItem entity = audioCacheService.getItem(key);
                            if (entity.available)
                            {
                                if (isSdCardMounted && cachedFileExists(entity.fileName))
                                {
                                    // The file is still present, so the entry needs no change.
                                    continue;
                                }
                                audioCacheService.setAvailable(key, false);
                                cacheChanged = true;
                            }
                            else if (entity.status
                                    == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (isSdCardMounted && cachedFileExists(entity.fileName))
                                {
                                    audioCacheService.setAvailable(key, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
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
        protected final void onPostExecute(Object taskResult)
        {
            // doInBackground returns a boxed Boolean, so this cast holds for both the early return
            // and the full pass.
            Boolean cacheChanged = (Boolean) taskResult;

            // The list is not redrawn for a cancelled task or an unchanged cache.
            if (!isCancelled() && cacheChanged && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Handles the player buttons: play, pause and stop go to the service when connected; prev and
     * next go to the service only when it holds this playlist, otherwise they move the shown
     * playlist's index and redraw; repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the play request starts from index 0.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24929");
                }

            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Only the index moves here; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // With no playlist the mode counts as OFF, so a first press gives ONE_TRACK; the
                // cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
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
        return getString(R.string.Podcast24929_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The ad gate decides with the key "none" on each call.
        return activityHelper.isAllowed(this, "none");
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
        // Reloads the banner into contentAdLayout after the superclass's ad loading.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the write-settings screen; if access is now granted and a
     * request is waiting, it resumes through the storage permission step, otherwise the waiting
     * request is dropped. Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackId != -1)
                {
                    requestSoundWithPermission(pendingRequestCode, pendingTrackId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Receives the cache service's local broadcasts registered in onStart: status changes redraw
     * the list, deletions of this playlist's files show a toast, a load of either cache file
     * reruns the sync, and errors show their message.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty() && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)
                        && (playlist != null)
                        && (playlist.indexOfUri(fromUri) != -1))
                {
                    Toast.makeText(Podcast24929.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Loads of other cache files are ignored; only the shared file and this podcast's
                // file trigger a resync.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24929_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast24929.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        // Neither result is acted on here.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }

        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the shown one;
     * NOT_LOADED falls back to expanding from resources; an ERROR whose status is ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
                // Computed before the playlist field changes, because it compares the service's
                // list with the old one; true when the service has no list or holds this same
                // playlist.
                boolean oldPlaylistWasActive = (audioService != null)
                        && ((audioList == null)
                        || audioList.isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24929_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Every loaded playlist starts with repeat OFF and the current shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is written back, so the saved file carries the reset repeat
                    // and shuffle settings.
                    savePlaylist();

                    // When the service was on the old list, it is pointed at the new instance even
                    // if syncServicePlaylist already did so.
                    if (oldPlaylistWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the playlist is built again from resources.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
                boolean oldPlaylistWasActive = (audioService != null)
                        && ((audioList == null)
                        || audioList.isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24929_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Unlike the loaded case, there is no save here; expandPlaylist already asked
                    // the manager to save after expanding.
                    if (oldPlaylistWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no playlist was produced.
                stopRefresh();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum.valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefresh();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts, and every one is ignored unless the service holds this
     * playlist: state changes redraw the list, position changes move the seek bar and time label,
     * and errors appear in the title view.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }

                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position defaults to 0 when the extra is missing, and is formatted
                        // the same way as in progressUpdater.
                        int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }

                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
                {
                }

                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * The share item is pinned with its icon or removed, and the refresh item is kept only when
     * needsRefresh; a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset to null when the refresh item is removed, so startRefresh then
        // only records the request.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Dialog 2 shows the stored track info: for artist, album, year, stream status and
     * description, the heading, divider and text are shown only when that text is non-empty.
     * Dialog 3 starts the info fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the description has been laid
                            // out; before layout the view has no height to scroll to.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                final boolean streaming = item.type.isLiveStream();
                if (streaming)
                {
                    // Stream info is fetched only for a URI that differs from lastErrorHtml;
                    // otherwise empty info is shown at once.
                    if (isNewErrorHtml(item.uri))
                    {
                        pendingTrack = item;
                        Downloader downloader = new Downloader(
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 info)
                                    {
                                        showTrackInfo(item, info);
                                    }
                                });
                        pendingTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrack = item;
                    TrackInfoTask.Listener requestListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(requestListener);
                        pendingTask = assetTask;
                        try
                        {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens the URI as is.
                            if ((folder != null) && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Should be safe whether the dialog is present or not
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask requestTask = new RemoteInfoTask(requestListener);
                        pendingTask = requestTask;
                        requestTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no track to fetch, the progress dialog is removed on the next main-thread
                // turn.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Should be safe whether the dialog is present or not
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads; its OK button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                // Indeterminate progress dialog shown while info is fetched; cancelling it cancels
                // the task with interruption, clears the pending fields and removes the dialog so
                // the next showDialog(3) builds it again.
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Keys written here are the ones onCreate reads back, so a key renamed in one place must be
     * renamed in the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; when no dialog is open the last
        // stored offset is saved only if it is already in the field.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returns true for items handled here; shuffle items, repeat items without a playlist and
     * unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = true;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean showingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingTrackIndex = playlist.getCurrentIndex();
                    // The episode screen opens only when the service holds this playlist and it
                    // has a current index; otherwise the break is skipped and the no_current_track
                    // toast appears.
                    if (showingCurrentPlaylist && (playingTrackIndex != -1))
                    {
                        Intent intent = new Intent(Podcast24929.this, Podcast24929_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingTrackIndex);
                        Podcast24929_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(Podcast24929.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                itemSelected = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                itemSelected = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    itemSelected = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    itemSelected = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    itemSelected = false;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24929");
                break;
            }
            case R.id.share:
            {
                String contentDescription = "";
                String trackName = null;

                // While the service is active, share text comes from its now-playing text (unless
                // it is the no_track string) followed by the playing URI; otherwise it comes from
                // the playlist's current item.
                if ((audioService != null) && audioService.isActive())
                {
                    trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track)))
                    {
                        contentDescription = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null)
                    {
                        if (contentDescription.length() > 0)
                        {
                            contentDescription += ' ';
                        }
                        contentDescription += playing.uri;
                    }
                }
                else if (playlist != null && (playlist.getCurrentIndex() != -1))
                {
                    contentDescription = describeNowPlaying(playlist.getCurrentItem());
                }

                // With nothing else to say, the message names the app.
                if (contentDescription.length() == 0)
                {
                    contentDescription = getString(R.string.listening_to,
                            AppUtils.getAppName(this, trackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentDescription);
                startActivity(shareIntent);
                break;
            }

            default:
            {
                itemSelected = false;
                break;
            }
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is visible under the same condition its handler uses to open the episode
     * screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            boolean currentTrackPresent = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean showingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                if (showingCurrentPlaylist && (playingTrackIndex != -1))
                {
                    currentTrackPresent = true;
                }
            }

            gotoCurrentTrack.setVisible(currentTrackPresent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the ringtone, notification or alarm sound for pendingTrackId when the first
     * result is granted; an empty result array, as from an interrupted request, counts as denied.
     * The pending fields are cleared after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, SAVED
     * reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast24929_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Undoes onStart in order: saves the playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds playback, detaches the cache from the adapter, asks for
     * the cache to be saved, unbinds the cache service, unregisters the receivers and drops cached
     * views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast24929_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
        {
            // audioBinding is cleared together with audioBound so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null)
        {
            listAdapter.setCache((CacheSnapshot) null);
        }

        // Save the cache before unbinding from the service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            // The cache reference is cleared so later menu and sync code sees no cache service.
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again the next time they are needed.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four
     * receivers; each step is skipped when already done, so repeated starts do not bind or
     * register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent names the START action with player type 2, the same type every play
            // request uses.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the AudioCache service as well as binding to it, so it keeps
        // running when this Activity unbinds.
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound, so the cache files are selected and merged again, as the connection
            // callback does on first bind.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24929_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the autoplay extra, then
     * either builds the playlist (not expandable), asks the manager to load it (expandable), or,
     * when the manager is already loading or expanding, only sets the flags and spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24929_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshOnActionReady = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A shown info dialog or a fetch in progress forces a fresh load, with maximum age 0,
            // instead of the one-day limit.
            refreshOnActionReady = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                refreshOnActionReady = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing AutoPlayTrack extra gives -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        if (!Podcast24929_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast24929_track_types, R.array.Podcast24929_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Reload at most once a day unless track info is being shown or fetched.
                loadPlaylist(showingTrackInfo || refreshOnActionReady ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with the same settings expandPlaylist uses, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24929/podcast_playlist_407387_214224_24929";
                expander = expander.fromResources(this, R.array.Podcast24929_track_files,
                        R.array.Podcast24929_track_titles,
                        R.array.Podcast24929_track_descriptions,
                        R.array.Podcast24929_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929_Episode";
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // A restored instance already read these flags from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast24929_track_types, R.array.Podcast24929_track_files);
                needsRefresh = playlistExpandable;
            }
            // A manager expansion still running from before shows the spinner until
            // PLAYLIST_EXPANDED arrives.
            if (Podcast24929_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        // Volume rocker sets music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Saving here lets restoreScrollPosition return to the same row when the list is next
     * refreshed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Sets the flag before returning the superclass's retained object unchanged; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
