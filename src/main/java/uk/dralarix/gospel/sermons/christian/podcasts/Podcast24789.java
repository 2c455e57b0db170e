/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloading and sharing
 * from that list. The activity binds to AudioService for playback and to AudioCacheService for
 * downloaded copies. It gets its playlist from Podcast24789_PlaylistManager by sending intents,
 * and the manager's static current playlist carries the data both ways. Local broadcast receivers,
 * registered in onStart and removed in onStop, pass state changes back to this screen, which keeps
 * the list, the seek views and the options menu up to date. Per-row context menus encode an action
 * in the group id and a playlist position in the item id; onContextItemSelected decodes them, and
 * the ringtone actions go through a chain of permission prompts first.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

public class Podcast24789 extends AndromoActivity implements
			View.OnClickListener,
			EpisodeListeners.ItemClickListener, 
			EpisodeListeners.ContextMenuListener,
            PlaylistAdapter.AdapterClickListener,
            PlaylistAdapter.AdapterCacheListener {

    /**
     * Last text put in the track_title view. It is saved as "StatusText" and shown again by
     * onCreate, so an error message outlives a configuration change.
     */
    private String statusText = null;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * path checks it for null first, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService = null;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop, so a non-null value means it is registered right now.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * Together with cacheServiceStarted, keeps onStart from starting and binding the cache service
     * a second time while an earlier bind is still pending.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheServiceStarted = false;
    /**
     * Non-null only between onServiceConnected and onStop. Callers that need it either send an
     * intent to the service instead or skip the step.
     */
    private AudioCacheService audioCacheService = null;
    private AudioCacheServiceReceiver audioCacheReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * All four receivers are registered on this LocalBroadcastManager, so only broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * The most recently started sync task. Each service connection or cache load replaces it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
     * it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable = false;
    /**
     * When true, the first track is played once both the service and the playlist are available.
     * It is cleared again after one use so the track is not replayed.
     */
    private boolean autoPlayPending = false;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu does not exist yet or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before refreshMenuItem existed. It is saved as
     * "StartProgressWhenActionReady", and onCreateOptionsMenu starts the animation once the item
     * is found.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item. onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be showing. onPrepareDialog only fills the
     * dialog when this is set, and it is saved across recreation.
     */
    boolean showingTrackInfo = false;

    /**
     * The playlist this screen shows. It is replaced by the manager's loaded or expanded result,
     * or by the service's own instance when both have the same contents.
     */
    private Playlist playlist = null;
    private CacheSnapshot trackCache = null;

    /**
     * Static, so one AdGate is shared by every instance of this activity. shouldShowAds asks it on
     * each call.
     */
    private static AdGate sharedState = new AdGate();

    private SeekBar seekBar = null;
    /**
     * The view for the current playback time. It is looked up lazily with
     * findViewById(R.id.time_current), so every writer checks for null and looks it up first.
     */
    private TextView currentTimeView = null;
    /**
     * Looked up lazily from R.id.track_title. playTrack and onStop reset it to null so the next
     * setStatusText finds the view again.
     */
    private TextView titleView = null;
    /**
     * Last list position reported through onPositionChanged. A report of -1 does not overwrite it.
     */
    private int scrollPosition = 0;

    /**
     * These two fields hold the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index while a permission prompt is open. -1 in both means nothing is pending; every outcome
     * of a prompt resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the message
     * instead of queuing several.
     */
    private Toast toast = null;
    private int currentFlags = -536870913;
    private int previousFlags = -536870913;
    /**
     * audioServiceStarting is set before bindService and cleared only in onStop. Together these
     * two flags keep onStart and playTrack from binding the audio service twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * These flags gate the ringtone, notification, alarm and share handlers in
     * onContextItemSelected. shareEnabled also adds the Share item to each row's menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the Share menu item is pinned as an always-visible
     * action or removed.
     */
    private boolean showShareAction = true;

    /**
     * Flipped by each run of blinkRunnable; it decides whether the next run shows or hides
     * currentTimeView.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. The track-info
     * code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Static switch checked by onCreateItemContextMenu before it offers the download items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, then
     * reset to -1, whether or not the track was actually played.
     */
    private int autoPlayIndex = -1;

    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track can be
     * described.
     */
    int lastTrackIndex = -1;

    // Track info task and dialog data
    int trackInfoScrollY;
    /**
     * The text fields of the track info dialog. They are filled before showDialog(2) and saved in
     * the instance state, so the dialog can be rebuilt after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The layout inflated for dialog 2 in onCreateDialog. onPrepareDialog and onSaveInstanceState
     * look up its child views.
     */
    private View trackInfoView;
    /**
     * The item whose track info is being fetched. It is saved as the "GettingTrackInfo"
     * parcelable, and when present on restore it makes onCreate load the playlist with a max age
     * of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a write from another thread is seen here. isNewBadHtml compares URIs against
     * it, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /* Listeners */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Handles three cases. If the service holds no playlist, it receives ours. If it holds one
        // with the same contents, this screen adopts the service's instance so both work on one
        // object. If it holds a different playlist, it is left alone. Either way, cache badges are
        // resynced and any requested autoplay is then served.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // This gets called when the service is bound

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before the playlist checks so that playTrack, called below, does not bind again.
            audioServiceBound = true;

            // Also covers serviceRef.get() returning null, and the case where the playlist has not
            // arrived yet from the manager; PlaylistManagerReceiver syncs it later.
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // AudioService has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
				else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // AudioService already has a playlist with the same contents; use its playlist
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Runs on each connection so the rows' cache statuses match whatever track the
                // service is playing.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track request wins over starting from track 0. Both flags are
                // cleared so a later reconnection does not replay the track.
                if (autoPlayIndex >= 0) {

                    // If the user explicitly requested a track, play it right away
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                }
                else if (autoPlayPending) {

                    // Otherwise, start the playlist from its first track
                    playTrack(0);
                    autoPlayPending = false;

                }
            }

            // The "go to current track" item depends on audioService, so the menu is rebuilt once
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

			// AudioService has been unbound from service

            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Connects the cache to the screen: it loads the cache files, reactivates the audio
        // service if it plays this playlist, gives the adapter the cache so rows can show download
        // state, and starts a sync pass.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // This gets called when the service is bound

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The same two calls in the same order run in onStart when the service is already
            // bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24789_cache.dat");

            // Reactivates the audio service only when its playlist has the same contents as this
            // screen's.
            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    audioService.setActive(true);
                }
            }
            // recyclerView was set up in onCreate, which runs before onStart binds, so it is
            // non-null here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // AudioCacheService has been unbound from service
            cacheServiceBound = false;
            // Removes the cache from the adapter so rows stop asking a service that is gone.
            trackCache = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. It does nothing until that
     * view has been looked up.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the playback position into the seek bar and the time label, then reposts itself every
     * 1000 ms while audio is playing. It needs both audioService and seekBar to be non-null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null ) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none. The label then shows "0:00", while
                // -1 still goes to setProgress, which clamps it to the bar's minimum.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
                else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Reposts only while playing, so the loop ends by itself after a pause or a
                    // stop, and something must post it again to restart it.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /* Methods */

	// utility methods
    private void stopRefreshAnimation() {

        // Collapsing the action view ends the animation that startRefreshAnimation began by
        // expanding it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so onCreateOptionsMenu does not restart an animation that has already finished.
        refreshing = false;
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself goes through the manager's
     * static current playlist, which must be set before startService. The PLAYLIST_SAVED broadcast
     * reports completion.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.action.SAVE",
                null, this, Podcast24789_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24789_playlist.json");
        Podcast24789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. An equal intent with the
     * same request code would return the existing PendingIntent, so callers pass a new code from
     * RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String trackTitle, int requestCode) {

        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                Podcast24789.createPlayIntent(context, playlist, trackIndex, trackTitle), 0);

        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * manager's action prefix and a PendingIntent that loads Podcast24789_playlist.json through
     * the manager. The playlist id and the title are only added when present, so a null playlist
     * or an empty title leaves them out.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String trackTitle) {

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // Only set playlist id if specified
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24789_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            // Only set track title if specified
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast24789_PlaylistManager.createLoadIntent(context, "Podcast24789_playlist.json");
        // A fresh request code on each call keeps load PendingIntents from different calls from
        // collapsing into one.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent,
                0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * With a title, the result is the title, then album, artist and a formatted date in
     * parentheses (only the parts that are present, joined by ", "), then a space and the URI. For
     * example, title T, artist A, no album or date and URI u give "T (A) u". Without a title, only
     * the URI is used. The result is always passed through R.string.listening_to, even when the
     * text is empty.
     */
    private String describeItem(AudioItem audioItem) {   // Returns "listening to" text with Title (Album, Artist, Year) and URI

        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The raw date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // title is non-empty at this point, so this always adds the space that separates
                // it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + audioItem.uri;
            }
            else {
                // For an item with no title, the URI alone is the description; if the URI is empty
                // too, the text stays empty.
                String informationUrl = audioItem.uri;
                if (informationUrl != null && informationUrl.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Asks the manager to load the saved playlist file. maxPlaylistAge is in milliseconds:
     * onCreate passes DAY_IN_MILLIS or 0, and onRestart passes DAY_IN_MILLIS. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.action.LOAD",
                null, this, Podcast24789_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24789_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge );
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one handler, which tells them apart by the which argument. Back or
        // touching outside goes to cancelHandler.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /**
     * Clears the pending fetch at once, then posts the UI work: it removes the progress dialog,
     * fills the dialog fields from info and shows the track info dialog. A null info or the
     * TrackInfo2.empty() reference gives just the item title and no stream section.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        String EOL = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + EOL + EOL + info.getSongTitle() :
                                item.title;
                        // Builds the stream status section line by line: online or offline,
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // own string resource.
                        trackInfoShoutcast = getString(
                             info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + EOL +
                             getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + EOL +
                             getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
                             getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
                             getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    // trackInfoScrollY is reset so the description opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum= "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast24789.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the service and the playlist, so the UI and playback agree, and stores
     * its enum name as "REPEAT_MODE" in the "...SoundBoardActivity" preferences with a synchronous
     * commit. A null or empty message skips the toast, which is how the options menu calls it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            // Create a toast the first time we need one
            if (toast == null) {
                toast = Toast.makeText(Podcast24789.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml, so a null URI is never treated
     * as new.
     */
    private boolean isNewBadHtml(String uriString) {
        return (uriString != null && !uriString.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks the resolved path on disk. The
     * field is copied into a local because CacheSyncTask calls this from a background thread.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Makes sure storage write permission is granted before setting a sound, in one of three ways.
     * If the permission is missing and a rationale is due, a confirm dialog asks first. If it is
     * missing otherwise, the system prompt appears at once and onRequestPermissionsResult finishes
     * the work. If it is already granted, the sound is set now. requestCode 1, 2 or 3 picks
     * ringtone, notification or alarm.
     */
    private void requestStoragePermissionForSound(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingRequestCode, not the parameter, because the
                                    // dialog outlives this call and the field is what
                                    // onRequestPermissionsResult will match.
                                    ActivityCompat.requestPermissions(Podcast24789.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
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
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // Write file permission has not been granted yet.
                // Request it directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Any code other than 1, 2 or 3 does nothing here, but the pending fields are still
            // cleared.
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            // Lazy lookup, because playTrack and onStop reset titleView to null.
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    // Hands the given playlist to the AudioService, keeping the current track if the contents match
    private void syncWithAudioService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When the service's playlist is not the one this screen holds and has different
            // contents from the new one, nothing is handed over. When the contents match, the
            // service's current track is carried into the new list. Example: the service is at
            // index 3, playing X, and the new list has one episode added at the top; the item at
            // index 3 is no longer X, indexOf finds X at 4, and the new playlist's current index
            // becomes 4.
            Playlist.prepare();
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            // Falls back to matching by URI when indexOf finds no equal item, for
                            // example when the item's other fields changed during a refresh.
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                // An index of -1, or one out of range, leaves the new playlist's current index as
                // it was.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copies the service's playback state so the context menu, which reads
            // playlist.playbackState, offers the right items.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Used when WRITE_SETTINGS is not yet allowed. The positive button opens the system screen for
     * this package with request code 50, and onActivityResult then goes on to the storage step.
     * Negative or cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                    int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(intent, 50);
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
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Runs its checks in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Each failed check shows a long toast and stops. The work itself is
     * done by SetRingtoneService, which reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(int index, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // hasTelephony also returns true when there is no TelephonyManager, so only devices that
        // report PHONE_TYPE_NONE are refused a ringtone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);

    }

    private void playTrack(int index) {
        // Plays specified track
        if (playlist != null) {
            // The index is set first so the adapter marks the row even when the item lookup below
            // fails.
            playlist.setCurrentIndex(index);
        }
        // Needs recyclerView to be non-null; onCreate creates it before anything can call this
        // method.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            // Resumes from the saved position: a progress of 0 or more becomes the SEEK_TO extra,
            // and a negative value plays from the start.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            titleView = null;  // Make sure it gets reloaded
            // Binds with the same play intent. audioServiceStarting stops onStart from binding
            // again before onServiceConnected arrives.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Any other type throws IllegalArgumentException. Callers pass only the three RingtoneManager
     * constants used in requestStoragePermissionForSound.
     */
    private String getSoundTypeName(int type) {  // Should be a RingtoneManager.TYPE_* value
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result. A
     * skeleton playlist from PlaylistExpander goes through the static first, and the intent uses
     * the application context. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the animation started here.
     */
    private void refreshPlaylist() {

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24789_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Podcast24789/podcast_playlist_407387_214224_24789";
        playlistExpander.source = PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789_Episode";
        Podcast24789_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24789_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24789_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24789_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24789_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24789_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();

    }

    /**
     * Creates the adapter the first time and only swaps its playlist and cache afterwards, so the
     * scroll state is kept. It then restores the saved position and serves any pending autoplay.
     */
    private void refreshList () {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24789));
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

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on a different playlist, so it
            // never interrupts playback already under way. Example: the service is paused on this
            // same playlist, so nothing plays but autoPlayIndex is still reset to -1.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay requested, this returns early and autoPlayPending stays as it
                // is.
                return;
            }
            autoPlayPending = false;
        }
    }
     /* OnClickListeners */

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() :  0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24789");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null for the next line.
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
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
        }
        else if (viewId == R.id.indicator_repeat) {
            // A null playlist counts as OFF, so the first tap asks for ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /* Item listeners */

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row and is ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24789_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen gets the playlist through the manager's static, not the intent.
        // AdLoader may show an interstitial first, and IntentLauncher then starts the intent.
        Podcast24789_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // A stream here is remote, not a local file and not yet cached; a cached remote item
            // takes the else branch like a local one.
            boolean isStream = playlistItem != null && playlistItem.isRemote() && !playlistItem.isLocalFile();
            boolean isCached = isStream && audioCacheService.isCached(playlistItem.uri);
            if (isStream && !isCached) {
                if (downloadEnabled) {
                    CacheStatus downloadStatus;
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. "Download and play" is also left out while the item
                    // is streaming.
                    boolean offerDownloadMenuItem = audioCacheService != null &&
                            (downloadStatus = audioCacheService.getStatus(playlistItem.uri)) != CacheStatus.QUEUED &&
                            downloadStatus != CacheStatus.DOWNLOADING &&
                            downloadStatus != CacheStatus.DOWNLOADED &&
                            downloadStatus != CacheStatus.PLAYING;
                    if (offerDownloadMenuItem) {
                        if (audioCacheService.getStatus(playlistItem.uri) != CacheStatus.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = audioCacheService != null &&
                         audioCacheService.getStatus(playlistItem.uri) == CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheStatus streamStatus;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = audioCacheService != null &&
                        (streamStatus = audioCacheService.getStatus(playlistItem.uri)) != CacheStatus.STREAMING &&
                        streamStatus != CacheStatus.DOWNLOADING &&
                        streamStatus != CacheStatus.DOWNLOADED &&
                        streamStatus != CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }
                boolean samePlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                // A row counts as playing only when the service holds a playlist with the same
                // contents and this row is its current index.
                boolean trackPlaying = (samePlaylist && playlist.isCurrentIndex(position));
                if (trackPlaying && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }
                if (trackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind is offered only when the service's position is past 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(playlistItem.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean samePlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean trackPlaying = (samePlaylist && playlist.isCurrentIndex(position));
                // Reads the state copied into the playlist by syncWithAudioService instead of
                // asking the service.
                PlaybackState playbackState = playlist.playbackState;
                // Play is offered on every row except the one that is playing right now.
                if (!trackPlaying || playbackState != PlaybackState.Playing) {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (trackPlaying) {
                    if (playbackState == PlaybackState.Playing ||
                            playbackState == PlaybackState.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != PlaybackState.Stopped) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(playlistItem.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete appears only when a cached copy exists.
                if (playlistItem != null &&
                        audioCacheService.isCached(playlistItem.uri)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is left to the base class, like any group handled by the default branch.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 sets pendingItem and shows the progress dialog. onPrepareDialog for id 3 starts
        // the actual fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logPlayEvent = false;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings permission is handled before storage: without it, the
                    // settings screen comes first and onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // Falls back to the app name when the item gives no description.
                            String shareText = description.length() == 0 ?
                                    getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex)) :
                                    description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each download's autoplay PendingIntent
                        // separate.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId,
                                audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With the service bound it is called directly. Otherwise a DOWNLOAD
                            // intent with the AUTOPLAY extras starts it and it fires playIntent
                            // when done.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            logPlayEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound service, a DOWNLOAD intent with AUTOPLAY false starts
                        // the download.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream or play
                playTrack(itemId);
                logPlayEvent = true;
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the current track, the service seeks to 0 and the saved position is
                    // reset. For any other track, only the saved position is reset, which needs
                    // the cache service. The list is redrawn only if something was rewound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
            case 19:
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Like download, deletion goes through an intent when the service is not
                        // bound, and through a direct call when it is.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Logged once here, so the download-and-play and play paths share one analytics event.
        if (logPlayEvent) {
            Analytics.logEvent("Podcast", "Play", "Podcast24789");
        }
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24789_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared AdGate on every call, passing "none".
        return sharedState.isAllowed(Podcast24789.this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void onPositionChanged(int position, int flags) {
        // -1 is ignored so the last real position is kept.
        if (position != -1) {
            scrollPosition = position;
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Adds the banner after the base class has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. Once write-settings is allowed
        // and a request is pending, the storage step runs next; if it is still refused, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionForSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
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

    /* Receivers */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist.
         * STATE_CHANGED redraws the rows, POSITION_CHANGED updates the seek bar and time label,
         * and ERROR shows the message as status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Checked first so broadcasts about another screen's playlist do not change this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // The seek bar is updated only when it is non-null; the position defaults to 0
                    // when the extra is missing.
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE and LOADED redraw the list. LOADED also starts a new sync, but only for
         * the two cache files this screen uses. DELETED shows a toast only for a URI that is in
         * this playlist, and ERROR shows any non-empty message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // Checks membership so deletions started from other screens stay silent here.
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24789.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Other cache files are ignored, so loads made for other screens do not resync
                // this list.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                         fileName.equals("Podcast24789_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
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
                final String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24789.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, because it compares the service with the
                // previous playlist.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));  // i.e. current playlist not set or the same
                RepeatMode currentRepeatMode = RepeatMode.OFF;
				ShuffleMode currentPlayOrder = getPlayOrder();
                final Playlist loadedPlaylist = Podcast24789_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlayOrder;
					// Must run before refreshList so the service's current index and state are
					// already in the playlist when the rows are drawn.
					syncWithAudioService(playlist);
                    refreshList();
                    savePlaylist();
                    // If the service had no playlist, or one with the old contents, it gets the
                    // new one even when syncWithAudioService returned early because the contents
                    // differ.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for LOADED, made before the playlist is replaced.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));  // i.e. current playlist not set or the same
                RepeatMode currentRepeatMode = RepeatMode.OFF;
				ShuffleMode currentPlayOrder = getPlayOrder();
                final Playlist loadedPlaylist = Podcast24789_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlayOrder;
					syncWithAudioService(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs whether or not a playlist arrived, so the spinner always stops.
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * Matches cache records with the files on disk and with the track the service is playing, off
     * the main thread. It returns whether anything changed, and onPostExecute redraws the list
     * only in that case. Without a service, only file availability is checked.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... voids) {

            boolean changedCache = false;
            // A local copy keeps one reference for the whole pass, even if onStop clears the field
            // meanwhile.
            final AudioCacheService audioCacheService = Podcast24789.this.audioCacheService;

            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                }
            }
            else {
                // Both conditions are read once per pass; a change during the pass is seen only by
                // the next one.
                final boolean enableCache = StorageUtils.isExternalStorageAvailable();
                final boolean enableStreamingCache = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked for each item so onStop's cancel(true) ends a long pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                // A record marked available is marked unavailable when storage is
                                // off or its file is gone. A record that is not available but
                                // DOWNLOADED becomes available if its file exists, and goes back
                                // to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(enableCache && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(trackUri, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    if (enableCache && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheStatus.NONE);
                                    }
                                    changedCache = true;
                                }
                                CacheStatus cacheStatus = cacheItem.status;
                                // A queued remote, non-live item restarts its download, but only
                                // when downloads are allowed.
                                if (enableStreamingCache && cacheStatus == CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if (cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        audioCacheService.setStatus(trackUri, CacheStatus.STOPPED);
                                        changedCache = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while it plays and
                            // PAUSED when it is paused. In any other state the loop continues
                            // without counting a change.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(trackUri, CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(trackUri, CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                changedCache = true;
                            }
                        }
                    }
                } else {
                    // No service, so nothing is known about playback; only availability is
                    // repaired.
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    if (!(enableCache && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(trackUri, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    if (enableCache && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheStatus.NONE);
                                    }
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            return changedCache;
        }

        @Override
        protected final void onPostExecute(Boolean changedCache) {
            // A cancelled task or a pass with no changes leaves the list alone.
            if (!isCancelled() && changedCache == true && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24789_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance state if any
        boolean showingTrackInfoTask = false;
        // Restores the track-info dialog data and the refresh flags, so a dialog or a spinner that
        // was showing before recreation comes back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfoTask = pendingItem != null;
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); 
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
            
        }
		
        // Understand what we've just been asked
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no explicit track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast24789_PlaylistManager.isLoadingOrExpanding(Podcast24789.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24789_track_types,
                    R.array.Podcast24789_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old. When a track info
                // dialog or fetch is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoTask ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);
            }
            else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // and shown at once, without the manager.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Podcast24789/podcast_playlist_407387_214224_24789";
                PlaylistExpander playlistExpander = builder.fromResources(this, R.array.Podcast24789_track_files,
                        R.array.Podcast24789_track_titles,
                        R.array.Podcast24789_track_descriptions,
                        R.array.Podcast24789_track_types);
                playlistExpander.source = PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getPlayOrder();
                playlistExpander.repeatMode = RepeatMode.OFF;
                playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789_Episode";
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; on recreation the saved value from the
            // bundle is kept.
            if (savedInstanceState == null) {
                // Activity is just coming around; playlist is being loaded or expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24789_track_types,
                    R.array.Podcast24789_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24789_PlaylistManager.isExpanding(Podcast24789.this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Podcast24789.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                // Track info progress dialog
                ProgressDialog progressDialog  = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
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
     * With the menu item present, it expands the action view and clears refreshing. Without it,
     * refreshing is set so onCreateOptionsMenu starts the animation later. Example:
     * refreshPlaylist called from onCreate before the menu exists sets refreshing to true.
     */
    private void startRefreshAnimation() {
        boolean isAdded = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isAdded = true;
        }
        refreshing = !isAdded;
    }

    @Override
    public void onDestroy() {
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
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast24789_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast24789_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.isActive()) {
                    String audioItemTitle  = audioService.getNowPlayingText();
                    // The placeholder text for "no track" is not treated as a title.
                    if (audioItemTitle != null && audioItemTitle.length() > 0 &&
                        !audioItemTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, audioItemTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeItem(playlist.getCurrentItem());
                }
				// Falls back to the app name when nothing could be described.
				trackDescription = trackDescription.length() == 0 ? 
					getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex)) :
					trackDescription;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24789");
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, and those left unhandled because the playlist was null, go to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause so the list returns to it after a refresh or
        // a restart.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's own preferences.
     * It also stores the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Get current position
        int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPosition == -1) {
            currentPosition = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares contents, not identity, so a separately loaded copy of the same playlist still
        // counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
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
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier would have no height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
        else if (id == 3) {   // Getting track title progress dialog
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream URI that isn't new skips the download and shows the dialog at
                    // once with empty info.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {  // Runs in UI thread
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                onTrackInfoReady(item, trackInfo);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        pendingTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        onTrackInfoReady(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {  // Runs in UI thread
                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                            onTrackInfoReady(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String assetsPath = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI. For example,
                            // folder "a" and URI "b.mp3" give "a/b.mp3"; a null or empty folder
                            // leaves "b.mp3".
                            fileName = assetsPath != null && !"".equals(assetsPath) ? assetsPath + "/" + fileName : fileName;
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears, with the
                            // error text shown in the artist section.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = getString(R.string.unable_to_get_track_info,
                                                item.uri);
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        Podcast24789.this.showDialog(2);
                                        setStatusText(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast24789.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem jumpToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (jumpToCurrentMenuItem != null) {
            boolean samePlaylist = playlist != null &&
                    audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            jumpToCurrentMenuItem.setVisible(samePlaylist && currentTrackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
           default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24789_PlaylistManager.readStatus(Podcast24789.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Set just before a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        // Make sure AudioService is running
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent audioStartIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this, AudioService.class);
            audioStartIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure AudioCacheService is running
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheStartIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep running after onStop
            // unbinds it.
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When still bound, the cache files are reloaded directly, because no new
            // onServiceConnected will arrive to do it.
            if (cacheServiceBound  && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24789_cache.dat");
            }
        }

        // Lazily create broadcast receivers
        IntentFilter filter;
        if (audioCacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast24789_PlaylistManager.isSavingOrExpanding(Podcast24789.this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Runs before the unbinding below clears audioCacheService, so the bound instance is
        // passed along.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    private void restoreListPosition() {
        // Reads the position saved by saveListPosition, or 0 when none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int currentPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    private ShuffleMode getPlayOrder() {
        // Returns ShuffleMode.SEQUENTIAL as the play order; both playlist loaders and the
        // expanders take their shuffle mode from here.
        ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            }
            else {
                playOrder = ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private boolean canWriteSettings() {
        // Before Android M, settings writes need no runtime grant, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager also counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media counts as not mounted, since only MEDIA_MOUNTED passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
