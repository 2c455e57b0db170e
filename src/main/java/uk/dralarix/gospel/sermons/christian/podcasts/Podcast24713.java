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
import android.content.res.Resources;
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
 * The activity is its own listener for the adapter, so row taps arrive in onItemClick and
 * long-press menus are built in onCreateItemContextMenu, both using the row position as an index
 * into the same playlist field the rest of the class works on.
 */
public class Podcast24713 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu leaves out the
     * download and download-and-play entries for remote items that have no local file yet.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Static and shared by every instance of the screen; shouldShowAds asks it whether ads may
     * appear, passing this activity and the key "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Passed to AppUtils.getAppName when building share text, as the fallback used when no track
     * description could be produced.
     */
    int titleFallbackId = -1;

    /**
     * Looked up in onCreate; many methods cast its adapter to PlaylistAdapter, so any adapter
     * placed here must be of that type or those casts throw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list being shown. It is replaced by the service's own instance when the two match on
     * connect, and by the manager's shared playlist after a load or expand broadcast, so the
     * service and this screen can end up holding the same object.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * Last non-negative position reported through onPositionChanged; a report of -1 leaves it
     * unchanged.
     */
    private int savedIndex;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; nearly every
     * playback command checks it for null first, because intents for play, pause and stop take
     * their action names and class from it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between onServiceConnected of the cache connection and the unbind in onStop or a
     * disconnect; onStart uses it to decide between binding anew and reselecting the cache files.
     */
    private boolean cacheConnected;
    /**
     * Marks a cache bind request in flight so a second onStart before the connection arrives does
     * not bind again; reset together with cacheConnected in onStop.
     */
    private boolean cacheBinding;
    /**
     * Set in onCreate; all four receivers register and unregister through it, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Request code and item index passed to onActivityResult() when in ringtone permission request flow
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no sound-setting flow is pending; onActivityResult only continues
     * the flow when both are different from -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart, so a change made on the preferences screen
     * takes effect when the user comes back.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Kept and reused by setRepeatMode, so tapping the repeat indicator several times in a row
     * updates one toast instead of queueing several.
     */
    private Toast toast = null;


    /**
     * Looked up lazily from R.id.time_current by setTimeText and by the position broadcast
     * handler, and used by the blink timer to toggle visibility.
     */
    private TextView timeCurrentView;
    private int cachedProgress = -536870913;
    private int cachedDuration = -536870913;

    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * showRefreshProgress records the request in refreshInProgress instead of animating.
     */
    private MenuItem refreshMenuItem;
    // Set when the refresh progress should be shown once the refresh menu item is available
    private boolean refreshInProgress;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * it is set, and the value is saved across restarts under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    // Flags necessary so we know what menu items to include in context menu, and what messages to show
    private boolean audioBound = false;
    /**
     * Set before each bindService call and cleared in onStop after unbinding; it stops onStart
     * from issuing a second bind while the first connection has not arrived yet.
     */
    private boolean audioBindRequested = false;
    /**
     * These flags gate the matching context-menu groups in onContextItemSelected; while a flag is
     * false, selecting that group falls through without doing anything but still counts as
     * handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Also decides whether onCreateItemContextMenu adds the Share entry at the end of each row
     * menu.
     */
    private boolean shareEnabled = true;
    /**
     * When true the Share action is pinned to the action bar with the share icon; when false
     * onCreateOptionsMenu removes it from the inflated menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink timer tick; it holds the visibility the next tick will apply, not the
     * current one.
     */
    private boolean blinkVisible = false;

    // Task that checks the cache status of the playlist items
    private CacheRefreshTask cacheTask;

    // Track information display
    boolean showingTrackInfo;
    /**
     * Kept so it can be written to the saved instance state under "StatusText" and reapplied
     * through setStatusText in onCreate.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it makes onStop
     * save the playlist and onRestart reload or re-expand it, and it survives restarts under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState while the
     * dialog shows and reapplied after layout in onPrepareDialog, and reset to 0 for each newly
     * fetched track.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means a fetch is pending. It is parcelled
     * into the saved state so onCreate can treat the fetch as pending after a restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by each task callback before the result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the value can be touched off the main thread; a live stream whose URL
     * equals it skips the network fetch in onPrepareDialog. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread; task callbacks post through it before touching dialogs or fields the UI
     * reads.
     */
    private final Handler handler = new Handler();

    /**
     * When true, the next service connection or refreshList starts track 0 if nothing suitable is
     * playing; both paths clear it afterwards.
     */
    private boolean autoPlayPending;

    // Saving some things over a config change
    private boolean configChanging;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    // May set this to position to play it, if starting from a notification
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binding completes: it reconciles the local playlist with the
     * service's, starts a cache check and performs any pending autoplay, in that order.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the null check on audioService
            // further down covers the case where get() returns nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // Without a local playlist there is nothing to reconcile or play, so only the options
            // menu is rebuilt.
            if (playlist != null && audioService != null) {
                // Check if there is a saved playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three outcomes: the service has a non-empty matching playlist, so the local one
                // is replaced by it and the adapter is told; it has a non-empty playlist that does
                // not match, so neither side changes; or it has none or an empty one, so the local
                // playlist is pushed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Replace the local copy with the one in the service
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Tell the adapter about the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Push the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Started only after the playlist is settled, so the statuses it writes (playing,
                // paused, streaming) match the item the service now reports as current.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared afterwards so the play request fires once, even if the service
                // reconnects later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    autoPlayPending = false;
                    playTrack((0));
                }

            }
            // Forces onPrepareOptionsMenu to run again so the go-to-current-track item reflects
            // the newly connected service.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService and audioBindRequested keep their
            // values until onStop or onDestroy.
            audioBound = false;
        }
    };

    /**
     * Runs when the cache service binding completes: it loads the cache data files, hands the
     * service to the adapter and starts a status check.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            // Look for locally cached files, set cache status if present
            cacheService.selectCache("audio_cache.dat");
            // Merges this screen's own cache file into the shared one selected just above; the
            // LOADED broadcast for either file name later triggers another cache check in
            // AudioCacheServiceReceiver.
            cacheService.loadAndMerge("Podcast24713_cache.dat");

            // setActive(true) is only repeated when the local playlist is the one the service
            // already plays; otherwise the service is left alone.
            if (audioService != null) {
                if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                    // Tell the service the playlist again, so it gets an up-to-date cache object
                    audioService.setActive(true);
                }
            }

            // The adapter reads cache status from the service to draw download state in each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Playlist may have changed, start a task to check the cache status of the items
            cacheTask = new CacheRefreshTask();
            // Rechecks every item now that cache entries from both files are present.
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;

            // Any cached elements in the recyclerView may hold old locally cached file paths
            // Update the recyclerView adapter and refresh its view
            cacheSnapshot = null;
            // Rows drawn after this read no cache information until the next connection calls
            // setCache with the service again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick toggles the time view: blinkVisible starts false, so the first tick hides the view
     * and sets the flag true, the second shows it and sets it false, and so on; ticks do nothing
     * while the view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the time display while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so after
            // a pause or stop it makes one last update and ends; a position of -1 is still passed
            // to the bar but the text shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the action view on the refresh item, which serves as its progress indicator, and
     * clears refreshInProgress so a rebuilt menu does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The manager service saves whatever playlist is in its static shared slot, so the slot is
     * filled before the SAVE intent starts; the PLAYLIST_SAVED broadcast that follows is received
     * but changes nothing here.
     */
    private void savePlaylist() {
        Intent svcintent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.action.SAVE", null, this, Podcast24713_PlaylistManager.class);
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24713_playlist.json");
        Podcast24713_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcintent);
    }

    /**
     * Callers pass a fresh code from RequestCodes.next(), because with flags 0 an existing
     * PendingIntent for an equal intent and the same code would be handed back with its old
     * extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries the track index, player type, the playlist id when there is a
     * playlist, the manager's action prefix and the title only when it is non-empty, so the
     * service can act even when this screen is gone.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is omitted, leaving the service to rely on the load
        // intent added below.
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24713_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Pending intent that lets the service load the playlist
        Intent loadIntent = Podcast24713_PlaylistManager.createLoadIntent(context, "Podcast24713_playlist.json");
        // A new request code for each build keeps this nested load PendingIntent from being shared
        // with another one built earlier.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text as "title (album, artist, date) uri" using only the parts that are
     * present, then wraps the result in the listening_to string; with no title the uri stands
     * alone, and a null item gives listening_to with an empty argument.
     */
    private String describeItem(AudioItem ai) {
        String nowPlayingText = "";
        if (ai != null) {
            String title = ai.title;
            String album = ai.album;
            String artist = ai.artist;
            String year = ai.date;
            // Example: title "Ep 1", album "A", artist "B", no date gives "Ep 1 (A, B) " followed
            // by the uri; with only a date the bracket holds the formatted date alone, as in "Ep 1
            // (date) uri".
            if (title == null || title.length() <= 0) {
                if (ai.uri != null && ai.uri.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            } else {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Dates go through DateParser and are formatted as an abbreviated date for the
                // current locale; if no album, artist or date is present, no bracket is added at
                // all.
                if (hasAlbum || hasArtist || hasYear) {
                    String parenthesizedAlbumArtistLine = title + " (";
                    if (hasAlbum) {
                        parenthesizedAlbumArtistLine += album;
                        if (hasArtist) {
                            parenthesizedAlbumArtistLine += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            parenthesizedAlbumArtistLine += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        parenthesizedAlbumArtistLine += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            parenthesizedAlbumArtistLine += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        parenthesizedAlbumArtistLine += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    parenthesizedAlbumArtistLine += ")";
                    title = parenthesizedAlbumArtistLine;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri is always appended after a space on this branch, so the shared text
                // points at the episode itself.
                title += ai.uri;
                nowPlayingText = title;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcintent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.action.LOAD", null, this, Podcast24713_PlaylistManager.class);
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24713_playlist.json");
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcintent);
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives; back or
     * outside touches go to the cancel listener, so each caller must clear its pending state in
     * both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, listener);
        builder = builder.setNegativeButton(android.R.string.cancel, listener);
        builder = builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears the fetch fields at once so a later cancel of the progress dialog finds no task, then
     * posts the dialog work to the handler because the callers include background task callbacks.
     */
    private void showTrackInfo(final AudioItem ai, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    String shoutcastInfo;

                    removeDialog(AUDIO_TRACK_INFO_REQ_DIALOG_ID);
                    // The != is a reference comparison against TrackInfo2.empty(); when it fails,
                    // or info is null, only the item title is shown and the server statistics
                    // block stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Song" give "Station", a blank
                        // line, then "Song" as the dialog title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // Builds five lines of server status: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, each filled from the string
                        // resources.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Stream details carry no artist, album or year here, so these are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view, and so a restart in
                    // the meantime shows the dialog again.
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(ai.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Applies the mode to the service if bound, to the local playlist if present and to a
     * preferences file under "REPEAT_MODE", then shows the toast only for a non-empty message, so
     * the menu entries, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set field in playlist also
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode to preferences
        SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        // commit() writes synchronously on the calling thread and returns whether it succeeded;
        // the result is not checked.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a confirmation message, if one was passed in
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            // The toast is created once with empty text and reused; later calls only replace its
            // text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, including any URL while lastBadHtml
     * is null; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Reads the field once into a local so the null check and the use see the same reference even
     * if onStop clears the field meanwhile; CacheRefreshTask calls this from its background
     * thread. An empty or null name gives false without touching the file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The pending fields are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingItemIndex. With permission already held it
     * sets the sound at once; otherwise it asks, after an explanation dialog when the system says
     * one should be shown.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        // Save information needed to complete the process started here
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        // WRITE_EXTERNAL_STORAGE is needed because setAsSound hands SetRingtoneService an item to
        // save to external storage.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                // Show our own confirmation dialog

                String message = getString(R.string.file_save_permission_request);
                // OK asks for the permission using the stored request code, so the answer comes
                // back to onRequestPermissionsResult with the matching case; any other button
                // abandons the flow.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Okay, let's ask for permission
                                ActivityCompat.requestPermissions(
                                        Podcast24713.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative case falls through to default, so every button
                                // other than OK clears both pending fields.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };

                // Backing out of the dialog must also clear the pending fields, or a later
                // settings result in onActivityResult could resume this flow.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted, do the thing!
            switch (requestCode) {
                // Request codes map one to one to RingtoneManager types; a code outside these
                // three sets nothing, and the pending fields are still cleared below.
                case RINGTONE_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is left waiting on a callback on this path, so the flow state is cleared
            // here.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Keeps the text for the saved instance state and writes it to R.id.track_title when the
     * layout has that view; the view reference is cached after the first lookup.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            // This lookup can return null when the current layout has no such view, which the
            // check below allows for.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusText, but for the elapsed time view; nothing is drawn when the
     * layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Asks the user to allow changing system settings before setting a sound
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Save information needed to complete the process started here
        pendingRequestCode = requestCode;
        // onActivityResult later uses these values: if the user granted the right to change system
        // settings, the flow continues into requestRingtonePermission with them; otherwise they
        // are cleared.
        pendingItemIndex = position;

        // Show our own confirmation dialog
        String message = getString(R.string.write_settings_permission_request);
        // Only OK leaves the app for the system settings page; every other button ends the flow
        // here.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Okay, let's ask for permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:" + "uk.dralarix.gospel.sermons.christian.podcasts"));
                        // This request code routes the return from the settings screen to
                        // onActivityResult, whatever result code that screen reports.
                        startActivityForResult(intent, Podcast24713.SET_RINGTONE_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        // The two listeners above decide whether the flow continues; this call returns at once.
        showConfirmDialog(message, listener, cancelListener);
    }

    // Proceed with saving a file with some sound in it as a ringtone etc. This starts an
    // asynchronous IntentService to do the work
    private void setAsSound(int position, int ringtoneType) {
        // External storage is needed to save the sound
        if (!isExternalStorageMounted()) {
            // The checks run in order: external storage mounted, a playlist present, a valid item,
            // not a live stream, and for ringtones a phone radio present; the first failure shows
            // a long toast and returns.
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Checked before the index because the index check needs a playlist to ask.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selected = null;
        // An out-of-range position leaves selected as null, which is reported with the same
        // message as a missing item.
        if (playlist.isValidIndex(position)) {
            selected = playlist.getItem(position);
        }
        if (selected == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (selected.type.isLiveStream()) {
            // Live streams have no fixed file that could be saved as a sound.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Only the ringtone type needs telephony; notification and alarm sounds pass this
            // check on devices without a phone radio.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }


        // The service receives the item, the playlist folder and the sound type; its RINGTONE_SET
        // or ERROR broadcast comes back to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selected);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Sets the current index on the local playlist, then plays the item the adapter holds at that
     * position; without an adapter item or a bound service nothing more happens, although the
     * index has already moved.
     */
    private void playTrack(int position) {
        // Set the current playlist item and get a reference to the selected item
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter rather than the playlist; the adapter is expected to
        // show the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = (AudioItem) adapter.getItem(position);
        }

        // Play the selected item
        if (selected != null && audioService != null) {
            // The playlist is pushed to the service before the PLAY intent so the track index in
            // that intent refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            // A saved progress of 0 or more is sent as SEEK_TO so playback resumes where it
            // stopped; a negative value leaves the extra out and the track plays from its start.
            if (cacheService != null) {
                int resumePoint = cacheService.getProgress(selected.uri);
                if (resumePoint >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", resumePoint);
                }
            }
            startService(intent);

            // Dropping the cached view forces the next setStatusText to look it up again.
            trackTitleView = null;

            // The PLAY intent doubles as the bind intent when the service is not bound yet;
            // audioBindRequested keeps onStart from binding a second time.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to readable names for error toasts; any other type
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String analyticsEventName() {
        String baseName = "Podcast";
        baseName = baseName.toLowerCase();
        return baseName + "_event";
    }

    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    /**
     * Reads a string array of class names from resources each time it is called.
     */
    @Override
    public String[] getActivityClasses() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24713_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Ads appear only when the shared gate allows them for this activity under the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into R.id.contentAdLayout after the parent's own ad loading.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the parent has run, the RecyclerView is set up, saved state restored, the autoplay
        // request read and the playlist either built directly or requested from the manager
        // service.
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24713_activity_title);

        // A fixed-size RecyclerView skips re-measuring itself when the adapter content changes,
        // which notifyDataSetChanged calls rely on elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set if track info was shown or was being fetched before a restart
        boolean trackInfoPending;
        // A non-null bundle means a restart; every track info field and the refresh flags come
        // back from it, so a dialog that was open or being fetched can reappear.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a fetch was running before the restart; trackInfoPending then
            // makes the playlist load below use a maximum age of 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied only when text was saved, so a fresh status view keeps its layout default
            // otherwise.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // When the saved flag is true, onCreateOptionsMenu starts the refresh animation once
            // the menu item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a non-negative value is played by the first service
            // connection or by refreshList, whichever runs first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a restart never carries an earlier play-first-track request
        // over.
        autoPlayPending = false;

        // When the manager service is already loading or expanding, no new request is started; the
        // running one will broadcast its result to this screen's receiver once onStart registers
        // it.
        if (!Podcast24713_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24713_track_types, R.array.Podcast24713_track_files);
            // An expandable playlist is loaded from the saved file; a plain one is built
            // synchronously from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved playlist may be at most DateUtils.DAY_IN_MILLIS old,
                // 86,400,000 ms; with track info shown or pending before a restart 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path string is used in expandPlaylist, which ties both ways of building
                // to the same playlist identity.
                expander.path = "Podcast24713/podcast_playlist_407387_214224_24713";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast24713_track_files,
                        R.array.Podcast24713_track_titles, R.array.Podcast24713_track_descriptions,
                        R.array.Podcast24713_track_types);
                // Built playlists start with repeat off and the shuffle mode from
                // currentShuffleMode, matching what the load and expand broadcasts set.
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713_Episode";
                // refreshList creates the adapter on this first call because none exists yet.
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a restart the saved flags are kept; only a fresh start computes them while the
            // manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24713_track_types,
                        R.array.Podcast24713_track_files);
            }
            // The refresh indicator shows only for expansion, not for a plain load or save.
            if (Podcast24713_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is also loaded by loadAds; this call places it during creation.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getSystemService returns the window manager; its default display can be null, which is
        // checked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: each id is created once and then reused, while onPrepareDialog fills it
     * before every show; removeDialog discards the instance so the next showDialog builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag keeps a later restart from showing the dialog
                                // again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissal by back or outside touch must clear the flag too, for
                                // the same reason as the OK button.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case AUDIO_TRACK_INFO_REQ_DIALOG_ID: {
                // Indeterminate because the fetch reports no progress; the fetch itself is started
                // in onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and forgets the item, so its callback, if it
                        // still arrives, cannot be mistaken for a current request; removeDialog
                        // drops this instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_TRACK_INFO_REQ_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id picks the transport action.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends the service the playlist and a PLAY intent for the playlist's current index,
        // or 0 when there is no playlist; nothing happens while the service is not bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                // The returned name is not used; the analytics event itself is logged on the next
                // line.
                analyticsEventName();
                Analytics.logEvent("Podcast", "Play", "Podcast24713");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local selection moves and the list redraws.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors the previous button, using a manual advance reason when only the local
            // playlist moves.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each time; with no
            // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The flag records a configuration change in progress; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is shown only when the service holds this playlist and the
        // playlist has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playing = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                playing = (playlistIsActive && currentPosition != -1);
            }
            item.setVisible(playing);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With the flag on, the share item is forced onto the action bar with its icon; with it
        // off, the item is taken out of the inflated menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so showRefreshProgress and stopRefreshAnimation can expand or collapse its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If this is true, refresh on started, but is only useful if we have a menu item to latch on to
            if (refreshInProgress) {
                // Starts an animation that was requested before this menu existed, for example by
                // expandPlaylist during onCreate.
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishing goes through the parent's createOptionsMenu with the same inflater, which
        // decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        boolean handled = false;
        // The repeat entries act only with a playlist present; with none they stay unhandled and
        // go to the parent.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The intent stays null unless the service holds this playlist and there is a current
            // index, in which case the toast below is shown instead of starting the episode
            // screen.
            case R.id.goto_current_track:
                intent = null;

                // Only displayed if playing
                if (playlist != null && audioService != null) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    int currentPosition = playlist.getCurrentIndex();

                    // Open the episode screen for the current track
                    if (playlistIsActive && currentPosition != -1) {
                        // Call into the play track activity for that track
                        intent = new Intent(this, Podcast24713_Episode.class);
                        // CLEAR_TOP reuses an episode screen already in the back stack instead of
                        // stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentPosition);
                        // The episode screen reads the playlist from the manager's shared slot, so
                        // it sees this same object.
                        Podcast24713_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                } else {
                    // Show that there is no current position
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                // With the service active, the text is its now-playing text wrapped in
                // listening_to plus the current item's uri; otherwise the local current item is
                // described; with neither, the app name is used.
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    // Include the song if the active song is playing
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        // The no_track placeholder is not worth sharing, so it leaves the text
                        // empty and only the uri may follow.
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the playlist has a current index, so describeItem receives
                    // the item at that index.
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlayingText = describeItem(ai);
                }
                // Guarantees the shared text is never empty by falling back to the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, titleFallbackId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position is saved first so refreshList can restore it once the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24713");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reread; a playlist built from resources stays as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            // The manager's last status decides the action: EXPANDED expands again, SAVED loads
            // with a one-day maximum age, and any other status does nothing.
            PlaylistStatus status = Podcast24713_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is parcelled; when no fetch runs, onCreate finds no item and treats
        // nothing as pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog view only while it is showing; otherwise the
        // previous offset is kept out of the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save flag so we know if we can start with a progress indicator on refresh
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        // These flags and the status text let onCreate rebuild the menu state and title without
        // asking the manager again.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Play mode is read from preferences on each start.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service so it is connected before playback
        if (!audioBound && !audioBindRequested) {
            // bindService alone does not start the audio service as a started service; playTrack
            // and the play button do that with startService.
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; a started service runs until it is stopped.
            cacheBinding = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected) {
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24713_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so every start and stop pair registers each receiver once.
        if (cacheReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, statusFilter);
            }
        }
        // The audio receiver ignores these broadcasts unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
            }
        }
        // Receives the two results of SetRingtoneService started by setAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter segReceiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            segReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            segReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, segReceiverFilter);
            }
        }
        // Receives the outcome of loadPlaylist, expandPlaylist and savePlaylist requests.
        if (playlistReceiver == null) {
            IntentFilter segReceiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            segReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            segReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            segReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            segReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.ERROR");
            segReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, segReceiverFilter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers every way the screen goes out of view, including a restart after a
        // configuration change.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so a running expansion
        // is not overtaken by a save of the older playlist.
        if (playlistExpandable && !Podcast24713_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A check still running after this point could write statuses for a screen that is no
        // longer shown.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // audioBindRequested is reset with audioBound so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            // Reset this flag in case we disconnect in the middle of binding and don't call onServiceConnected
            audioBound = false;
            audioBindRequested = false;
        }

        // Don't hold onto the cache in the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops its cache reference before the service is unbound.
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Save the audio cache and unbind
        AudioCacheService.requestSaveCache(this, cacheService);
        // requestSaveCache on the line above runs before cacheService is nulled here, so it
        // receives the live reference, or null if the connection never arrived.
        if (cacheConnected) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Unregistering is paired with nulling each field, which lets onStart register a fresh
        // receiver next time.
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

        // No longer listening so drop the title view and the seek bar
        trackTitleView = null;
        // The seek bar is dropped so progress updates stop touching a view that is out of sight.
        seekBar = null;

        // The refresh animation is collapsed because a running expansion's result may arrive while
        // no receiver is registered.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Don't leave a track info task running
        if (trackInfoTask != null) {
            // A running fetch would otherwise call back into this destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // audioService is nulled here rather than in onStop, so it stays usable between a stop and
        // a later start.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the detail dialog only while showingTrackInfo is set; each section is a heading, a
        // divider line and a text, all three visible when the value is non-empty and all gone
        // otherwise.
        if (id == AUDIO_TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
            // Set the title
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title shows the track_has_no_title string instead.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Show artist info if available
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Views missing from the layout are skipped one by one, so a layout without one
            // section still works for the rest.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show album info if available
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show year info if available
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show shoutcast info if available
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set the description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the text has been laid out; scrolling
                    // before layout would have no content height to scroll into.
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
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_TRACK_INFO_REQ_DIALOG_ID) {
            // The progress dialog starts the fetch for trackInfoItem here; every path below ends
            // by showing the detail dialog or removing this one.
            final AudioItem ai = trackInfoItem;

            // If there is no item, there is no way to call back, so just bail
            if (ai == null) {
                // The removal is posted so it happens after showDialog has finished with this
                // dialog.
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            removeDialog(AUDIO_TRACK_INFO_REQ_DIALOG_ID);
                        }
                    };
                    handler.post(runnable);
                }
                return;
            }

            // Live streams fetch server information from the stream URL; files read embedded
            // metadata from an asset or a remote URL.
            boolean isLiveStream = ai.type.isLiveStream();
            if (isLiveStream) {
                // A URL equal to lastBadHtml skips the network fetch and shows the empty result
                // straight away.
                if (isNewBadHtml(ai.uri)) {
                    trackInfoItem = ai;
                    // The callback clears the fetch fields itself, then showTrackInfo posts the
                    // dialog change to the main thread.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            showTrackInfo(ai, info);
                        }
                    };
                    // Assigned to trackInfoTask before execute so a cancel of the progress dialog
                    // can reach it.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(ai.uri);
                } else {
                    // Show some UI that we found nothing
                    showTrackInfo(ai, TrackInfo2.empty());
                }
            } else {
                // Get media metadata from the file
                trackInfoItem = ai;
                // Copies the four metadata fields first, clears the fetch state, and posts the
                // dialog update; a missing title falls back to the playlist item's title.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        final String title = info.title;
                        final String album = info.album;
                        final String artist = info.artist;
                        final String year = info.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(AUDIO_TRACK_INFO_REQ_DIALOG_ID);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = ai.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                                }
                            };
                            handler.post(runnable);
                        }
                    }
                };

                // Assets are opened through the asset manager; remote files are read through their
                // URL.
                if (ai.isAsset()) {
                    trackInfoTask = new AssetInfoTask(callback);
                    try {
                        String filePath = ai.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
                        // or empty folder leaves the uri alone.
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(filePath));
                    } catch (IOException e) {
                        // A missing asset still ends in a dialog, with null info, so the progress
                        // dialog does not stay open.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(ai, null);
                                }
                            };
                            handler.post(runnable);
                        }
                    }
                } else {
                    // A remote item is read from its URL in the background.
                    trackInfoTask = new RemoteInfoTask(callback);
                    ((RemoteInfoTask) trackInfoTask).execute(ai.uri);
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether or not audio is
     * playing at the moment.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Row menus store the playlist position as the item id; -1 marks an item not built by
        // onCreateItemContextMenu and goes to the parent.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        // The group id chooses the action; handled stays true for every known group, even when the
        // action itself does nothing.
        switch (item.getGroupId()) {
            case RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // When system settings may already be changed, the flow goes straight to the
                    // storage permission; otherwise it asks for the settings right first and
                    // continues from onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            case NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            case ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            case SHARE_GROUP: {
                // Shares the described item, falling back to the app name; a missing playlist or
                // item shows an error toast instead.
                if (shareEnabled) {
                    // Share the selected track
                    String nowPlayingText = "";
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            nowPlayingText = describeItem(ai);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, titleFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            startActivity(intent);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case TRACK_INFO_GROUP:
                // Setting the item before showDialog is what lets onPrepareDialog start the fetch
                // for it.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);

                    // Make sure there is some info to show
                    if (ai != null) {
                        trackInfoItem = ai;
                        showDialog(AUDIO_TRACK_INFO_REQ_DIALOG_ID);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_GROUP:
                // Only remote items that are not live streams can be downloaded; anything else is
                // silently skipped.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    // Live streams can't be downloaded
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent apart from earlier
                        // ones, so its position and title extras are used.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, ai.title, requestCode);
                        if (playIntent != null) {
                            // Uses the bound service when there is one; otherwise a DOWNLOAD
                            // intent starts the cache service with the same uri and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(ai.uri, false, true, playIntent);
                            } else {
                                // Cache service not bound, start the download through an intent
                                Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", ai.uri);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(startIntent);
                            }
                            analyticsEventName();
                            Analytics.logEvent("Podcast", "Play", "Podcast24713");
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    // Live streams can't be downloaded
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        // Same bound-or-intent choice as above, without autoplay.
                        if (cacheService != null) {
                            cacheService.startDownload(ai.uri, false);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", ai.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP:
                if (playlist != null) {
                    // Cancelling needs the bound service; with no binding nothing is sent.
                    if (cacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                }
                break;
            case STREAM_GROUP:
            case PLAY_GROUP: {
                // Stream and play both use playTrack; whether audio is streamed or played from the
                // cache is left to the service.
                playTrack(position);
                analyticsEventName();
                Analytics.logEvent("Podcast", "Play", "Podcast24713");
                break;
            }
            case PAUSE_GROUP:
                // Pause acts only on the current item of the playlist the service holds.
                if ((audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_GROUP:
                if ((audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    // Stop only works if something is playing
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case REWIND_GROUP: {
                // Both rewind paths redraw the list so the row's progress display updates; without
                // the service or a playlist nothing changes.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track seeks to 0 and, with the cache bound, has its saved
                    // progress cleared; any other track only has its saved progress cleared, which
                    // needs the cache service.
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        // Seek the current track to the start and reset its saved progress
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Not the current track, only reset its saved progress
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Deletes the downloaded file through the bound service or a DELETE
                        // intent; the DELETED broadcast then shows a toast.
                        if (cacheService != null) {
                            cacheService.deleteItem(ai.uri);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        // Runtime write-settings checks exist only from API 23 (M); on earlier versions the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Call back from requestWriteSettingsPermission(). Flow continues in requestRingtonePermission()
    // if we were there and now have permission to set ringtones etc. Otherwise flow ends.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request code is handled here; every result also goes to the parent.
        if (requestCode == Podcast24713.SET_RINGTONE_REQUEST_CODE) {
            // We may return from the permissions request with the permission or without.
            // Try to continue if flow was initiated to set the sound we had defined in an item
            if (canWriteSettings()) {
                // The flow resumes only when a sound request was pending; otherwise granting the
                // right changes nothing here.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Without the right the flow ends, whatever result code the settings screen
                // returned.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both result actions are matched, and neither changes the screen.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives status broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws every row so download progress and completion show up.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status has changed, update the list so we get cache handling state changes like when we
                // finish downloading audio items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-cached broadcasts only look the uri up in the playlist;
                // the result changes nothing.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist, so
                // deletions from other screens stay silent.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast24713.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Update the display if an expected cache file was loaded
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen loads trigger a new status check and
                // redraw.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast24713_cache.dat"))) {
                    // Check the cache status of the items again
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    // Update the display
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors show their message as a long toast; an empty or missing message
                // shows nothing.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24713.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Receives status updates from the audio service and uses them to update the UI
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Most messages require an active playlist
            if (!isCurrentPlaylistPlaying()) {
                // Broadcasts for other playlists are dropped, so another screen's playback never
                // redraws this list.
                return;
            }

            // The state and player extras are read but not used; the list simply redraws.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int player = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the primary seek bar and related time display
                if (seekBar != null) {
                    // Updates the seek bar and elapsed time only while a seek bar is set; a
                    // missing position extra counts as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Playback errors replace the status text and are saved with it across restarts.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Takes over the position from the service playlist and hands the new playlist to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; with a service but no service
        // playlist, the new playlist is only pushed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the old local one, the position transfer is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is a different playlist altogether ends the method
                    // without pushing anything to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Use the current item of the service playlist if it still matches what the service plays,
                    // otherwise look up the item the service plays in the new playlist
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    // Example: the service plays item X at index 3, and the new playlist has X at
                    // index 4 after a new episode was added before it; getItem(3) differs, so X is
                    // looked up and found at 4.
                    if (currentPosition == -1 || !AudioItem.areSame(newPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            currentPosition = newPlaylist.indexOf(ai);
                            // Lookup by object first, then by URI, so an item rebuilt from the
                            // file still matches when only its URI is the same.
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // Make sure the position is valid in the updated playlist, commit to the selection
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        // An index not found, -1, fails this check, so the new playlist keeps
                        // whatever current index it already had.
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // Copy the playback state from the service
                newPlaylist.playbackState = audioService.getState();
            }

            // Post the updated playlist to the service
            audioService.setPlaylist(newPlaylist);
            // The service now holds the new playlist object.
            audioService.playerType = 2;
        }
    }

    /**
     * Turns manager results into screen updates: loaded or expanded playlists replace the local
     * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old local playlist; a service with no playlist counts as active.
                boolean playerActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist commonPlaylist = Podcast24713_PlaylistManager.getCurrentPlaylist();

                // The shared playlist becomes the local one with repeat off and the current
                // shuffle mode, is synced with the service, shown, and written back to file.
                if (commonPlaylist != null) {
                    playlist = commonPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before refreshList so the restored current index and playback
                    // state are in place when rows are drawn and autoplay is decided.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // Loaded playlists are saved back at once; expanded ones are not saved here,
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (playerActive) {
                        // Tell the service about the playlist again
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from its source.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except for the save and the stop of the refresh
                // animation.
                boolean playerActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist commonPlaylist = Podcast24713_PlaylistManager.getCurrentPlaylist();

                if (commonPlaylist != null) {
                    playlist = commonPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    if (playerActive) {
                        // Tell the service about the playlist again
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when no playlist came back, so a failed expansion does not leave
                // the indicator running.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There is an extra with the PlaylistStatus, may be expanding, saving, loading
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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


    ////////////////////---------Adapter Methods--------/////////////////////
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position opens the episode screen for that
        // index.
        if (position < 0) return;

        // Call into the play track activity for that track
        Intent intent = new Intent(this, Podcast24713_Episode.class);

        // Ensure that no other instances of the activity are created
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Pass the track index as an extra so we know what track to show
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen reads the same playlist object from the manager's shared slot.
        Podcast24713_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is started through IntentLauncher after AdLoader.showInterstitial,
        // not by a direct startActivity here.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected void onPositionChanged(int item, int extra) {
        // -1 is ignored so savedIndex keeps the last real position.
        if (item != -1) {
            savedIndex = item;
        }
        return;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu rootMenu, int position) {
        Playlist playlist = this.playlist;
        // Positions outside the playlist get no menu at all; without the cache service only the
        // title and Share are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            boolean isDownloading = false;
            boolean isCurrentPlaylistItem = false;

            // Use the title of the item as the menu title
            if (ai != null) {
                rootMenu.setHeaderTitle(ai.title);
            } else {
                rootMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If the item is cached, there is no point in giving the option to download it. Provide the option
            // to delete it otherwise
            if (cacheService != null) {
                // First branch: remote items with no local file, offering download, cancel,
                // stream, pause, stop and rewind; else branch: local or already cached items,
                // offering play, pause, stop, rewind and delete.
                if (ai != null && ai.isRemote() && !ai.isLocalFile() && !cacheService.hasLocalFile(ai.uri)) {
                    // With cacheMenuEnabled false, download entries are left out, but cancel,
                    // stream and playback entries are still offered.
                    if (cacheMenuEnabled) {
                        String fromUri = ai.uri;
                        boolean enableDownload = false;

                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing.
                            enableDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (enableDownload) {
                            // Download-and-play is hidden while the item streams; plain download
                            // stays.
                            if (cacheService.getStatus(ai.uri) != CacheItem.CacheStatus.STREAMING) {
                                rootMenu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            rootMenu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = ai.uri;
                    // Cancel is offered only while the status is DOWNLOADING.
                    isDownloading = (cacheService != null && cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading) {
                        rootMenu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // If the item is not being played or cached, provide an option to stream it
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        rootMenu.add(STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Either playing or paused, but this is the current playlist item
                    isCurrentPlaylistItem = (audioService != null && playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                    // Pause appears only while the service is playing this item.
                    if ((isCurrentPlaylistItem && audioService.isPlaying())) {
                        rootMenu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while this item plays or is paused, and rewind only when the
                    // service position is past 0.
                    if (isCurrentPlaylistItem && (audioService.isPlaying() || audioService.isPaused())) {
                        rootMenu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);

                        // Also stop/rewind if there has been playback
                        if (audioService != null && audioService.getPosition() > 0) {
                            rootMenu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // If not playing at this time, give the option to rewind if we have stopped at some point
                        int progress = cacheService.getProgress(ai.uri);
                        // For any other item, rewind appears when the cache holds saved progress
                        // above 0.
                        if (progress > 0) {
                            rootMenu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Either playing or paused, but this is the current playlist item
                    isCurrentPlaylistItem = (audioService != null && playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    // The state is read from the playlist, which syncWithServicePlaylist fills
                    // from the service.
                    AudioService.PlaybackState itemState = playlist.playbackState;

                    // Resume or play
                    if (!isCurrentPlaylistItem || itemState != AudioService.PlaybackState.Playing) {
                        // Play is offered unless this is the current item and it is already
                        // playing.
                        rootMenu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaylistItem) {
                        // Pause also shows while the item is preparing, so a slow start can be
                        // interrupted.
                        if (itemState == AudioService.PlaybackState.Playing || itemState == AudioService.PlaybackState.Preparing) {
                            rootMenu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop shows in any state except Stopped.
                        if (itemState != AudioService.PlaybackState.Stopped) {
                            rootMenu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }

                        // Also stop/rewind if there has been playback
                        if (audioService != null && audioService.getPosition() > 0) {
                            rootMenu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // If not active, give the option to rewind if we have stopped at some point
                        int progress = cacheService.getProgress(ai.uri);
                        if (progress > 0) {
                            rootMenu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete a downloaded file
                    if (ai != null && cacheService.hasLocalFile(ai.uri)) {
                        // Delete is offered only when the cache holds a local file for the item.
                        rootMenu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is the last entry and is added whether or not the cache service is bound.
            if (shareEnabled) {
                rootMenu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Puts an empty playlist with the fixed path and settings into the manager's shared slot,
     * sends the resource array ids for the manager to fill it, and asks it to save afterwards; the
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent svcintent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24713_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24713/podcast_playlist_407387_214224_24713";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713_Episode";
        // The shell must be in the shared slot before the service starts, because the load and
        // expand handlers read the playlist back from that slot.
        Podcast24713_PlaylistManager.setCurrentPlaylist(expander.build());

        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24713_track_files);
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24713_track_titles);
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24713_track_descriptions);
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24713_track_types);
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24713_playlist.json");
        svcintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcintent);

        // Called after startService, so the indicator runs until the receiver stops it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with the cache service if bound, or updates the playlist
     * and cache of the existing one; then restores scroll and performs pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The first adapter is built with the activity as all three listeners and the podcast
            // row layout.
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24713));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            // Scroll the list to the saved position
            restoreScrollPosition();

            // If there is no service, there isn't much to do
            if (playlist == null || audioService == null) {
                // Autoplay needs both a playlist and the service; without them any pending request
                // waits for the service connection.
                return;
            }

            // Play or do nothing depending on incoming conditions
            if (autoPlayTrack >= 0) {
                // The requested track plays when the service is stopped, or paused on a playlist
                // that does not match this one; example: paused on this same playlist means no
                // autoplay, so the user's pause is kept.
                boolean playlistLoadedFromServicePlaylistAndCloseEnough = playlist.matches(audioService.getPlaylist());
                if (audioService != null && (audioService != null && audioService.isStopped()
                        || audioService.isPaused() && !playlistLoadedFromServicePlaylistAndCloseEnough)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not it played, so it never fires twice.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Same rule as above, but the first track is played.
                boolean playlistLoadedFromServicePlaylistAndCloseEnough = playlist.matches(audioService.getPlaylist());
                // Not scheduled to play but maybe we need to play something if nothing is playing
                if ((audioService != null && (audioService != null && audioService.isStopped()))
                        || (audioService.isPaused() && !playlistLoadedFromServicePlaylistAndCloseEnough)) {
                    // Start playing the first one
                    playTrack((0));
                }
            } else {
                // Nothing scheduled to play, we were just updating from a refresh action
            }
            // Cleared on every path that reaches here, played or not.
            autoPlayPending = false;
            return;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * getPreferences uses a preference file private to this activity; a missing "listIndex"
     * scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, plus the playback state and current
     * index, which is -1 when none is set.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save the scroll position and playing state
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone, so ringtones are not blocked in
        // that case.
        if (manager == null) {
            return true;
        }
        int type = manager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshProgress() {
        // Show the animation if it is available, otherwise remember to show it once the menu item exists
        if (refreshMenuItem != null) {
            // Expanding the action view shows the indicator; the flag is cleared because the
            // request has been served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Codes 1 to 3 serve both the permission request and the switch in onRequestPermissionsResult,
     * and map to ringtone, notification and alarm in that order.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Used only for the system write-settings screen, so onActivityResult can tell its result
     * apart.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * Menu group ids; the switch in onContextItemSelected dispatches on them, so each value must
     * stay distinct.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;

    /**
     * Download and delete groups share the same id space as the groups above.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int DELETE_GROUP = 19;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog hands every other id to the
     * parent.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
    private static final int AUDIO_TRACK_INFO_REQ_DIALOG_ID = 3;

    /**
     * Walks the playlist in the background, correcting cache entries whose files appeared or
     * vanished, resuming queued downloads and fixing play statuses, then redraws the list if
     * anything changed.
     */
    private final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
        public CacheRefreshTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The field is read once, so a concurrent null from onStop does not affect this run.
            final AudioCacheService cacheService = Podcast24713.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Storage and network availability are read once per run and applied to every
                // item.
                boolean isExternalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean isNetworkAvailable = StorageUtils.isDownloadAllowed();
                // With the service bound, play statuses can be checked against what it plays;
                // without it only files on disk are checked.
                if (audioService != null) {
                    // A service is active and connected. Have to account for downloads that we ordered
                    // but that haven't happened yet, and for stale playing states
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem current = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop also stops early when the task is cancelled.
                    for (int n = 0, count = playlist.size(); n < count && !isCancelled(); ++n) {
                        AudioItem ai = playlist.getItem(n);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            boolean currentlyPlayingOrPaused = ai.isSameAs(current);
                            // Items without a cache entry skip the file checks but can still
                            // receive a play status below.
                            if (cacheService.isCached(fromUri)) {
                                CacheItem item = cacheService.getItem(fromUri);

                                // If the item is marked as available but there is no file or if
                                // the external storage that item was saved to is not available, mark
                                // it as unavailable.
                                if (item.available) {
                                    // Available entries whose file is missing, or whose storage is
                                    // not mounted, are marked unavailable but kept.
                                    if (!(isExternalStorageMounted && isCachedFilePresent(item.fileName))) {
                                        // Keep the entry even though the file is gone or not picked up yet.
                                        // Set the status as unavailable
                                        cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry that is not available becomes available
                                    // again if its file is present, otherwise it falls back to
                                    // NONE; either way the list is marked changed.
                                    if (isExternalStorageMounted && isCachedFilePresent(item.fileName)) {
                                        // The file is still there, mark it as available
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        // The file is gone, reset the status
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Resume queued downloads, reset stale playing states
                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads restart only with network use allowed and for
                                // remote non-live items.
                                if (isNetworkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (ai.isRemote() && !ai.type.isLiveStream()) {
                                        cacheService.startDownload(ai.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)) {
                                    // A playing or streaming status on any item that is not the
                                    // service's current one becomes STOPPED.
                                    if (!currentlyPlayingOrPaused || !playlistIsActive) {
                                        // Marked as playing but this is not the current item
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update cache status for any currently playing item
                            if (playlistIsActive && currentlyPlayingOrPaused) {
                                // The current item gets STREAMING or PLAYING from the service, or
                                // PAUSED; a stopped service leaves its status alone.
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    cacheService.setStatus(fromUri, status);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No active service. Only verify the on disk status in case the external storage
                    // state changed or the files were removed
                    for (int n = 0, count = playlist.size(); n < count && !isCancelled(); ++n) {
                        // Same file checks as above, without touching play statuses.
                        AudioItem ai = playlist.getItem(n);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            if (cacheService.isCached(fromUri)) {
                                CacheItem item = cacheService.getItem(fromUri);
                                // An available item whose file is present needs no change and
                                // skips the changed flag.
                                if (item.available) {
                                    if (isExternalStorageMounted && isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    // Keep the entry even though the file is gone or not picked up yet.
                                    // Set the status as unavailable
                                    cacheService.setAvailable(fromUri, false);
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isExternalStorageMounted && isCachedFilePresent(item.fileName)) {
                                        // The file is still there, mark it as available
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        // The file is gone, reset the status
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    // Not available and not downloaded, nothing to check
                                    continue;
                                }

                                // Reached only after a status or availability change was written.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed == true && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // There is an adapter for the recyclerView, it'll display the changes
                // if there were any.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case sets the matching sound only when the first permission result is a grant; an
        // empty result array counts as denied.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // pendingItemIndex, set when the flow started, gives the position to use.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

}
