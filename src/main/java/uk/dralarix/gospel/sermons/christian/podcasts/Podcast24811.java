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
 * Podcast24811 is the podcast activity class.
 */
public class Podcast24811 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /** Set to true if you want the Download and Play  and
     * Download context menu items added to the context menu.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Ad System.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    // The current player service, if any, and whether it is connected
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceConnected;

    // The AudioCache service for caching and offline playback
    private AudioCacheService audioCacheService;

    // The state of the AudioCache service
    private boolean cacheBound;
    /**
     * True from bindService until onStop, so onStart does not bind twice.
     */
    private boolean cacheBinding;

    // The broadcast manager that we will use
    private LocalBroadcastManager broadcastManager;

    // Receivers for service broadcasts
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Task to clean up cache entries
    private Podcast24811.CacheSyncTask cacheSyncTask;

    // Fields for track info dialogs
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is saved across restarts so the fetch can resume.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile, so reads on the main thread see writes made on other threads.
     */
    volatile String lastBadHtml;

    private String statusText;

    // Stuff for playlist updates
    private boolean playlistExpandable;

    // Feed ID used when no track text is available for sharing
    int feedId = -1;

    // If set to the value of a track type, we need to write settings
    // and permission to do that has not yet been granted
    private int pendingPermissionType = -1;

    // If set to the index of a track, we need to write settings
    // and permission to do that has not yet been granted
    private int pendingTrackIndex = -1;

    // The playlist to play
    private Playlist playlist;
    private PlayMode playerType = PlayMode.STREAM;

    // The view for the bottom bar
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int lastProgress;

    // The recycler view and its associated stuff
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainingInstance;

    // The data and handler for updating the bottom bar
    private CacheSnapshot currentAdapterData;
    /**
     * Shared by repeat-mode messages so each new one replaces the last.
     */
    private Toast toast = null;

    // Position values, not used by this activity
    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;

    // Which context menu actions are offered
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;

    // Whether share should appear on the action bar, rather than the overflow
    private boolean showShareAction = true;

    // The refresh action bar item
    private MenuItem refreshMenuItem;

    // Save the fact that we need to animate the refresh button
    // when possible
    private boolean progressWhenReady;

    // Is this button one that we need a refresh button for?
    private boolean needRefresh;

    // Whether the first track should be played once the playlist is ready
    private boolean autoPlayPending;

    // Handler for blinking the current time indicator
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the main thread.
     */
    private final Handler handler = new Handler();

    // The last display rotation value
    private int lastRotation = -1;

    // Which track to autoplay?
    private int autoPlayTrack = -1;

    /**
     * The audio service represents Andromo's audio streaming service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Only the flag changes; the service reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Note that we are now disconnected
            serviceConnected = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Pick up the service object
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Flag it as ready
            serviceConnected = true;

            // If we already knew what was playing, sync with the service's playlist
            if (playlist != null && audioService != null) {
                // Get the playlist from the service
                final Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours. A non-empty one
                // replaces ours only when it is the same playlist, so the list shows the service's
                // current track and state.
                if (newPlaylist!= null && newPlaylist.size() != 0) {
                    // And use it to sync our local playlist
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Update the playlist and the adapter
                        playlist = newPlaylist;
                        // Player type 2 must match the PLAYER_TYPE extra sent in every play intent
                        // from this class.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Freshen the cache entries
                startCacheSyncTask();

                // Start playing the track that we are supposed to
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Now that we know if we are playing, we can set the correct image
            // for the repeat button.
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * The audio cache service represents Andromo's file caching service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // If the service crashes, reflect this
            cacheBound = false;

            // Clear the cache snapshot too
            currentAdapterData = null;

            // Tell the adapter to clear its snapshot
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The snapshot is cleared so the adapter stops reading cache status from a service
            // that has gone.
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Pick up the service object
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Flag it as ready
            cacheBound = true;

            // Select the cache for the playlist type
            audioCacheService.selectCache("audio_cache.dat");

            // Now try to load the new cache
            audioCacheService.loadAndMerge("Podcast24811_cache.dat");

            // If the current service is playing our playlist, get it to merge the caches
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Tell the audio service to update
                audioService.setActive(true);
            }

            // Hand the cache service to the adapter
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Hands the adapter the same service object, used as its cache snapshot.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Start the cleanup task again
            startCacheSyncTask();
        }
    };

    /**
     * Toggles the visibility of the current time text each time it runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // The current state is applied before the flag flips. The first run hides the text,
        // because blinkVisible starts false.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar to the current play position, and repeats every second while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means no position: the bar gets -1 and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts only while playing, so pausing or stopping ends the
                    // loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the refresh button animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so onCreateOptionsMenu does not restart the animation.
        progressWhenReady = false;
    }


    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The action and the FILENAME extra must match what the playlist manager handles; the same
        // file name is used by load and expand.
        final Intent saveCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast24811_PlaylistManager.class);

        // The playlist manager service needs to know which file to save to
        saveCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24811_playlist.json");

        // Make sure the local copy of the playlist is ready to be saved
        Podcast24811_PlaylistManager.setCurrentPlaylist(playlist);

        // Do the save
        startService(saveCacheIntent);
    }

    /**
     * Can be used to get the play intent in other activities.
     * @param context Application context
     * @param playlist The playlist to play
     * @param trackIndex The index in the playlist to start playing
     * @param title Title to show for a one track playlist
     * @param requestId Request ID
     * @return a pending intent to start the audio service playing the requested track
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist,
                                                 final int trackIndex,
                                                 final String title,
                                                 final int requestId) {
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is reused with its old extras. Callers pass distinct request IDs to keep tracks apart.
        return PendingIntent.getService(context, requestId, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Creates an intent for the audio playing service to start playing a track.
     * @param context Application context
     * @param playlist The playlist that we want to start
     * @param trackIndex The zero based index of the track that we want to start with
     * @param title Title for playlist with one track
     * @return the start track intent
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        // Trigger the play action
        final Intent startTrackIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        // Set the track number
        startTrackIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

        // Set what type of player we want to use
        startTrackIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        // Add other info if we have it
        if (playlist != null) {
            // A null playlist still gives a usable intent; it just carries no playlist ID.
            startTrackIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        startTrackIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24811_PlaylistManager.getActionPrefix());

        // Set the title and load intent in case we need to recreate anything
        if (title != null && !title.isEmpty()) {
            startTrackIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast24811_PlaylistManager.createLoadIntent(context, "Podcast24811_playlist.json");

        // Set the load intent in case we need it
        startTrackIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return startTrackIntent;
    }

    /**
     * Reset the repeat mode to the requested value
     * @param repeatMode The repeat mode to set
     * @param updateMessage The message to show, if any
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String updateMessage) {
        // Set the new repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new value
        final SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        // The repeat mode is stored as its enum name, so reading it back needs the same constant
        // names.
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before this returns.
                prefsEd.commit();
            }
        }

        // Show a message letting the user know the repeat status
        if (updateMessage != null && updateMessage.length() > 0) {
            if (updateMessage != null && updateMessage.length() > 0) {
                // One Toast is reused, so quick repeated taps replace the text instead of queueing
                // toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(updateMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns a description of the audio item if possible
     * @param item The audio item to describe
     * @return A description of the audio item.
     */
    private String describeTrack(final AudioItem item) {
        // Worked example: title "T", album "A", artist "R", a date and URI "u" give "T (A, R,
        // <date>) u". Title only gives "T u". With no title the result is just the URI. A null
        // item leaves the text empty, and it is still wrapped in the listening_to string.
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String dateString = item.date;

                // Make sure we use item title if we can't set anything else
                text = item.title;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasDate = (dateString != null && dateString.length() > 0);

                // If there is at least one other bit of text, add it
                if (hasArtist || hasAlbum || hasDate) {
                    text += " (";

                    // Album comes first; the artist follows it after a comma, or stands first when
                    // there is no album.
                    if (hasAlbum) {
                        text += album;

                        // Show the artist if we have it
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        // Add the date if possible
                        if (hasDate) {
                            final Date parsedDate = DateParser.parse(dateString);
                            final String formattedDate = DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            text += ", " + formattedDate;
                        }
                    } else {
                        // add artist if available
                        if (hasArtist) {
                            text += artist;

                            // Add the date if possible
                            if (hasDate) {
                                final Date parsedDate = DateParser.parse(dateString);
                                final String formattedDate = DateUtils.formatDateTime(this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                text += ", " + formattedDate;
                            }
                        } else {
                            // Add the date if possible
                            if (hasDate) {
                                final Date parsedDate = DateParser.parse(dateString);
                                final String formattedDate = DateUtils.formatDateTime(this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                text += formattedDate;
                            }
                        }
                    }

                    text += ")";
                }

                // Append the link so that the share button is easier to use
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            } else {
                // If there is no text, at least include the link
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Describe the statement
        return getString(R.string.listening_to, text);
    }

    /**
     * This executes the IntentService to load the playlist file.
     * @param maxAgeMillis If the file is at least this old, it will be updated in the cache.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast24811_PlaylistManager.class);

        final String playlistName = "Podcast24811_playlist.json";

        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistName);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the load
        startService(loadIntent);
    }

    /**
     * Shows a confirmation dialog in which the user has the opportunity to either allow or deny
     * the request.
     * @param dialogText The text to show in the dialog
     * @param dialogActionListener The callback to call when allow or deny is selected
     * @param cancelListener The callback to call when the dialog is cancelled
     */
    private void showConfirmDialog(final String dialogText,
                                   final DialogInterface.OnClickListener dialogActionListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, dialogActionListener)
                .setNegativeButton(android.R.string.cancel, dialogActionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the audio info dialog with a description of the current track
     * @param item the track to display
     * @param trackInfo track information
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Cleared before posting, so a restart after this point does not refetch the info.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog work runs on the main
            // thread whichever thread calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the waiting dialog, if it is up
                    removeDialog(3);

                    // Build the shoutcast text
                    String shoutcastText = "";
                    // empty() is compared by reference. That instance, or null, means there are no
                    // stream statistics to show.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String newline = System.getProperty("line.separator");

                        String title = "";
                        // Example: title "T" with stream title "S" gives "T", a blank line, then
                        // "S".
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Set the shoutcast title
                            title = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // A nonzero status is shown as online.
                        shoutcastText = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Configure the dialog
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set that we are showing the track info
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Returns true if the item passed in is different from the item we last displayed a cached
     * copy of.
     * @param newHtml the new item to compare
     * @return true if different, false if not different.
     */
    private boolean isDifferentFromLastHtml(final String newHtml) {
        boolean result = false;

        // Null input gives false. So does a match with the last stored HTML, which lets the caller
        // skip the download.
        if (newHtml != null && !newHtml.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Returns true if the cached file with the given name exists on disk.
     * @param fileName the cache file name
     * @return true if the file exists
     */
    private boolean cachedFileExists(final String fileName) {
        // Needs a bound cache service and a non-empty file name before touching the disk;
        // otherwise false.
        final AudioCacheService cache = audioCacheService;
        return cache != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Shows status text in the text box in the bottom bar.
     * @param newText the text to show at the bottom.
     */
    private void setStatusText(final String newText) {
        statusText = newText;
        // The view is looked up lazily because onStop and playTrack set it to null.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    /**
     * Shows the current play time in the bottom bar.
     * @param text the formatted time
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Request storage permission.
     * @param trackType The track audioTrackType
     * @param trackIndex The track index
     */
    private void requestStorageAndSave(final int trackType, final int trackIndex) {
        // Save this info so that we can retry it later if necessary
        pendingPermissionType = trackType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* . After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than positive clears the pending request, so a
                                // later permission result cannot act on it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Dialog button allow - request the permission
                                        ActivityCompat.requestPermissions(Podcast24811.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        // Default is deny
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative button is cancel
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // If cancelled, don't try again.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                // The track type is used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        trackType);
            }
        } else {
            // Already have permission, do the task.
            switch (trackType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On 23+, we need WRITE_SETTINGS permission to set the ringtone.
     * This requires us to send the user to the settings page.
     * @param trackType The track audioTrackType
     * @param trackIndex The track index
     */
    private void requestSettingsPermission(final int trackType, final int trackIndex) {
        // Save this info so that we can retry it later if necessary
        pendingPermissionType = trackType;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user *asynchronously* . After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Dialog button allow - send the user to the settings page
                                final Intent setSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must match this app's package, or the settings
                                // screen opens for another app. The result comes back as request
                                // code 50 in onActivityResult.
                                setSettingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(setSettingsIntent, 50);
                                break;

                            default:
                                // Default is deny
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative button is cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If cancelled, don't try again.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the ringtone for the track at the given index
     * @param trackIndex The index of the track to start as ringtone/notification/alarm
     * @param ringtoneType The type (alarm, ringtone, or notification)
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Can't save to device unless external storage is mounted
        if (!isExternalStorageMounted()) {
            // The ringtone service writes to external storage, so nothing is sent unless it is
            // mounted read-write.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            describeRingtoneType(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Get the track info
        if (playlist != null) {
            AudioItem item = null;

            // An out-of-range index leaves item null and shows the could-not-get-item message.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                // Can't set a ringtone for a stream
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    describeRingtoneType(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Ringtones can only be set on devices with telephony
                if (!canUseMobileData() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Hand the work to the ringtone service
                final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                // The audio folder goes along so the service can build the path for asset tracks.
                ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the track at the given index in the list
     * @param trackIndex The index in the playlist to start playing
     */
    private void playTrack(final int trackIndex) {
        // Set the playlist track index, in case we are out of sync
        if (playlist != null) {
            // The index is set first so the playlist agrees with the track being started even if
            // nothing else here runs.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get track info
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Nothing is started unless the adapter has this item and the service is bound.
        if (item != null && audioService != null) {
            // Change the state
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Get an intent for starting the player
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Set the index to start playing
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved position, if there is one
            if (audioCacheService != null) {
                // A saved position of zero or more is resumed; a negative value means none was
                // saved.
                final int seekPos = audioCacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    // Set where to start
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                }
            }

            // Trigger the play action
            startService(playIntent);

            // The service, if running, should now be playing the track at the given position
            titleView = null;

            // Start collecting the current track's info
            if (!serviceConnected) {
                // Bind to the player
                serviceBinding = true;
                // serviceBinding is set first so onStart does not issue a second bind while this
                // one is pending.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Return a string that can be used in toasts indicating the type of ringtone we were trying
     * to set.
     * @param type The type of ringtone in question
     * @return A string describing the ringtone type
     */
    private String describeRingtoneType(final int type) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException;
        // every caller here passes one of the three.
        int desc = -1;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                desc = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                desc = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                desc = R.string.alarm_sound;
                break;
        }

        return getString(desc);
    }

    /**
     * Brings the audio service in line with a newly loaded playlist.
     * @param newPlaylist the playlist that was loaded
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Only acts when the service is bound and a playlist arrived. If the service holds a
        // playlist whose contents differ from ours, its current track is carried into the new
        // playlist, but only when the service playlist is the same playlist as the new one. If it
        // is a different playlist, return early and leave the service alone.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track that the service is on in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it still points at the item
                    // the service is actually playing. Otherwise the track is searched for in the
                    // new playlist, first as an item and then by URI.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even when the
                // contents matched, so the list icons keep matching the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service is bound, including when it had no playlist. Its
            // playlist is replaced with the new object and its player type is set to 2, the same
            // value every play intent here sends.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts the task that brings the cache entries up to date.
     */
    private void startCacheSyncTask() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs the IntentService to expand the playlist.
     */
    private void expandPlaylist() {
        // Create the intent and add all of the required playlist fields
        final Intent loadFileIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24811_PlaylistManager.class);

        // Create a playlist
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same ID is used when building the playlist in onCreate, so both paths give the same
        // playlist identity.
        final String playlistId = "Podcast24811/podcast_playlist_407387_214224_24811";

        expander.path = playlistId;

        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811_Episode";

        // Do the expansion
        Podcast24811_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager builds the tracks from these four parallel resource arrays.
        loadFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24811_track_files);
        loadFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24811_track_titles);
        loadFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24811_track_descriptions);
        loadFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24811_track_types);

        // Always choose a playlist filename for this feed
        final String filename = "Podcast24811_playlist.json";
        // Same file name as load and save, so the expanded result replaces the stored playlist.
        loadFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);

        // Save the playlist after expanding
        loadFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expansion
        startService(loadFileIntent);

        // Start the refresh button animating as soon as it is available
        startRefreshAnimation();
    }

    /**
     * Loads the initial list.
     */
    private void refreshList() {
        // The adapter is created once. Later refreshes swap in the current playlist and, if bound,
        // the cache service.
        if (recyclerView == null) {
            return;
        }

        // Create the adapter object
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24811));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // The saved scroll position is reapplied after every refresh, including after a playlist
        // reload.
        restoreListPosition();

        // Check if we should auto play
        if (playlist != null && audioService != null) {
            // Start playing any autoplay track
            if (autoPlayTrack >= 0) {
                // Only autoplay if the same playlist is playing - don't interfere with another one
                boolean doPlay = false;
                // Autoplay runs only when the player is stopped, or paused on a different
                // playlist. It never interrupts this playlist or anything that is playing.
                final boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    doPlay = true;
                } else if (audioService.isPaused() && !is_same_playlist) {
                    doPlay = true;
                }

                if (doPlay) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is not retried on the next
                // refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Only autoplay if the same playlist is playing - don't interfere with another one
                boolean doPlay = false;
                final boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    doPlay = true;
                } else if (audioService.isPaused() && !is_same_playlist) {
                    doPlay = true;
                }

                if (doPlay) {
                    playTrack(0);
                }
            } else {
                // Just display the audio info without autoplaying
                return;
            }

            // Only autoplay once
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shuffle mode that we selected in the layout plus any setting on the playlist
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Always returns SEQUENTIAL, because result starts non-null.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Restores the last played position in the list
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list starts at the top.
            final int listPos = prefs.getInt("listIndex", 0);

            // Load the item at that position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Called to save the current state of the list position.  Used to restore position
     * when app is re-launched.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no item is fully visible, NO_POSITION is returned and 0 is saved instead.
            final int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Pick up the value for first item visible
            int listIndex = 0;
            if (firstItemVisible != RecyclerView.NO_POSITION) {
                listIndex = firstItemVisible;
            } else {
                listIndex = 0;
            }

            // Save the value
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current track are saved only when a playlist
                        // exists; the list index is always saved.
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Checks if the service is playing this playlist
     * @return true if the service is playing this playlist, false if not.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns true if the app is able to write settings (changing ringtone, for example)
     * @return true if the app can write settings
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M, write-settings access is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * @return true unless the device reports that it has no phone radio
     */
    private boolean canUseMobileData() {
        boolean canUseMobile = true;
        final TelephonyManager man = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (man != null) {
            // Only a device reporting PHONE_TYPE_NONE counts as having no radio; a missing
            // TelephonyManager counts as having one.
            canUseMobile = man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ;
        }
        return canUseMobile;
    }

    /**
     * @return the true if there is external storage, and we can read and write to it
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only media does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh button animating
     */
    private void startRefreshAnimation() {
        // If the menu is not built yet, the request is kept in progressWhenReady and replayed in
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) { return; }

        // Jump to episode activity
        final Intent episodeIntent = new Intent(this, Podcast24811_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Set extra with position of episode
        episodeIntent.putExtra("TRACK_INDEX", position);

        // What playlist to show?
        Podcast24811_PlaylistManager.setCurrentPlaylist(playlist);
        // Launch the intent
        AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
    }

    @Override
    protected final void onPositionChanged(final int progress, final int secondaryProgress) {
        // A progress of -1 is ignored, so the last real value is kept.
        if (progress != -1) {
            lastProgress = progress;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each menu item uses the track position as its item ID and the action as its group ID.
        // onContextItemSelected decodes these values: 4 share, 11 download and play, 12 download,
        // 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get info about the track
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Construct the cache related options
            if (audioCacheService != null) {
                // Download related actions are only offered for web tracks that are not downloaded yet
                if (item != null &&
                        item.isRemote() &&
                        !item.isLiveStream() &&
                        !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        // For most status values, downloading isn't allowed
                        final String downloadUrl = item.uri;
                        boolean allowDownload = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheStatus status = audioCacheService.getStatus(downloadUrl);
                            // Downloading is offered only when the track is not already queued,
                            // downloading, downloaded or playing.
                            allowDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (allowDownload) {
                            // A track that is streaming can still be downloaded, but not
                            // downloaded and played.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                // Allow download and play
                                menu.add(11,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is allowed if we are currently downloading this item
                    final String cancelUrl = item.uri;
                    if (audioCacheService != null &&
                            audioCacheService.getStatus(cancelUrl) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Start streaming this item
                    final String streamUrl = item.uri;
                    boolean allowStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheStatus status = audioCacheService.getStatus(streamUrl);

                        // For most status values, streaming isn't allowed
                        allowStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (allowStream) {
                        menu.add(14,
                                position,
                                0,
                                R.string.audio_context_menu_stream);
                    }

                    // Is the service on this item?
                    boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlaying) {
                        isPlaying = playlist.isCurrentIndex(position);
                    }

                    // Pause needs the service to be playing this track. Stop also allows paused.
                    // Rewind needs either a live position above zero or a saved position above
                    // zero.
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Is the service on this item?
                    boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlaying) {
                        isPlaying = playlist.isCurrentIndex(position);
                    }

                    // Get the playback state
                    final AudioService.PlaybackState state = playlist.playbackState;
                    // This branch reads the playlist's own playback state rather than asking the
                    // service. Play is hidden only when this exact track is current and Playing.
                    if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15,
                                position,
                                0,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlaying) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for tracks the cache reports as downloaded.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19,
                                position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share needs only a valid index; it does not depend on the cache service.
            if (allowShare) {
                menu.add(4,
                        position,
                        0,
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
        return getString(R.string.Podcast24811_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // Set our layout
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the write-settings screen. The save is retried only if the permission is
            // now held and both pending values are set. Otherwise the pending request is dropped.
            case 50:

                // Re-try the operation
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        requestStorageAndSave(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Plays the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // Generate a play intent for this playlist
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Set the track to play
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

                // Set the player type
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                // Trigger the play action
                startService(playIntent);

                // Analytics
                Analytics.logEvent("Podcast", "Play", "Podcast24811");
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                // Generate a pause intent for this playlist
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                // Trigger the pause action
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                // Generate a stop intent for this playlist
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                // Trigger the stop action
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            // Jump back one track
            if (isPlayingThisPlaylist()) {
                // Generate a previous intent for this playlist
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                // Trigger the prev action
                startService(prevIntent);
            } else {
                // Jump back one track without playing - simply update the playlist and let the service sync up when needed
                if (playlist != null) {
                    playlist.previous();

                    // Change the visible icon
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            // Jump forward one track
            if (isPlayingThisPlaylist()) {
                // Generate a next intent for this playlist
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                // Trigger the next action
                startService(nextIntent);
            } else {
                // Jump forward one track without playing - simply update the playlist and let the service sync up when needed
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Change the visible icon
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // The shuffle mode cannot be changed here.

        } else if (id == R.id.indicator_repeat) {

            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Toggle repeat between none, all, and single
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
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        // The item ID is the track position given to menu.add. An ID of -1 goes straight to the
        // superclass.
        if (itemId != -1) {
            // Get the group
            final int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 act only when the matching allow flag is set, and all three flags
                // start false. The group number is also the track type used for the permission
                // request code.
                case 1:
                    // Set as ringtone, if allowed
                    if (allowRingtone) {
                        // The write-settings permission is checked first; storage permission is
                        // requested only after it is granted.
                        if (canWriteSettings()) {
                            requestStorageAndSave(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound, if allowed
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound, if allowed
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (allowShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);

                                // The fallback uses the app name for feedId, which stays -1 in
                                // this class.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, feedId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Trigger share if needed
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Show the track info for the selected item
                    if (playlist != null) {
                        final AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            // Dialog 3 is the progress dialog. onPrepareDialog starts fetching
                            // info for pendingItem when it is shown.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Only download and play if the given track is defined
                    if (playlist != null) {
                        AudioItem dnpItem = playlist.getItem(itemId);
                        if (dnpItem != null) {
                            // Now start downloading - can only download http links
                            if (dnpItem.isRemote() && !dnpItem.type.isLiveStream()) {

                                // Get a starting intent
                                final int requestId = RequestCodes.next();
                                PendingIntent startingIntent = createPlayPendingIntent(this, playlist, itemId, dnpItem.title, requestId);

                                if (startingIntent != null) {
                                    // If we have a cache service, use it directly
                                    if (audioCacheService != null) {
                                        // When the cache service is bound it is called directly;
                                        // otherwise the same request goes out as a DOWNLOAD intent
                                        // with autoplay on.
                                        audioCacheService.startDownloadWithAutoplay(dnpItem.uri, false, true, startingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", dnpItem.uri);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", startingIntent);
                                        startService(downloadIntent);
                                    }

                                    // Analytics
                                    Analytics.logEvent("Podcast", "Play", "Podcast24811");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null) {
                            // Now start downloading - can only download http links
                            if (downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.startDownload(downloadItem.uri, false);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Only cancel the download if the cache service is running and the given track is defined
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(itemId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play this track in this playlist
                    playTrack(itemId);

                    // Analytics
                    Analytics.logEvent("Podcast", "Play", "Podcast24811");
                    break;

                case 16:
                    // Only pausing a playing track
                    // 1 - The audioservice object must exist
                    // 2 - There must be a playlist
                    // 3 - The service must be playing the given playlist
                    // 4 - The service must be playing the given track
                    boolean pausable = (audioService != null && playlist != null);
                    if (pausable) {
                        pausable = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (pausable) {
                            pausable = playlist.isCurrentIndex(itemId);
                        }
                    }

                    if (pausable) {
                        // Change the state
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Get an intent for pausing the player
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        // Trigger the pause action
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // Only Stopping a playing track
                    // 1 - The audioservice object must exist
                    // 2 - There must be a playlist
                    // 3 - The service must be playing the given playlist
                    // 4 - The service must be playing the given track
                    boolean stoppable = (audioService != null && playlist != null);
                    if (stoppable) {
                        stoppable = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (stoppable) {
                            stoppable = playlist.isCurrentIndex(itemId);
                        }
                    }

                    if (stoppable) {
                        // Change the state
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Get an intent for stopping the player
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        // Trigger the stop action
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    // Rewinding needs the audio service and a playlist
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (isPlaying) {
                            isPlaying = playlist.isCurrentIndex(itemId);
                        }

                        if (isPlaying) {
                            // Change the state
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            // Move the player back to the start
                            audioService.seekTo(0);

                            // Reset the saved play position too
                            if (audioCacheService != null) {
                                // The saved position is reset too. playTrack resumes from any
                                // saved position of zero or more, so this makes the next play
                                // start at the top.
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            // Reset the value in the saved cache data
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }

                        // Freshen the screen
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(itemId);
                        if (deleteItem != null) {
                            // Now delete it
                            if (audioCacheService == null) {
                                final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Pass the activity title to the base class
        setActivityTitle(R.string.Podcast24811_activity_title);

        // Get the list associated with the list in the layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info was being fetched or shown before a restart
        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pending item also counts as fetching track info, which changes the cache
                // age used below.
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Set the audio info if needed
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Did we have a refresh button?
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Did a prior activity want to trigger autoplay?
        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means the launching intent asked for no autoplay.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // One time event
        autoPlayPending = false;

        // Is there a playlist that we should try to load?
        if (!Podcast24811_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, its broadcast supplies the
            // playlist instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24811_track_types, R.array.Podcast24811_track_files);
            if (playlistExpandable) {
                // This playlist is expandable, so we need a refresh icon
                needRefresh = true;

                // For the initial load, we should use a cache age of one day. Otherwise
                // we can use whatever is the current contents of the cache.
                final long maxCacheAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
                loadPlaylist(maxCacheAge);
            } else {
                // Just initialize the playlist if expansion is not possible
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                final String playlistId = "Podcast24811/podcast_playlist_407387_214224_24811";
                expander.path = playlistId;
                // A playlist that cannot be expanded is built synchronously from the same resource
                // arrays.
                final Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Podcast24811_track_files, R.array.Podcast24811_track_titles, R.array.Podcast24811_track_descriptions, R.array.Podcast24811_track_types);

                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;

                loadedExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811_Episode";

                // Build the playlist
                playlist = loadedExpander.build();

                // Update the UI
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; on restore the saved value
            // from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24811_track_types, R.array.Podcast24811_track_files);
                needRefresh = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion still running from before.
            if (Podcast24811_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Shows the volume setting for music when the play activity is showing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the ads ready
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display info
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 is created once and reused by showDialog; its contents are filled in
            // onPrepareDialog each time.
            case 2:
                // Create a dialog to show the track info
                // First get the track info view
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Configure the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing the flag stops the dialog from being shown
                                        // again after a restart.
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

            case 3:
                // Create a progress dialog while the track info is collected
                dialog = new ProgressDialog(this);

                // Configure the dialog
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a fetch in progress stops the task. removeDialog makes
                        // the next showDialog(3) build a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // Only show the refresh button for expandable playlists
        final boolean canRefresh = needRefresh;

        // Load the menu definition
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Adjust for share setting first
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (canRefresh) {
            // Save the refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            // With no refresh item, later animation requests are only remembered.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Disassociate from the audio service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Unhandled items set result false, so the superclass gets them.
        boolean result = true;
        Intent intent = null;

        switch (item.getItemId()) {
            default:
                result = false;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                // If we are playing the same playlist, show the current track here.
                if (playlist != null && audioService != null) {
                    // Is the player running the same playlist?
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // What track is current?
                    final int currentTrack = playlist.getCurrentIndex();

                    // An index of -1 means no current track, so the toast is shown instead.
                    if (isPlaying && currentTrack != -1) {
                        // Start the details activity
                        intent = new Intent(this, Podcast24811_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Set extra with position of episode
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        // What playlist to show?
                        Podcast24811_PlaylistManager.setCurrentPlaylist(playlist);
                        // Launch the intent
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                // Prepare the text to share
                String shareText = "";

                // The service's now-playing text is used unless it is empty or equals the no_track
                // string. The current item's URI is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Append the link
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get playlist item
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, feedId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Trigger share
                startActivity(intent);
                break;

            case R.id.refresh:
                // Save the list position before we disturb the list
                saveListPosition();

                // Trigger a reload of the current playlist
                expandPlaylist();

                // Analytics
                Analytics.logEvent("Podcast", "Refresh", "Podcast24811");
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Generate a stop intent for this playlist
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    // Trigger the stop action
                    startService(stopIntent);
                }
                break;

            // A null message means no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Allow the playlist to repeat
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.shuffle_mode_on:
            // Returning false passes shuffle items to the superclass.
            case R.id.shuffle_mode_off:
                // Shuffle mode is not handled here
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position in case we must re-create the activity
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;

                // Select the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String info = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        info = trackInfoTitle;
                    } else {
                        info = getString(R.string.track_has_no_title);
                    }
                    textView.setText(info);
                }

                // Fill in the artist text
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Fill in the album text
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the year text
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the shoutcast text
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the description text
                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Adjust the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before layout the scroll
                            // range is zero and the offset would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch the URI unless it matches the last stored HTML. Assets are read
            // from the APK. Everything else is loaded remotely.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Do the callback based on the item type
                if (item.type.isLiveStream()) {
                    // Can we skip the download? If we have the same HTML, then yes
                    if (isDifferentFromLastHtml(item.uri)) {
                        // Save the item for handling rotation
                        pendingItem = item;

                        // We need to download it
                        final Downloader downloader = new Downloader(new DownloaderCallback(this, item));
                        // The task is kept so dialog cancel and onDestroy can stop it.
                        pendingTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        // Show the track info without stream details
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Save the item for handling rotation
                    pendingItem = item;

                    final TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);

                    // If the item is an asset, read it from there, otherwise load it remotely
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            // Construct the path and get the file
                            String path = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                // Example: folder "audio" with URI "track.mp3" opens
                                // "audio/track.mp3"; an empty folder uses the URI as is.
                                path = folder + "/" + path;
                            }

                            // Use it to collect the title and author.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // Couldn't get the info
                            e.printStackTrace();
                            // On failure the pending state is cleared so a restart does not retry,
                            // and the error is shown from the handler.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // No pending track, just dismiss the waiting dialog
                if (handler != null) {
                    // With no pending item the waiting dialog is dismissed from the handler.
                    handler.post(new NoPendingTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // See if we should show the goto_current_track button
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // We can only go to the current track if we are playing that list
            boolean isPlaying = (playlist != null && audioService != null);
            // The menu item is shown only when the service holds this playlist and it has a
            // current track.
            if (isPlaying) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                isPlaying = (isPlaying && currentTrack != -1);
            }
            item.setVisible(isPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Handle the permission request result
        switch (requestCode) {
            // Request codes 1 to 3 are the track types passed to requestPermissions. A denied or
            // empty result does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // In all cases, clear the defaults
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if playlist is expandable before expanding
        if (playlistExpandable) {
            // EXPANDED means the manager left an expanded list, so expansion runs again. SAVED
            // reloads the file if it is at least one day old.
            AdLoader.reset();

            // Get the status of the playlist
            final PlaylistStatus status = Podcast24811_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked during a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match the ones read in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view so the track info reopens at the
                // same place.
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Whether we are waiting for the audio service binding
    private boolean serviceBinding;

    @Override
    public void onStart() {
        super.onStart();

        // Get the play mode preference
        playerType = PodcastPreferences.getPlayMode(this);

        // Ensure the service is running
        if (!serviceConnected && !serviceBinding) {
            // Bind to or start the service
            serviceBinding = true;
            // serviceBinding stops a second bind before the first connects; onServiceConnected
            // then sets serviceConnected.
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);

            // Set what type of player we want to use
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure the cache service is running
        if (!cacheBound && !cacheBinding) {
            // Set our binding flag
            cacheBinding = true;

            // Start the service and bind to it
            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service alive after onStop unbinds.
            startService(downloadIntent);
            bindService(downloadIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Select the cache for the playlist type
            audioCacheService.selectCache("audio_cache.dat");

            // Now try to load the new cache
            audioCacheService.loadAndMerge("Podcast24811_cache.dat");
        }

        // Construct the broadcast receivers
        if (audioCacheReceiver == null) {
            // Each receiver is registered only while null; onStop unregisters it and sets it back
            // to null.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Podcast24811_PlaylistManager.isSavingOrExpanding(this)) {
            // Save an updated playlist
            savePlaylist();
        }

        // Cancel the clean up task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceConnected) {
            // Only a connected service is unbound; both flags are reset so onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Tell the adapter to clear its snapshot
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops the snapshot before the cache service is unbound and set to null.
            adapter.setCache((CacheSnapshot) null);
        }

        // Ask the cache service to save the cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;

            // Cleared so later callbacks treat the cache as not bound.
            audioCacheService = null;
        }

        // Remove our broadcast receivers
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

        // Final cleanup
        titleView = null;
        // Views are looked up again after restart; the animation request is dropped.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Monitors responses from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone has been set
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Monitors responses from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should the service take the new playlist?
                boolean refreshedUI = false;
                boolean hadService = (audioService != null);
                boolean isPlaying = false;
                if (audioService != null) {
                    final Playlist oldPlaylist = audioService.getPlaylist();

                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        // Had no playlist, or had this one
                        isPlaying = true;
                    }
                }
                // Get the new settings for the repeat mode and shuffle mode
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // Get the playlist
                final Playlist newPlaylist = Podcast24811_PlaylistManager.getCurrentPlaylist();

                // If the values are still valid, use them
                if (newPlaylist != null) {
                    // Update the playlist, repeat mode, and shuffle mode
                    playlist = newPlaylist;
                    // Repeat is always reset to OFF on load, and shuffle is taken from
                    // getShuffleMode.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Get the audio service in sync with the new playlist
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshList();
                    refreshedUI = true;

                    // Save the loaded playlist
                    savePlaylist();
                }

                if (refreshedUI) {
                    if (hadService && isPlaying) {
                        // A service that had no playlist, or this one, is pointed at the new
                        // object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Missing values, expand file
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion has finished, reload playlist as though it were loaded
                boolean refreshedUI = false;
                boolean hadService = (audioService != null);
                boolean isPlaying = false;
                if (audioService != null) {
                    final Playlist oldPlaylist = audioService.getPlaylist();

                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        // Had no playlist, or had this one
                        isPlaying = true;
                    }
                }

                // Get the new settings for the repeat mode and shuffle mode
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // Get the playlist
                final Playlist newPlaylist = Podcast24811_PlaylistManager.getCurrentPlaylist();

                // If the values are still valid, use them
                if (newPlaylist != null) {
                    // Update the playlist, repeat mode, and shuffle mode
                    playlist = newPlaylist;
                    // Same as for a load, except no save here; the expand request itself asks the
                    // manager to save afterwards.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Get the audio service in sync with the new playlist
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshList();
                    refreshedUI = true;
                }

                if (refreshedUI) {
                    if (hadService && isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Turn off the refresh button animation
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing else to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error
                final String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws for
                    // anything else.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Take some action
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off the refresh button animation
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
     * Handles messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Freshen the screen
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Look up the downloaded track
                final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // Notify that deletion succeeded
                final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null) {
                    int track = playlist.indexOfUri(uri);
                    // The toast is shown only for URIs that belong to this playlist.
                    if (track != -1) {
                        Toast.makeText(Podcast24811.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // See which cache was loaded
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only this feed's cache file and the shared one trigger a resync.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24811_cache.dat")) {
                        // Bring the cache entries up to date
                        startCacheSyncTask();

                        // Freshen the screen
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for a cancelled download
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Handle a cache error
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24811.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            // Make sure this broadcast was for our playlist. Otherwise ignore it.
            boolean isPlaying = isPlayingThisPlaylist();

            // Every service broadcast, including errors, is dropped unless the service is on this
            // playlist.
            if (!isPlaying) {
                // Ignore messages from other playlists
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Extract the broadcast info
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // Freshen the screen
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Move the seek bar
                if (seekBar != null) {
                    // With no position extra the bar and time go to 0.
                    int playPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(playPos);

                    // Show the current time, formatted nicely
                    setCurrentTimeText(TimeFormatter.format(playPos));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for this event
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for this event
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Extract the error
                String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Brings the cache entries for the playlist in line with the files on disk and the player state.
     * Cache and playlist must already be loaded before we can work.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean anythingUpdated = false;
            final AudioCacheService audioCacheService = Podcast24811.this.audioCacheService;
            // Runs on a background thread and reads activity fields. It does nothing, and reports
            // no change, until both the playlist and the cache service exist.
            if (playlist != null && audioCacheService != null) {
                // Have we enabled the cache on external storage?
                final boolean cacheOnExternal = StorageUtils.isExternalStorageAvailable();

                // Have we enabled resuming queued downloads?
                final boolean resumeQueued = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Find the track that the service is on, if it is on this playlist
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist there is no active item to match;
                    // the sameList test further down also keeps those tracks from taking the
                    // player state.
                    final AudioItem activeItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

                    final int size = playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop stops the
                    // loop between tracks rather than mid-update.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Get the values that we need
                        final String uri = item.uri;
                        final boolean isSameTrack = item.isSameAs(activeItem);

                        if (audioCacheService.isCached(uri)) {
                            final CacheItem entry = audioCacheService.getItem(uri);
                            // A cached file marked as external loses that mark when external
                            // caching is turned off or the file is gone.
                            if (entry.available) {
                                // The file must still be there
                                if (!(cacheOnExternal && cachedFileExists(entry.fileName))) {
                                    audioCacheService.setAvailable(uri, false);
                                    anythingUpdated = true;
                                }
                            } else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cacheOnExternal && cachedFileExists(entry.fileName)) {
                                    audioCacheService.setAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                anythingUpdated = true;
                            }

                            // Resume the download if requested
                            final CacheItem.CacheStatus status = entry.status;
                            // Queued downloads restart only when the preference allows it, and
                            // only for HTTP tracks that are not live streams.
                            if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
                                // Only resume HTTP links
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    (!sameList || !isSameTrack)) {
                                // Nobody is playing this track, so reset it to stopped
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                anythingUpdated = true;
                            }
                        }

                        // Reflect the player state on the track that the service is on
                        if (sameList && isSameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                anythingUpdated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                anythingUpdated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file-location checks run; no play or
                    // pause states are changed.
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Get the values that we need
                        final String uri = item.uri;

                        if (audioCacheService.isCached(uri)) {
                            final CacheItem entry = audioCacheService.getItem(uri);
                            if (entry.available) {
                                // Nothing to do if the file is still there
                                if (cacheOnExternal && cachedFileExists(entry.fileName)) {
                                    // A file still present needs no change, so this skips the
                                    // update flag.
                                    continue;
                                }
                                audioCacheService.setAvailable(uri, false);
                            } else {
                                // Entries that are neither external nor downloaded need no file
                                // check.
                                if (entry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheOnExternal && cachedFileExists(entry.fileName)) {
                                    audioCacheService.setAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            anythingUpdated = true;
                        }
                    }
                }
            }

            return anythingUpdated;
        }

        @Override
        protected void onCancelled() {
            // Nothing to do here
        }

        @Override
        protected void onPostExecute(final Boolean anythingUpdated) {
            // The list is refreshed only for a run that finished uncancelled and changed
            // something, and only while the recycler view exists.
            if (!isCancelled() && anythingUpdated && recyclerView != null) {
                // Freshen the screen
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast24811 podcast;

        TrackInfoErrorRunnable(Podcast24811 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Passes a stream's status to showTrackInfo. On error, only codes -3 and -1 keep the address
     * in lastBadHtml, so the same stream is not fetched again.
     */
    static final class DownloaderCallback implements Downloader.DownloadListener2 {
        final Podcast24811 podcast;
        final AudioItem item;

        DownloaderCallback(Podcast24811 podcast, AudioItem item) {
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
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoLoadCallback implements TrackInfoTask.Listener {
        final Podcast24811 podcast;
        final AudioItem item;

        TrackInfoLoadCallback(Podcast24811 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            podcast.removeDialog(3);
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
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * With no pending item, only the waiting dialog is dismissed.
     */
    static final class NoPendingTrackRunnable implements Runnable {
        final Podcast24811 podcast;

        NoPendingTrackRunnable(Podcast24811 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
        }
    }
}
