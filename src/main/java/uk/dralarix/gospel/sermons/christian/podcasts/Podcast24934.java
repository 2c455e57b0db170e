/*
 * An Android screen that lists podcast episodes in a RecyclerView, plays them through a bound
 * AudioService and shows and changes their download state through a bound AudioCacheService. The
 * playlist is either built at once from the page's resource arrays or requested from
 * Podcast24934_PlaylistManager through service intents. The manager's results come back as local
 * broadcasts, and the new playlist is read through the manager's static getter. onStart binds both
 * services and registers four local receivers, and onStop saves state, unbinds and unregisters
 * them, so those steps must stay paired. Context-menu entries use their group id as an action code
 * and their item id as the track index, and onContextItemSelected routes on both. Setting a
 * ringtone runs through the write-settings screen and then the storage permission before
 * SetRingtoneService is started.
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

public class Podcast24934 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * a second registration from happening while one is live.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Most recently started cache reconciliation task. It is replaced when the player or cache
     * service connects and when a cache LOADED broadcast arrives, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Static, so it is shared by every instance of this screen; when false, the context menu
     * offers no download entries (groups 11 and 12).
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static ad rule object; shouldShowAds asks it with the placement name "none".
     */
    private static AdGate adPolicy = new AdGate();
    /**
     * One Toast object is reused by setRepeatMode, so quick repeated presses change the text of
     * the same toast instead of queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Item whose track info the progress dialog (id 3) is fetching. It is saved as
     * "GettingTrackInfo" so a recreated screen can restart the fetch, and it is cleared when the
     * info dialog is shown or the fetch is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Running track info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Live stream URI compared by isNewHtml; when the pending item's URI equals it, no stream info
     * download is started and an empty info dialog is shown instead. It is volatile and survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager has to expand. It decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the list and service are ready; it is consumed and cleared by
     * the first of onServiceConnected or setupList that acts on it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Kept so the first fully visible row can be stored as "listIndex" in onPause and scrolled
     * back to after a list reload.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu exists and when the page has no
     * refresh action. startRefreshAnimation expands its action view to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner should run while the menu item does not exist yet.
     * onCreateOptionsMenu starts it once the item exists, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes the item. It is
     * set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Context Menu
    private boolean canSetRingtone = false;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 (ringtone, notification, alarm) in
     * onContextItemSelected.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Adds the share entry (group 4) to each row's context menu and lets onContextItemSelected act
     * on it.
     */
    private boolean showShareOption = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showTrackMenu = true;

    // Download
    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;

    // Service
    private Playlist playlist;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; most methods check it
     * for null because the binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together keep onStart and playTrack from binding the player
     * twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same role as serviceBinding for the cache service: set before bindService in onStart and
     * reset in onStop.
     */
    private boolean cacheConnecting;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheState;

    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Play mode read from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    // Status text
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * Task callbacks use it to reach the dialogs from there.
     */
    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Last seek position reported to onPositionChanged; a position of -1 does not overwrite it.
     */
    private int pendingSeek;

    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no item text is
     * available.
     */
    int sourceId = -1;
    /**
     * Remembers a ringtone-style request (1 ringtone, 2 notification, 3 alarm) and its track
     * across the permission prompt and the settings screen. Both fields go back to -1 once the
     * request is handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is read from the live view when state
     * is saved and applied through a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open. OK and cancel clear it; it is saved so a recreated
     * screen can load its playlist at any age and show the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once and takes priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding callbacks. They reconcile the screen's playlist with the one the service
     * already holds before any auto-play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the result of get() is tested for null
            // in the check below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // set up list and play a track if requested
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // Three cases: a service with no tracks takes this playlist; a service holding the
                // same playlist keeps its own copy, which this screen and the adapter then adopt
                // so index and state agree; a service playing another playlist is left untouched.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(pl)) {
                    // service already holds this playlist, so use its copy
                    playlist = pl;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) listAdapter.setPlaylist(pl);
                }
                // The service state is now known, so cache statuses are reconciled against it.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // An explicit track wins over autoPlayFirst, and both requests are cleared so
                // setupList cannot start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate whether "go to
            // current track" is visible.
            Podcast24934.this.supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service binding callbacks. They point the service at its cache files, hand it to the
     * adapter and start a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast24934.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast24934.this.cacheBound = true;
            // Selects the shared cache file first, then merges this page's own cache file into it;
            // loadAndMerge depends on the cache that selectCache has just chosen.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24934_cache.dat");
            // If the player already holds this playlist, it is marked active again now that cached
            // files can be used.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }
            // wire cache to adapter
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            // With the cache attached, the rows can show each episode's download status.
            if (listAdapter != null) listAdapter.setCache(audioCacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast24934.this.cacheBound = false;
            // Both the snapshot and the adapter's cache are dropped so nothing keeps using the
            // disconnected service.
            cacheState = null;
            // remove cache reference from adapter
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Flashes the current-time label by alternating its visibility. Starting with blinkVisible
     * false, the first run hides the label and sets the flag to true, and the next run shows it
     * again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, then reschedules itself one second
     * later while the service reports playing; once it stops playing the loop ends until something
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
                if (seekBar != null) {
                    // get seek bar position from audio service
                    int pos = audioService.getPosition();
                    // A position of -1 means no position is available: the bar is set to -1 and
                    // the label reads "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        // The label is looked up lazily and cached, because the view may not be
                        // reachable when the runnable is created.
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
        }
    };

    /**
     * Collapses the refresh action view and clears the flag, so a later onCreateOptionsMenu does
     * not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    // save playlist
    private void savePlaylist() {
        Context context = this;
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.SAVE",
                null, context, Podcast24934_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24934_playlist.json");
        Podcast24934_PlaylistManager.setCurrentPlaylist(playlist);
        context.startService(intent);
    }

    // get intent to play a single track
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // get intent to play a single track
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24934_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        // get playlist if it's not in local memory
        Intent reloadIntent = Podcast24934_PlaylistManager.createLoadIntent(context, "Podcast24934_playlist.json");
        // A fresh request code keeps this reload PendingIntent separate from ones built for other
        // tracks.
        int reloadCode = RequestCodes.next();
        PendingIntent pi = PendingIntent.getService(context, reloadCode, reloadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pi);

        return intent;
    }

    /**
     * Builds the share sentence from an item. With title T, album A and artist R and no date it
     * yields T (A, R) followed by a space and the URI; with no title it uses only the URI. The
     * result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear) {
                            // A date text is parsed and formatted as an abbreviated date for the
                            // current locale; the album, artist or date part comes first without a
                            // leading comma.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // Separates the bracketed details from the URI that follows.
                if (title.length() > 0) title += " ";
                description = title + item.uri;
            }
            else {
                String link = item.uri;
                if (link != null && link.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager to LOAD the saved playlist file, passing the maximum accepted age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Context context = this;

        // load playlist if one exists
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.LOAD",
                null, context, Podcast24934_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24934_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        context.startService(intent);
    }

    /**
     * The same listener receives both buttons and tells them apart by the button id. The cancel
     * listener covers back presses and outside touches, which neither button sees.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast24934.this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Can be called from a task callback, so the UI work is posted to the handler. The pending
     * fields are cleared first so a state save during the post does not restart the fetch.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24934.this.removeDialog(3); // progress dialog
                    String shoutcast;
                    String eol = System.getProperty("line.separator");
                    // The empty info is compared by reference with TrackInfo2.empty(), so only the
                    // shared empty instance counts as no info.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        // put stream server info (status, listeners, bitrate) in shoutcast section
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Each stream server figure goes on its own line, and a nonzero online
                        // value chooses the online status text.
                        shoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three sections for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the bound service, to the local playlist and to shared
     * preferences stored under "REPEAT_MODE". A message is shown only when one is given, so the
     * menu paths pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // set repeat mode in service
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // update playlist state
            playlist.repeatMode = repeatMode;
        }

        // save repeat mode in shared prefs
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on this thread, so the value is on disk before the
                // toast appears.
                editor.commit();
            }
        }

        // show message
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns false for a null URI, so no stream info download is started for an item without a
     * URI.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The text is stored before the view lookup so it survives recreation (saved as "StatusText")
     * even when the view is missing. playTrack and onStop clear the cached view so it is looked up
     * again.
     */
    private void setStatusText(String text) {
        statusText = text; // save status text for config changes etc

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    // copy the service's play position into a newly loaded playlist and hand it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is searched only when the service's playlist does not match the old
                // one and yet is the same playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // find the item that is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the new list holds the same item there.
                    // Otherwise the item is searched by identity and then by URI; for example, if
                    // one episode was inserted at the top, the item at index 3 differs and the
                    // search finds it at 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one outside the list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Paused or playing state follows the service so the list draws the right
                // controls.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // ask user for permission to save files on the phone
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // save request code and track index for later
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // do we have permission?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // need to ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24934.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        else {
            // already have permission to save files
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no later callback will finish this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen that lets this package write settings, with request code 50.
     * onActivityResult continues with requestStoragePermission when the setting was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // save request code and track index for later
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // set soundType to RingtoneManager.TYPE_RINGTONE etc.
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // soundTypeName throws for types other than the three RingtoneManager
                        // types, and every caller here passes one of those three.
                        Toast.makeText(Podcast24934.this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast24934.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(Podcast24934.this, SetRingtoneService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);

                        Podcast24934.this.startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(Podcast24934.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Podcast24934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Podcast24934.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the current index, hands the playlist to the service and starts the service's play
     * action with the track index. It binds the player with the same intent if it is not bound
     * yet.
     */
    private void playTrack(int index) {
        // set playlist index
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is taken from the adapter, so without an adapter nothing is played even
            // though the playlist index has moved.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // play from cache if possible
            audioService.setActive(true);
            // restart playback
            Context context = this;
            final Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            // resume from the saved position
            if (audioCacheService != null) {
                // A stored cache progress of zero or more is sent as SEEK_TO, so playback
                // continues where the episode was left; a negative value sends no seek.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }
            context.startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String soundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    // ask the playlist manager to download and expand the playlist
    private void refreshPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24934_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24934/podcast_playlist_407387_214224_24934";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934_Episode";
        // A freshly built playlist with the page path, manual source, OFF repeat and the episode
        // item class is what the manager receives.
        Podcast24934_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24934_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24934_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24934_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24934_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24934_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache. It then
     * restores the scroll position and handles a pending auto-play request.
     */
    private void setupList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24934);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCache(audioCacheService);
            }
        }
        // scroll to saved position in newly loaded list
        restoreScrollPosition();
        // play a track if requested
        if (playlist != null && audioService != null) {
            // playlistChanged is true when the service holds this same playlist. The track starts
            // when the service is stopped, or when it is paused on a different playlist; a pause
            // on this playlist is left alone. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                // auto-start specified track if not already playing
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                // start playing first track if not already playing
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to the top row (0).
     */
    private void restoreScrollPosition() {
        // read last scroll position from storage
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION), together with
     * the playback state name and current track. It is called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        // save scroll position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0; // not available
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True only when the player is bound and holds the same playlist. It decides whether prev and
     * next go through the service and whether player broadcasts are handled.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p))
                return true;
        }
        return false;
    }

    // sound setting utils
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime grant for writing settings, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // returns true if the device has a phone radio, so a ringtone can be used
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone radio; only PHONE_TYPE_NONE blocks setting
        // a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // checks whether external storage is mounted
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a shared card reports false.
        String stat = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(stat);
    }

    /**
     * With a menu item, the spinner starts now and the flag is cleared. Without one, the flag is
     * set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        // refresh button doesn't exist when animation is started in onCreate()
        boolean spinLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinLater = false;
        }
        else
            spinLater = true;
        refreshSpinning = spinLater;
    }

    /**
     * Negative indexes such as NO_POSITION are ignored. The list reaches the episode page through
     * the manager's static setter. CLEAR_TOP closes the activities above an existing episode page
     * in the task instead of stacking another one. The launch runs through
     * AdLoader.reset().
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        // open the episode page
        Context context = this;
        final Intent intent = new Intent(context, Podcast24934_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24934_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode intent is wrapped in an IntentLauncher and handed to
        // AdLoader.showInterstitial, which gets the activity as context.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Only real positions are kept; -1 leaves the last pendingSeek in place.
     */
    @Override
    protected final void onPositionChanged(int seekPosition, int duration) {
        if (seekPosition != -1)
            this.pendingSeek = seekPosition;
    }

    /**
     * Builds the row menu. The group id is the action code and the item id is the track index,
     * which onContextItemSelected reads back. Without a cache service, only the share entry can
     * appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {

                // stream & download
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status;
                        // Downloading is offered only when the episode is not queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // DOWNLOAD & PLAY
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);

                            // DOWNLOAD
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // CANCEL DOWNLOAD
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

                    // STREAM
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream)
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

                    // compute whether this track is the service's current track
                    boolean thisTrackIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    // is this track playing?
                    if (thisTrackIsPlaying && audioService.isPlaying()) {
                        // PAUSE
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // is track playing or paused?
                    if (thisTrackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        // STOP
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        // REWIND
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    else {
                        // REWIND
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                }
                else {
                    // compute whether this track is the service's current track
                    boolean thisTrackIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    // This branch reads the playlist's stored playback state instead of asking the
                    // service, so it follows the state copied in syncServicePlaylist.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered for every row except the current one while it plays.
                    if (!thisTrackIsPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        // PLAY
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (thisTrackIsPlaying) {
                        // PAUSE
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        // STOP
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        // REWIND
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    else {
                        // REWIND
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // DELETE
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }

            // SHARE
            if (showShareOption)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /** AndromoActivity methods */
    @Override
    protected final boolean isHomeActivity() { return false; }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityType() { return "Podcast"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Podcast24934_activity_title); }

    /**
     * Ads are allowed or refused by the shared AdGate rule for the "none" placement.
     */
    @Override
    protected final boolean shouldShowAds() { return adPolicy.isAllowed(this, "none"); }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * Runs the base ad loading, then puts a banner in this layout's contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. Other codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: // returned from write settings screen
                // does the changed setting allow writing settings now?
                if (canWriteSettings()) {
                    // has a pending request been saved?
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // repeat pending request
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // The setting was refused, so the saved request is dropped.
                    pendingRequestCode = -1;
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

    /**
     * Play, pause and stop are sent to the service as start intents whose action comes from the
     * service. Prev and next go through the service when it plays this playlist, and otherwise
     * move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // restart playback
                    Context context = this;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                    // Falls back to track 0 when there is no playlist.
                    int an_index = 0;
                    if (playlist != null)
                        an_index = playlist.getCurrentIndex();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", an_index);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    context.startService(intent); // play() is called in onStartCommand()
                    Analytics.logEvent("Podcast", "Play", "Podcast24934");
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Context context = this;
                    final Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
                    context.startService(intent); // pause() is called in onStartCommand()
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Context context = this;
                    final Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    context.startService(intent); // stop() is called in onStartCommand()
                }
            }
            else if (buttonId == R.id.prev) {
                // is item playing in audio service?
                if (isPlayingThisPlaylist()) {
                    Context context = this;
                    Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
                    context.startService(intent);
                }
                else {
                    // not playing, so change playlist index directly
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Podcast24934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                // is item playing in audio service?
                if (isPlayingThisPlaylist()) {
                    Context context = this;
                    final Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
                    context.startService(intent);
                }
                else {
                    // not playing, so change playlist index directly
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Podcast24934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Shuffle
            else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle toggle works from the value getShuffleMode returns.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // toggling
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }


            // Repeat
            else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts
                // from OFF, so the first press chooses ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; // initial

                // toggle through OFF -> SINGLE -> ALL -> OFF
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
    }

    /**
     * The item id carries the track index and the group id carries the action set in
     * onCreateItemContextMenu. Handled groups return true, and unknown groups or NO_POSITION fall
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            int contextMenuId = item.getGroupId();
            switch (contextMenuId) {

                // share
                case 4:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(trackIndex);
                            if (contextItem != null) {
                                String shareText = describeItem(contextItem);
                                // An empty share text is replaced by the listening_to sentence
                                // built around this page's activity name.
                                if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                            AppUtils.getActivityName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(Podcast24934.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Podcast24934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;

                // set ringtone
                case 1:
                    // Writing settings has to be allowed first; requestWriteSettingsPermission
                    // opens the settings screen, and onActivityResult then calls
                    // requestStoragePermission with the saved code and track.
                    if (canSetRingtone) {
                        // request permission
                        if (canWriteSettings())
                            requestStoragePermission(1, trackIndex);
                        else
                            // requestStoragePermission() will be called after return from settings activity
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                // set notification sound
                case 2:
                    if (canSetNotification) {
                        // request permission
                        if (canWriteSettings())
                            requestStoragePermission(2, trackIndex);
                        else
                            // requestStoragePermission() will be called after return from settings activity
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                // set alarm sound
                case 3:
                    if (canSetAlarm) {
                        // request permission
                        if (canWriteSettings())
                            requestStoragePermission(3, trackIndex);
                        else
                            // requestStoragePermission() will be called after return from settings activity
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                // download and play
                case 11:
                    // Download and play. A PendingIntent for playing this track is given to the
                    // cache service so playback can begin when the download ends. Without a bound
                    // cache service, the same request is sent as a DOWNLOAD start intent with
                    // AUTOPLAY set.
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLiveStream()) {
                            // start downloading
                            int playRequestCode = RequestCodes.next();
                            // A new request code per press keeps the PendingIntents of different
                            // tracks apart.
                            PendingIntent intent = buildPlayPendingIntent(this, playlist, trackIndex, contextItem.title, playRequestCode);
                            if (intent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.startDownloadWithAutoplay(contextItem.uri, false, true, intent);
                                else {
                                    // start AudioCacheService
                                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", contextItem.uri);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24934");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // download
                case 12:
                    // Plain download: live streams and non-remote items are skipped, and an
                    // unbound cache service gets a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLiveStream()) {
                            // start downloading
                            if (audioCacheService != null)
                                audioCacheService.startDownload(contextItem.uri, false);
                            else {
                                // start AudioCacheService
                                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", contextItem.uri);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs the bound cache service; without it, the press does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null)
                            audioCacheService.cancelDownload(contextItem.uri);
                    }
                    break;

                // stream, play
                case 14:
                // Stream and play both go through playTrack, which resumes from the stored cache
                // progress.
                case 15:
                    playTrack(trackIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast24934");
                    break;

                // pause
                case 16:
                    // Pause and stop act only on the current track of the playlist the service
                    // holds, so a stale menu for another row cannot pause some other track.
                    if (audioService != null && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // stop
                case 17:
                    if (audioService != null && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // rewind
                case 18:
                    // Rewind seeks the service to 0 for the current track and resets the stored
                    // progress to 0 for any track. The list is redrawn when either of these
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean thisTrackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (thisTrackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                        }
                        boolean positionReset = thisTrackIsPlaying;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            // refresh list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // delete
                case 19:
                    // Delete goes to the bound cache service, or is sent as a DELETE start intent
                    // when the service is not bound.
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(contextItem.uri);
                            else {
                                // start AudioCacheService
                                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", contextItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;


                // show track info
                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog(3) then picks
                    // the info task that fits the item.
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            pendingAudioItem = contextItem;
                            showDialog(3);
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

    /**
     * Sets up the list, restores dialog and spinner state, reads the auto-play request, and then
     * either asks the manager for the playlist or builds it from resources. Player and cache
     * binding are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Podcast24934.this);

        setActivityTitle(R.string.Podcast24934_activity_title);

        // setup recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore previous track info if config changed
        boolean onscreenDialog = false;
        // Restores what onSaveInstanceState wrote; onscreenDialog is true when the info dialog or
        // its progress dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            onscreenDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            onscreenDialog |= (pendingAudioItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading or expanding, no second request is sent and the result
        // arrives by broadcast. Otherwise expandable playlists are loaded from the saved file and
        // other playlists are built here.
        if (!Podcast24934_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast24934_track_types, R.array.Podcast24934_track_files);
            if (playlistExpandable) {
                // need to enable refresh action
                needRefreshAction = true;
                // load saved playlist (any age if a dialog is being restored)
                loadPlaylist(showingTrackInfo || onscreenDialog ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24934/podcast_playlist_407387_214224_24934";
                builder = builder.fromResources(this,
                        R.array.Podcast24934_track_files,
                        R.array.Podcast24934_track_titles,
                        R.array.Podcast24934_track_descriptions,
                        R.array.Podcast24934_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934_Episode";
                playlist = builder.build();
                // A built playlist needs no manager round trip, so the list is filled at once.
                setupList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24934_track_types, R.array.Podcast24934_track_files);
            if (Podcast24934_PlaylistManager.isExpanding(this)) {
                // start spinner so user knows background processing is happening
                startRefreshAnimation();
            }
        }

        // Lets the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // record screen rotation if available
        Display display = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the progress dialog. The
     * system keeps each created dialog until removeDialog, so removeDialog(3) makes the next
     * showDialog(3) build a new one; onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2: // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) { showingTrackInfo = false;}
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {showingTrackInfo = false;}
                        })
                        .create();
                break;

            case 3: // progress dialog while track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops the task and forgets the item, so no info
                // dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            Podcast24934.this.removeDialog(3); // progress dialog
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

    /**
     * Inflates the options menu, places or removes the share action, and keeps the refresh item
     * only when the page needs it. The base class may add its own entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showTrackMenu) {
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

        // refresh action only for expandable playlists
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The spinner was requested before the item existed; it can start now that the item
            // does.
            if (refreshSpinning) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // include AndromoActivity options if there are any
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info task and drops the service reference; unbinding is done in onStop.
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
     * Handles options. Share prefers the service's now-playing text and current URI, then the
     * local current item, then the activity name. Shuffle items report false so the base class
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        Intent i = null;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Context context = this;
                    final Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    context.startService(intent); // stop() is called in onStartCommand()
                }
                break;
            case R.id.share:
                String shareText = "";
                // The service text is skipped when it equals the no_track string, so the share
                // does not say it is listening to no track.
                if (audioService != null && audioService.isActive()) {
                    String npText = audioService.getNowPlayingText();
                    if (npText != null && npText.length() > 0
                            && !npText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, npText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getActivityName(this,
                            sourceId));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                break;
            case R.id.refresh:
                // The scroll position is saved first so setupList can return to it after the
                // expanded list arrives.
                saveScrollPosition();
                refreshPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24934");
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    ok = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    ok = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    ok = false;
                break;
            case R.id.shuffle_mode_off:
                ok = false;
                break;
            case R.id.shuffle_mode_on:
                ok = false;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // playlistChanged is true when the service holds this same playlist; with a
                    // current index, that episode's page opens, and otherwise the no_current_track
                    // toast shows.
                    boolean playlistChanged = playlist.isSamePlaylist(pl);
                    int playingIndex = playlist.getCurrentIndex();
                    if (playlistChanged && playingIndex != -1) {
                        i = new Intent(this, Podcast24934_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", playingIndex);
                        Podcast24934_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                ok = false;
                break;
        }
        // Items this method did not handle fall through to the base class.
        return ok || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // save scroll position
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * For id 2, fills each section of the info layout and hides the ones with no text. For id 3,
     * starts the task that fits the pending item: stream info for live streams, asset file info
     * for assets, and remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // TITLE
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // ARTIST
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // ALBUM
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                // YEAR
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                // SHOUTCAST
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                // DESCRIPTION
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // get info about the pending item if present
            final AudioItem pendingItem = pendingAudioItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream URI equal to lastBadHtml is not downloaded again; an empty
                    // info dialog is shown instead.
                    if (isNewHtml(pendingItem.uri)) {
                        // download stream info
                        pendingAudioItem = pendingItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfoDialog(pendingItem, info);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(pendingItem.uri);
                        return;
                    }
                    showTrackInfoDialog(pendingItem, TrackInfo2.empty());
                    return;
                }
                pendingAudioItem = pendingItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfoDialog(pendingItem, info);
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String audioUrl = pendingItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder is put in front of the asset name, so folder audio
                        // and URI a.mp3 give audio/a.mp3; an empty or missing folder uses the URI
                        // alone.
                        String assetPath = (audioFolder != null && !"".equals(audioFolder)) ? (audioFolder + "/" + audioUrl) : audioUrl;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and an empty
                        // info dialog is posted in place of an error.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfoDialog(pendingItem, TrackInfo2.empty());
                            }
                        });
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(pendingItem.uri);
                return;
            }
            // With no pending item there is nothing to fetch; the removal is posted so it runs
            // after the progress dialog's show call has returned.
            if (handler != null) handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24934.this.removeDialog(3); // progress dialog
                }
            });
        }
    }

    /**
     * Shows "go to current track" only when the bound service holds this same playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                if (playlistChanged && playingIndex != -1) {
                    show = true;
                }
            }
            item.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the saved ringtone-style request when the first result is a grant; every
     * other code goes to the base class. The saved request is cleared in both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status starts a new
     * expansion, and a SAVED status loads the file if it is no older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24934_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED){
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll is taken from the live view
     * only while that dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save track info details for config change
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and starts and binds the cache service, then registers
     * the four local receivers. The guards keep a second onStart from binding or registering
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Context context = this;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, context, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // started as well as bound so it keeps running after unbind
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24934_cache.dat");
        }

        // register for cache status changes
        if (cacheReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, receiverFilter);
        }

        // register for player changes
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
        }

        // register for setting ringtones, notifications and alarm sounds
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
        }

        // register for playlist manager results
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds both
     * services and unregisters the receivers. View references are dropped because they are looked
     * up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes of the playlist file do
        // not overlap.
        if (playlistExpandable && !Podcast24934_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // disconnect adapter from cache
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) listAdapter.setCache((CacheSnapshot) null);

        // save cache if it has been modified
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reconciles the cache entry of every item in the page list with the files on storage and,
     * when the player is bound, with what the player is doing. doInBackground runs on a worker
     * thread and reads audioCacheService once, since onStop clears it while a pass may still run.
     * Each loop pass checks isCancelled().
     */
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {

        public CacheSyncTask() {
            super();
        }

        /**
         * Returns whether any cache entry changed, so onPostExecute redraws the list only when
         * needed.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            AudioCacheService audioCacheService = Podcast24934.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // Storage and download availability are read once per pass.
                boolean sdCardEnabled = StorageUtils.isExternalStorageAvailable();
                boolean downloadingEnabled = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean serviceThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // get service's item to see which list item is playing
                    AudioItem svcItem = (serviceThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            // see if playlist item is the service's current item
                            boolean playlistItemIsServiceItem = item.isSameAs(svcItem);

                            // cache state sync
                            if (audioCacheService.isCached(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                // A row marked available whose file is gone loses the mark. A
                                // DOWNLOADED row without the mark gets it back when its file
                                // exists, and is reset to NONE when the file is missing.
                                if (cacheItem.available) { // marked as downloaded: unmark if the file is missing
                                    boolean fileIsValid = (sdCardEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileIsValid) {
                                        audioCacheService.setAvailable(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileIsValid = (sdCardEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileIsValid)
                                        audioCacheService.setAvailable(filename, true);
                                        // handle file missing
                                    else
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are restarted only when downloading is allowed
                                // and the item is remote and not a live stream.
                                if (downloadingEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    // restart queued downloads
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    if (!serviceThisPlaylist || !playlistItemIsServiceItem) {
                                        // item is no longer playing in the service
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // copy playing state from the service
                            if (serviceThisPlaylist && playlistItemIsServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // streaming mode
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        // playing mode
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    // update paused state
                                    audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }

                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // check cached status
                            String filename = item.uri;
                            if (audioCacheService.isCached(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                if (cacheItem.available) {
                                    boolean fileIsValid = (sdCardEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileIsValid) {
                                        audioCacheService.setAvailable(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileIsValid = (sdCardEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileIsValid)
                                        audioCacheService.setAvailable(filename, true);
                                    else
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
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
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged(); // trigger update of all views
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: status changes redraw the list, a delete of an episode in this
     * playlist shows a toast, a reload of either cache file starts a new sync pass, and errors
     * with a message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(actionName)) {
                // redraw to show new cache status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(actionName)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionName)) {
                // file is now downloaded
                String fromFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromFilename);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(actionName)) {
                String fromFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromFilename) != -1)
                        Toast.makeText(Podcast24934.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(actionName)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only this page's two cache files trigger a new sync; loads of other cache files
                // are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24934_cache.dat"))) {
                    // cache loaded: sync list state with it
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged(); // redraw list to show cache status icons
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(actionName)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(actionName)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24934.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts only while the service plays this playlist, so broadcasts for
     * other pages' playlists do not change this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            // listen only while the service plays this playlist
            if (Podcast24934.this.isPlayingThisPlaylist()) {

                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(actionName)) {

                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(actionName)) {
                    if (seekBar != null) {
                        // The reported position moves the seek bar and label directly, without
                        // waiting for progressUpdater's next tick.
                        int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(pos));
                    }
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(actionName)) {
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(actionName)) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A player error replaces the status text, which is kept for recreation as
                    // well.
                    if (message != null) Podcast24934.this.setStatusText(message);
                }
            }
        }
    }

    // receiver for set ringtone service messages
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(actionName)) {

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(actionName)) {

            }
        }
    }

    /**
     * Handles manager results: a loaded or expanded playlist replaces the shown one, a missing
     * saved file starts an expansion, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {

                // a playlist has been loaded from local storage: use it for the list and the audio service

                // hand the new playlist to the service if it holds no playlist or this one
                boolean switchPlaylist = true;
                // && binds tighter than ||, so the switch is off when there is no service, or when
                // the service holds a non-null playlist that differs from the old one. The test
                // runs before the playlist is replaced below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    switchPlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist starts with repeat OFF and the current shuffle mode,
                    // whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // copy play state from audio service's playlist
                    syncServicePlaylist(playlist);
                    // update track list
                    setupList();
                    // The merged result is written back to the file; the expanded path does not
                    // save here because its request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast24934.this.supportInvalidateOptionsMenu();
                }

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // no saved playlist found, so refresh list
                refreshPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {

                // new playlist has been expanded: use it for the list and the audio service

                boolean switchPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    switchPlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // copy play state from audio service's playlist
                    syncServicePlaylist(playlist);
                    // update track list
                    setupList();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast24934.this.supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934.PlaylistManager.broadcast.ERROR".equals(actionName)) {

                // an error occurred
                String errorStatusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (errorStatusText != null) {
                    // valueOf throws IllegalArgumentException when the text names no
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here, by
                    // stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusText);
                    switch (errorStatus) {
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
}
