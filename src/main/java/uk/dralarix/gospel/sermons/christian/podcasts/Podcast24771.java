/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService and AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers. onStop saves the playlist, cancels the background cache pass,
 * unbinds both services and unregisters the receivers, so all service-dependent fields are only
 * valid between those two calls. The playlist is either built at once from resource arrays or
 * loaded or expanded by Podcast24771_PlaylistManager, which hands the result back through a static
 * current-playlist slot plus a broadcast. Context-menu and option-menu actions become intents or
 * direct calls on whichever service is bound, and ringtone actions pass through write-settings and
 * storage-permission checks that keep their request in pendingPermissionRequest and
 * pendingItemIndex until the answer arrives.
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
 * Acts as the click, context-menu and cache listener for its own PlaylistAdapter; refreshList
 * passes this activity three times when it creates the adapter, so these callbacks arrive only
 * once an adapter exists.
 */
public class Podcast24771 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /** Should download options be shown */
    private static boolean showDownloadOptions = true;

    /** Decides whether ads are shown */
    private static AndromoActivity.AdGate settingsHelper = new AndromoActivity.AdGate();

    /** Status text shown in the track title view */
    private String statusText;

    /** The audio service, when bound */
    private AudioService audioService;

    /** Listens to the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Flag to remember if the cache service is bound */
    private boolean cacheBound;

    /** Flag to remember if binding to cache service is started */
    private boolean cacheBindStarted;

    /** The cache service, when bound */
    private AudioCacheService cacheService;

    /** Listens to the audio cache service */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /** Listens for notifications about setting a ringtone */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Listens for playlist creation and updates */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager used to register the receivers */
    private LocalBroadcastManager broadcastManager;

    /** The cache status user interface updater task */
    private CacheStatusTask cacheStatusTask;

    /** Content view of the track information dialog */
    private View trackInfoView;

    /** Track information dialog box: Description scroll position */
    int trackInfoScrollY;

    /** Track information dialog box: Title */
    String trackTitle;

    /** Track information dialog box: Album */
    String trackAlbum;

    /** Track information dialog box: Artist */
    String trackArtist;

    /** Track information dialog box: Year */
    String trackYear;

    /** Track information dialog box: Shoutcast data */
    String trackShoutcast;

    /** Track information dialog box: Description */
    String trackDescription;

    /** The current track to fetch information about */
    AudioItem pendingItem;

    /** The task that is fetching track information */
    TrackInfoTask pendingTask;

    /** Last HTML content compared in isNewHtml */
    volatile String lastHtml;

    /** If this playlist is one that can be refreshed from an online feed */
    private boolean playlistExpandable;

    /** Set to auto-play the first track once the service connects and playlist is available */
    private boolean autoPlayOnConnect;

    /** Set while the activity retains its state across a configuration change */
    private boolean retainingConfig;

    /**
     * Every method that touches rows casts this view's adapter to PlaylistAdapter, so refreshList
     * must keep installing that adapter type.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreScroll and saveScrollState, which use it to read the first fully visible
     * row and to scroll back to a saved row.
     */
    protected LinearLayoutManager layoutManager;

    /** Menu item for refresh actions */
    private MenuItem refreshMenuItem;

    /** Set if the refresh spinner can be started */
    private boolean startProgressWhenReady;

    /** Set if the refresh menu item is needed */
    private boolean needRefreshAction;

    /** Is the track information dialog box displayed */
    boolean showingTrackInfo;

    /** The playlist to show */
    private Playlist playlist;

    /** Cache state handed to the list adapter */
    private CacheSnapshot cacheSnapshot;

    /**
     * progressUpdater and the POSITION_CHANGED broadcast update this bar only when it is non-null,
     * and onStop sets it back to null.
     */
    private SeekBar seekBar;

    /** Displays elapsed playback time */
    private TextView currentTimeView;

    /** Displays the name of the current track */
    private TextView trackTitleView;

    /** Last state passed to onStateChanged */
    private int currentState;

    /** Resource ID of alternate station name */
    int fallbackNameId = -1;

    /** ID of the pending permission request */
    private int pendingPermissionRequest = -1;

    /** Index of the track for which a runtime permission request is pending */
    private int pendingItemIndex = -1;

    /** Type of audio player preferred by the user */
    private PlayMode preferredPlayer = PlayMode.STREAM;

    /** Displays message toast for repeat settings */
    private Toast toast = null;

    private int defaultX = -536870913;

    private int defaultY = -536870913;

    /** Flag to remember if the audio service is bound */
    private boolean audioBound = false;

    /** Flag to remember if binding to audio service is started */
    private boolean audioBindStarted = false;

    /** Set if an option to set a specific sound as a ringtone should be displayed */
    private boolean canSetRingtone = false;

    /** Set if an option to set a specific sound as a notification audio should be displayed */
    private boolean canSetNotification = false;

    /** Set if an option to set a specific sound as an alarm sound should be displayed */
    private boolean canSetAlarm = false;

    /** Does the UI provide the ability to share a podcast episode */
    private boolean showShareItem = true;

    /** Show the share item as an action */
    private boolean showShareAction = true;

    /** Blink the current time text */
    private boolean blinkOn = false;

    /** Handler for posting work to the UI thread */
    private final Handler handler = new Handler();

    /** Display rotation when the activity was created */
    private int displayRotation = -1;

    /** Set to track number to start when audio service connects */
    private int pendingAutoPlayTrack = -1;

    /** A connection to the audio service */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds, whether the bind came from onStart or
        // from playTrack.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service object in serviceRef; the cast assumes AudioService's
            // binder, which holds because audioConnection is only bound to AudioService intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Without a playlist, none of the hand-over, cache pass or auto-play below runs; the
            // menu is still rebuilt at the end.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, the activity only adopts it when
                // it is the same playlist; a different non-empty list in the service is left
                // untouched, so another podcast's playback is not replaced just by opening this
                // screen.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's own instance makes the list show the service's
                    // current index and playback state instead of a separate copy.
                    if (playlist.matches(audioServicePlaylist)) {
                        // Use the playlist the service already holds
                        playlist = audioServicePlaylist;
                        // The same player type value 2 is used in every intent and assignment in
                        // this activity, so the service treats every request from this screen as
                        // coming from one kind of player.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter can be null here if the playlist is still being loaded by
                        // the manager; refreshList installs it later with the adopted playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist is simply replaced with this activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Starts a background pass that reconciles the cache entries with the service's
                // playing track now that both are known.
                cacheStatusTask = Podcast24771.this.new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayOnConnect;
                // for example AutoPlayTrack 3 calls playTrack(3), and both flags are cleared so
                // refreshList does not start playback a second time.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so goto_current_track becomes visible now that
            // audioService is set.
            Podcast24771.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    /** A connection to the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the cache service from the binder's serviceRef, as the audio connection
            // does.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and the per-podcast file is merged into it
            // afterwards; onStart repeats the same pair when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24771_cache.dat");

            // Marks the service active again only when it is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Giving the adapter the cache service lets each row show its download or progress
            // state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Runs a cache reconciliation pass now that the cache service is available; the task
            // needs a non-null cacheService to do anything.
            cacheStatusTask = Podcast24771.this.new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the cache state and detaches the adapter from the lost service so rows stop
            // querying it.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /** Blink the time text */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the time text: with blinkOn false the text is hidden and blinkOn becomes
        // true, so the next run shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** Runnable for updating playback progress */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service's playback position on the seek bar and the elapsed-time text, then
        // reschedules itself.
        @Override
        public final void run() {
            // Without a bound service or a seek bar there is nothing to update, and the chain of
            // posts ends here.
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 means the service has no position to report.
            int seekPosition = audioService.getPosition();

            // A real position is formatted by TimeFormatter; for -1 the bar gets -1, which a
            // ProgressBar clamps to its minimum, and the text is fixed at 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                // The time view is looked up lazily because it can be missing from the layout;
                // both branches retry the lookup on every run.
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            // Reschedules itself one second later only while the service is playing, so the loop
            // stops on its own when playback pauses or stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Collapses the refresh item's action view, which is how the spinner is shown, and clears the
     * deferred-start flag so onCreateOptionsMenu does not expand it again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Podcast24771_playlist.json.
     */
    private void savePlaylist() {
        Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.action.SAVE",
                null, this, Podcast24771_PlaylistManager.class);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24771_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static slot before the service is started.
        Podcast24771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Builds a pending intent to start playback using the audio service.
     *
     * @param context of the activity
     * @param playlist to play
     * @param trackIndex of the track to play
     * @param title of the audio track (if known)
     * @param requestCode associated with the intent
     * @return pending intent to start playback
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Wraps playIntent in a service PendingIntent; callers pass a fresh request code because
        // PendingIntent reuses an existing one whose intent differs only in extras, which would
        // send the wrong track.
        return PendingIntent.getService(context, requestCode, playIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds an intent to start playback using the audio service.
     *
     * @param context of the activity
     * @param playlist to play
     * @param trackIndex of the track to play
     * @param title of the audio track (if known)
     * @return intent to play a specific track in the requested playlist
     */
    private static Intent playIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Builds the PLAY command for AudioService with the track index, player type 2, optional
        // playlist id and title, the manager's action prefix, and a pending intent that reloads
        // this playlist file.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        // A null playlist simply omits the id extra; the service then only has the index and the
        // load intent.
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24771_PlaylistManager.getActionPrefix());

        // An empty title is treated like a missing one and not sent.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // The embedded load intent lets the service reload Podcast24771_playlist.json itself when
        // it starts from a notification or download without this activity; each call takes a new
        // RequestCodes value for it.
        Intent loadIntent = Podcast24771_PlaylistManager.createLoadIntent(context, "Podcast24771_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Creates a description string for an audio item.
     *
     * @param item to describe
     * @return audio item description
     */
    private String describeItem(AudioItem item) {
        // Builds share text of the form "title (album, artist, date) uri" and wraps it in the
        // listening_to string; for example a title with only a date gives "Title (formatted date)
        // uri".
        String listeningTo = "";
        if (item != null) {
            String title = item.title;

            // Without a title, only the URI is used; with neither, the empty string is passed into
            // listening_to.
            if (title != null && title.length() > 0) {
                boolean hasAlbum  = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear   = item.date != null && item.date.length() > 0;

                // Parentheses are added only when at least one of album, artist or date is
                // present, and the separator ", " goes before each part after the first.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += item.album;

                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted with the
                            // device locale as an abbreviated date.
                            Date albumDate = DateParser.parse(item.date);

                            title += ", " + DateUtils.formatDateTime(this, albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            Date albumDate = DateParser.parse(item.date);

                            title += ", " + DateUtils.formatDateTime(this, albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date albumDate = DateParser.parse(item.date);

                        title += DateUtils.formatDateTime(this, albumDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    listeningTo = title + " ";
                }
                // The URI always follows the title and its details, separated by one space.
                listeningTo += item.uri;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // Every path, including a null item, ends in the listening_to format string, so the result
        // carries that string's fixed text around the description.
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only if it is no
     * older than maxAgeMillis; onCreate passes 0 when track info is being shown and one day
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.action.LOAD",
                null, this, Podcast24771_PlaylistManager.class);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24771_playlist.json");
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msg);
    }

    /**
     * Pop up a confirmation dialog to continue.
     *
     * @param message description of the action that will be taken
     * @param completion the listener to notify when a button is pressed
     * @param cancelation the listener to notify upon cancelation
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener completion,
                                   DialogInterface.OnCancelListener cancelation) {
        // Both buttons report to the same completion listener, which tells them apart by the which
        // argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside tap goes to the cancel
        // listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, completion).
            setNegativeButton(android.R.string.cancel, completion).
            setOnCancelListener(cancelation).
            create();
        dialog.show();
    }

    /** Shows the track information dialog for an item on the UI thread */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the pending task first makes the progress dialog's cancel listener a no-op once
        // results have arrived.
        pendingTask = null;
        pendingItem = null;

        // The fetch task may deliver results off the main thread, so the dialog work is posted to
        // the handler created with the activity on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (id 3) before the information dialog (id 2) is
                    // shown.
                    removeDialog(3);

                    String shoutcast = "";

                    // Stream metadata adds the current song title after a blank line and builds
                    // the listener statistics block; otherwise only the item title is used and the
                    // stream section stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections for every item shown through this path.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new item starts scrolled to the top; onSaveInstanceState overwrites this
                    // value with the live scroll position when the dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) creates the dialog once via onCreateDialog and fills it each
                    // time in onPrepareDialog from the track fields set above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the repeating mode.
     *
     * @param mode to use for repeating the current playlist
     * @param message displayed to the user on success
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the repeat mode to both the service and the local playlist, because the service
        // may hold a different playlist instance than this activity.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stores the mode's enum name under REPEAT_MODE in a named shared-preferences file; commit
        // writes synchronously before returning.
        SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is kept and its text replaced, so repeated taps on the repeat
                // indicator update one message instead of queueing several.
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
     * Check if HTML is changed since last time
     *
     * @param html - HTML to check
     * @return true if different from last HTML
     */
    private boolean isNewHtml(String html) {
        // Compares against lastHtml, which onCreate restores from saved state; a null argument
        // always gives false.
        if (html != null && !html.equals(lastHtml)) return true;

        return false;
    }

    /** Checks whether the cached file is present */
    private boolean isCachedFilePresent(String fileName) {
        // The field is read once into a local so the check uses one service instance; it needs a
        // bound service, a non-empty file name and an existing file at the service's path.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Records the request and index first, because the rationale dialog and
     * onRequestPermissionsResult read them from the fields later.
     */
    private void checkWritePermission(int permissionRequest, int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = itemIndex;

        // A result other than 0 (PERMISSION_GRANTED) means external storage cannot be written yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, a confirmation dialog is shown first and the
            // actual request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking
                DialogInterface.OnClickListener completion = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can map 1, 2 and 3 back to
                                // ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(Podcast24771.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Dismiss dialog and clean up state
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }

                    }};
                DialogInterface.OnCancelListener cancelation = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clean up state on cancel
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), completion, cancelation);
                return;
            }
            // Without a rationale, the system prompt is shown directly; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionRequest);
            return;
        }
        // With permission already held, the same code mapping is applied at once: 1 ringtone, 2
        // notification, 3 alarm; any other code does nothing.
        switch (permissionRequest) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared only on this granted path; the request paths return early
        // and leave it for the callback.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, then shows it in the
     * track title view, looking that view up lazily.
     */
    private void showStatus(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /** Hands a loaded playlist to the audio service, keeping the current track if the service plays the same list */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the audio service while trying to keep the service's
        // current track; with no service playlist, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches the activity's list, no index search is
                // needed and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is a different playlist altogether is left alone,
                    // and the method returns without replacing it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if the new list has the same item there; otherwise
                    // searches the new list by item and then by URI. For example, a feed refresh
                    // that adds one episode at the top moves the playing item from index 2 to 3,
                    // and indexOf finds 3.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the same play or
                // pause state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package; the screen's result arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettings(int permissionRequest, int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener completion = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the permission
                        // toggle for this package only.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Dismiss dialog and clean up state
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }

            }};
        DialogInterface.OnCancelListener cancelation = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clean up state on cancel
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), completion, cancelation);
    }

    /**
     * Checks mounted storage, a playlist, a valid index, a non-live item and, for ringtones, a
     * phone radio, showing a toast for each failure before asking SetRingtoneService to do the
     * work.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the
                // could-not-get-selected-item toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones are refused on devices without a phone radio, while notification and
                // alarm sounds are still allowed there.
                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist's folder and the RingtoneManager
                // type; its result arrives as a broadcast to SetRingtoneReceiver.
                Intent msg = new Intent(this, SetRingtoneService.class);
                msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                startService(msg);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends it a PLAY
     * intent for that index; if the adapter, the item or the service is missing, only the index
     * change happens.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item is taken from the adapter rather than the playlist, so an adapter must
            // already be installed by refreshList.
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

            // Saved listening progress from the cache service is sent as SEEK_TO when it is 0 or
            // more, so a partly played episode resumes where it stopped.
            if (cacheService != null) {
                int rewind = cacheService.getProgress(audioItem.uri);
                if (rewind >= 0) {
                    play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", rewind);
                }
            }
            startService(play);

            // The title view is looked up again on next use in showStatus.
            trackTitleView = null; // Re-initialize title view
            // If the service is not bound yet, the same PLAY intent is used for binding, which
            // also sets audioBindStarted so onStart does not bind twice.
            if (!audioBound) {
                audioBindStarted = true;
                bindService(play, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every caller shown passes one of the three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Used by PlaylistManagerReceiver, so every playlist delivered by the manager gets repeat mode
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /** Asks the playlist manager to expand the playlist from its feeds */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and their
        // feeds, then save it to Podcast24771_playlist.json.
        Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24771_PlaylistManager.class);
        // The template playlist carries the path, source, modes and episode class, and reaches the
        // manager through its static slot because the intent carries only resource ids and flags.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24771/podcast_playlist_407387_214224_24771";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771_Episode";
        Podcast24771_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource ids name parallel arrays of files, titles, descriptions and track
        // types; the manager reads entries at the same index from each.
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24771_track_files);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24771_track_titles);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24771_track_descriptions);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24771_track_types);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24771_playlist.json");
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // The spinner stays until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        showRefreshSpinner();
    }

    /**
     * Installs or updates the adapter for the current playlist, restores the saved scroll row and
     * performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Bind adapter to list
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its three listeners, the
            // current playlist and cache service, and the row layout for this podcast.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24771));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache is only passed when bound, so an already attached cache is not
                // replaced with null here.
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            // The condition reads as stopped, or paused on another playlist; for example, when the
            // service is paused on this same playlist, nothing starts and the paused position is
            // kept.
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && (!isCurrentTrack)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The explicit track request is consumed whether or not playback started, so it is
                // attempted once.
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayOnConnect) {
                    return;
                }
                boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && (!isCurrentTrack)) {
                    playTrack(0);
                }
            }
            // autoPlayOnConnect is cleared once both a playlist and a service were present.
            autoPlayOnConnect = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // mode starts as SEQUENTIAL, which is the value returned.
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

    /*
     * Reset the scroll position
     * */
    private void restoreScroll() {
        // getPreferences reads this activity's own preference file; listIndex defaults to 0, the
        // top of the list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int selectedIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * track, to this activity's preference file.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example an empty list), and it is stored as
            // row 0.
            if (topIndex == -1) {
                topIndex  = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so only API 23
     * and later ask Settings.System.canWrite.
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

    /** Returns true unless the device has no phone radio */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager is treated as a phone device; only PHONE_TYPE_NONE counts as
        // having no phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Callback for when an item in the list is tapped */
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices are ignored; others open the episode screen for that index.
        if (itemIndex < 0 ) {
            return;
        }
        Intent intent = new Intent(this, Podcast24771_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        // The episode screen gets only an index in its intent, so the playlist itself goes through
        // the manager's static slot.
        Podcast24771_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is launched through IntentLauncher after AdLoader's interstitial
        // step.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int state, int extra) {
        // -1 is ignored, so currentState keeps the last real state.
        if (state != -1) {
            this.currentState = state;
        }
    }

    /** Callback for when a context menu is about to be displayed */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each menu item's group id names the action and its item id is the track index;
        // onContextItemSelected decodes both. Nothing is shown for a missing playlist or an
        // invalid index.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only the share item can be added.
        if (cacheService != null) {
            boolean itemIsCurrentTrack = false;

            // This branch covers remote episodes with no local copy; the else branch covers local
            // files and downloaded episodes.
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                if (showDownloadOptions) {
                    boolean canDownload = false;
                    String episodeUri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(episodeUri);

                        // Download is offered only when the episode is not queued, downloading,
                        // downloaded or playing; a STREAMING episode can still be downloaded, but
                        // download-and-play is hidden for it.
                        canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean isDownloading = false;
                String episodeUri = item.uri;
                if (cacheService != null) {
                    isDownloading = cacheService.getStatus(episodeUri) == CacheItem.CacheStatus.DOWNLOADING;
                }
                // Cancel is offered only while a download is actually running.
                if (isDownloading) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String itemUri = item.uri;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(itemUri);

                    // Streaming is offered under the same rules as download, except that a QUEUED
                    // episode can be streamed and a STREAMING one cannot.
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                }
                if (canStream) {
                    menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                }

                // An item is the current track only when the service holds this playlist and the
                // item is at the playlist's current index.
                itemIsCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex);

                if (itemIsCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop and rewind need the current track to be playing or paused, with rewind
                // needing a position above 0; for any other item, rewind is offered when the cache
                // records saved progress above 0.
                if (itemIsCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                itemIsCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex);
                // For local or downloaded items the menu relies on the playlist's recorded
                // playback state instead of asking the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered unless this item is the current track and already Playing.
                if (!itemIsCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                }

                if (itemIsCurrentTrack) {
                    // Pause is also offered while the current track is Preparing, and stop is
                    // offered in any state except Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only when the cache service has a local file for this URI.
                if (item != null && cacheService.hasLocalFile(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                }
            }

        }

        // Share is added last, and does not need a bound cache service.
        if (showShareItem) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24771_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared AdGate with the argument "none".
        return settingsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then a banner is placed in contentAdLayout; onCreate
        // loads the same banner as well.
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();

            // When write-settings access was granted and a request is still recorded, the chain
            // continues with the storage permission step in checkWritePermission.
            if (canWriteSettings) {
                // Retry the pending item, if one is recorded
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    checkWritePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // Clean up state on cancel
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play sends the playlist's current index, or 0 without a playlist, with player type 2,
        // after handing the playlist to the service.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(msg);

                Analytics.logEvent("Podcast", "Play", "Podcast24771");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(msg);
            }
        } else if (viewId== R.id.stop) {
            if (audioService != null) {
                Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(msg);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn to show it.
            if (isPlaylistPlaying()) {
                Intent msg = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(msg);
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
            if (isPlaylistPlaying()) {
                Intent msg = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(msg);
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
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode, and
            // each step shows its message.
            int stringId = 0;
            String message = null;
            // A missing playlist starts the cycle from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    stringId = R.string.repeating_current_song;
                    message = getString(stringId);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    stringId = R.string.repeating_all_songs;
                    message = getString(stringId);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    stringId = R.string.repeat_is_off;
                    message = getString(stringId);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks items not
        // created there and goes to the base class.
        int episodeIndex = item.getItemId();

        if (episodeIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch(groupId) {
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the information fetch.
            case 6: {
                // Track information
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(episodeIndex);
                    if (episode != null) {
                        pendingItem = episode;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // The ringtone, notification and alarm groups run only when their flag is set;
                // with write-settings access missing, that is requested first, then external
                // storage permission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkWritePermission(1, episodeIndex);
                    } else {
                        requestWriteSettings(1, episodeIndex);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkWritePermission(2, episodeIndex);
                    } else {
                        requestWriteSettings(2, episodeIndex);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkWritePermission(3, episodeIndex);
                    } else {
                        requestWriteSettings(3, episodeIndex);
                    }
                }
                break;
            }
            case 4: {
                if (showShareItem) {
                    int messageId = 0;
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(episodeIndex);
                        if (episode != null) {
                            // Share text comes from describeItem; a zero-length result falls back
                            // to listening_to with the app name.
                            String listeningTo = describeItem(episode);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }

                    // Errors appear as a toast and success starts a plain-text ACTION_SEND chooser
                    // target; at most one of the two happens.
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist == null) {
                    break;
                }
                AudioItem episode = playlist.getItem(episodeIndex);

                // Items that are null, not remote or live streams cannot be downloaded, so the
                // choice is ignored.
                if (episode == null || !episode.isRemote() || episode.type.isLiveStream()) {
                    break;
                }
                // A fresh request code keeps this play intent separate from any other pending play
                // intent, so the download finish plays the right episode.
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast24771.pendingPlayIntent(this, playlist, episodeIndex, episode.title, requestCode);
                if (playIntent != null) {
                    // With the cache service bound, the download starts directly; otherwise the
                    // same request goes as a DOWNLOAD intent with FROM_URI, AUTOPLAY and
                    // AUTOPLAY_INTENT extras, which also starts the service.
                    if (cacheService != null) {
                        cacheService.startDownloadWithAutoplay(episode.uri, false, true, playIntent);
                    } else {
                        Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", episode.uri);
                        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                        startService(msg);
                    }
                    Analytics.logEvent("Podcast", "Play", "Podcast24771");
                } else {
                    int msgId = R.string.error_unable_to_start_audio_service;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 12: {
                // Download
                if (playlist == null) {
                    break;
                }
                AudioItem episode = playlist.getItem(episodeIndex);

                if (episode == null || !episode.isRemote() || episode.type.isLiveStream()) {
                    break;
                }
                // The plain download follows the same direct-call or intent path, with AUTOPLAY
                // false and no play intent.
                if (cacheService != null) {
                    cacheService.startDownload(episode.uri, false);
                } else {
                    Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", episode.uri);
                    msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(msg);
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem episode = playlist.getItem(episodeIndex);
                    if (episode != null) {
                        cacheService.cancelDownload(episode.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Stream or play
                playTrack(episodeIndex);

                Analytics.logEvent("Podcast", "Play", "Podcast24771");
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());

                    if (isCurrentlyPlaying && playlist.isCurrentIndex(episodeIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(msg);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());

                    if (isCurrentlyPlaying && playlist.isCurrentIndex(episodeIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(msg);
                    }
                }
                break;
            }
            case 18: {
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean needRedraw = false;

                    // Rewinding the current track seeks the service to 0 and clears the saved
                    // progress; for any other track only the saved progress is cleared, which
                    // needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(episodeIndex), 0);
                        }
                        needRedraw = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(episodeIndex), 0);
                        needRedraw = true;
                    }
                    // Rows are redrawn only when something was reset, so the progress marks
                    // disappear.
                    if (needRedraw) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(episodeIndex);
                    if (episode != null) {
                        // Deleting goes directly through the bound service or as a DELETE intent;
                        // the DELETED broadcast then shows a toast for episodes of this playlist.
                        if (cacheService != null) {
                            cacheService.deleteItem(episode.uri);
                        } else {
                            Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", episode.uri);
                            startService(msg);
                        }
                    }
                }
                break;
            }
            default: {
                // Group ids not handled above go to the base class, which decides the return
                // value.
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the selection as consumed, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four receivers are registered with this local broadcast manager in onStart and
        // removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24771_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's size, which lets it skip relayout when the adapter
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wantTrackInfo;
        // After recreation the track information dialog state, the refresh flags and the status
        // text are restored from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            wantTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wantTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, so the playlist is reloaded as
            // if track info were wanted.
            if (pendingItem != null) {
                wantTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wantTrackInfo = false;
        }

        Intent msg = getIntent();
        if (msg != null) {
            // AutoPlayTrack defaults to -1, meaning no track; onServiceConnected or refreshList
            // plays it once both the service and the playlist are present.
            pendingAutoPlayTrack = msg.getIntExtra("AutoPlayTrack", -1);
            msg.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist once onStart registers the receiver, so no new request is made.
        if (!Podcast24771_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24771_track_types, R.array.Podcast24771_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load while track info is wanted; otherwise a saved
                // file up to DAY_IN_MILLIS (86,400,000 ms) old is accepted.
                long cacheMilliseconds = showingTrackInfo || wantTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(cacheMilliseconds);
            } else {
                // A fixed playlist is built directly from the four resource arrays with the same
                // settings expandPlaylist uses, and shown at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24771/podcast_playlist_407387_214224_24771";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast24771_track_files,
                        R.array.Podcast24771_track_titles,
                        R.array.Podcast24771_track_descriptions,
                        R.array.Podcast24771_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771_Episode";
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24771_track_types, R.array.Podcast24771_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, deferred until the menu exists.
            if (Podcast24771_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;

        switch (which) {
            case 2: {
                // Track information
                LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btn) {
                        showingTrackInfo = false;
                    }});
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }});
                dialog = builder.create();

                break;
            }
            case 3: {
                // Progress while track information is fetched
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one; with no task running, it does
                // nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }});
                break;
            }
            default: {
                dialog = super.onCreateDialog(which);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; otherwise it is removed from
        // the menu.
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

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // through showRefreshSpinner starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class adds its own items through createOptionsMenu and decides whether the menu
        // is shown.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the fetch thread; the references are dropped so a late result
        // finds no pending task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent msg;
        int itemId = item.getItemId();
        boolean consumed = true;

        // Handle item selection
        switch (itemId) {
            case R.id.preferences:
                msg = new Intent(this, PodcastPreferences.class);
                startActivity(msg);
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so restoreScroll in refreshList can
                // return to it when the new list arrives.
                saveScrollState();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24771");
                break;

            case R.id.share:
                String listeningTo = "";
                // While the service is active, the share text uses its now-playing text unless
                // that equals the no_track string, followed by the playing item's URI.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app name, so the shared text
                // is never blank.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;

            // Shuffle choices are not handled here and go to the base class.
            case R.id.shuffle_mode_on: {
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                consumed = false;
                break;
            }

            // The repeat menu items set the mode without a toast and need a playlist; without one
            // they go to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());
                    int playingTrackIndex = playlist.getCurrentIndex();

                    // The current-track item opens the episode screen only when this playlist is
                    // in the service and has a current index; every other case shows the
                    // no-current-track toast.
                    if (isCurrentlyPlaying && playingTrackIndex != -1) {
                        msg = new Intent(this, Podcast24771_Episode.class);
                        msg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        msg.putExtra("TRACK_INDEX", playingTrackIndex);
                        Podcast24771_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(msg);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                break;

            default:
                consumed = false;
                break;
        }
        // Only unconsumed items are passed to the base class.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here stores the list row and playback state each time the screen goes into the
        // background.
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        // The information dialog is refilled from the track fields; only runs while
        // showingTrackInfo is set and the view exists.
        if (which == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String realTitle = trackTitle;

                    // An empty or missing title is replaced by the track_has_no_title string.
                    if (realTitle == null || realTitle.length() <= 0) {
                        realTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(realTitle);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section hides its heading, separator line and text with GONE when its value
                // is null or empty, and shows all three otherwise; for example trackArtist ""
                // hides the whole artist block.
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);

                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);

                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);

                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);

                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (which == 3) {
            // Starting the progress dialog (id 3) starts the fetch for pendingItem; each task
            // reports through a listener that calls showTrackInfo.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are queried with Downloader when isNewHtml reports a changed URI;
                // otherwise the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Bundled assets are read through a file descriptor from the asset manager,
                    // with the playlist folder as prefix; for example folder "sermons" and URI
                    // "a.mp3" open "sermons/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are treated as remote and fetched by RemoteInfoTask from
                        // their URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed by a post after it has been prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same rule as the goto_current_track action: visible only when this playlist is in the
        // service and has a current index.
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean ready;
            if (playlist == null || audioService == null) {
                ready = false;
            } else {
                boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();

                ready = isCurrentlyPlaying && playingTrackIndex != -1;
            }
            gotoTrack.setVisible(ready);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkWritePermission; grantResults[0] of 0 is PERMISSION_GRANTED,
        // and an empty array, which an interrupted request gives, counts as denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only feed-based playlists are reloaded when the user returns to this screen.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24771_PlaylistManager.readStatus(this);

            // EXPANDED status leads to a fresh expansion, and SAVED to a load accepting a file up
            // to one day old; any other status does nothing.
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
        // Set when the activity is recreated for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; onCreate uses its presence to
        // reopen the fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so rotation keeps the
        // description's position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is read again on every start, so changes made in
        // PodcastPreferences take effect.
        preferredPlayer = PodcastPreferences.getPlayMode(this);
        // audioBindStarted prevents a second bindService while the first is still waiting for
        // onServiceConnected.
        if (!audioBound && !audioBindStarted) {
            audioBindStarted = true;
            Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(msg, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            cacheBindStarted = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running, and downloads
            // continue, after onStop unbinds.
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24771_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start and stop pair registers it once.
        if (audioCacheReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.ERROR");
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

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Podcast24771_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background pass is cancelled before the services go away, because it reads
        // cacheService and audioService from the activity.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindStarted = false;
        }
        // Detaching the cache before unbinding stops rows from querying a service that is about to
        // go away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The save request is made before cacheService is set to null, so the service instance can
        // be passed along.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            cacheService = null;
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
        // View references are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager: LOADED and EXPANDED install the new playlist, NOT_LOADED
         * starts an expansion, and ERROR may stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentlyPlaying = true;
                // isCurrentlyPlaying ends up true only when the service exists and either holds no
                // playlist or holds this one; in that case the service is given the new list again
                // below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isCurrentlyPlaying = false;
                }

                // Every loaded playlist gets repeat mode OFF and the shuffle mode from
                // getShuffleMode before it is shown.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24771_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list refreshes, so the rows show the
                    // carried-over current index.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // The loaded playlist is written back to Podcast24771_playlist.json with its
                    // new modes.
                    savePlaylist();
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved playlist is rebuilt from the feeds.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isCurrentlyPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24771_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                stopRefreshSpinner();

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it does
                // not know; only ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change in the cache redraws every row, because rows show each episode's
            // download state.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted-file toast appears only when the URI belongs to this playlist.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast24771.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only a LOADED broadcast for the shared cache or this podcast's cache file starts
                // a new reconciliation pass and redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24771_cache.dat"))) {
                    cacheStatusTask = Podcast24771.this.new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a toast only when a message is present.
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24771.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check uses isPlaylistPlaying, so broadcasts about another podcast's playback
            // never update this screen.
            if (!isPlaylistPlaying()) {
                // Broadcasts are ignored when a different playlist is active
                return;
            }

            // A state change redraws the rows, so play and pause marks follow the service.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0, and
                    // updates the bar and time text like progressUpdater.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text through showStatus, so they also
                // survive recreation.
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatus(error);
                }
            }
        }
    }

    /** Brings the cache status of the playlist items up to date in the background */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Runs on a worker thread and reads the activity fields directly, except the cache
            // service, which is held locally for the whole pass. Each loop also
            // checks isCancelled so onStop can end it early.
            final AudioCacheService cacheService = Podcast24771.this.cacheService;
            // With a bound audio service, the pass reconciles file availability and also records
            // the active track's playing state; without one, it only reconciles availability.
            Playlist currentPlaylist = playlist;
            boolean changed = false;

            if (currentPlaylist != null && cacheService != null) {
                // Storage availability and download permission are read once per pass and used for
                // every item.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() is used as the
                    // active item to compare against.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int trackNumber = 0; trackNumber < itemCount && !isCancelled(); trackNumber++) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveTrack = item.isSameAs(currentItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // Did the file go missing?
                                if (cacheItem.available) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are restarted when downloading is allowed and
                                // the item is a remote, non-live episode.
                                if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Resume queued downloads
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isActiveTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active track's status follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves it unchanged.
                            if (isCurrentPlaylist && isActiveTrack) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    cacheStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(uri, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled; items that are
                    // already consistent skip to the next one, and each item that was changed sets
                    // changed.
                    int itemCount = playlist.size();
                    for (int trackNumber = 0; trackNumber < itemCount && !isCancelled(); trackNumber++) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the task result read by onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;

            // Rows are redrawn only when the pass changed something and was not cancelled, since a
            // cancelled pass may end after onStop.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
