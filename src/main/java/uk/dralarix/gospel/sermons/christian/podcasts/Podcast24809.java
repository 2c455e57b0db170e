/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * service fields are normally set only between those two calls. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Podcast24809_PlaylistManager, whose
 * broadcasts install it, sync it into the player, rebuild the adapter and trigger any pending
 * autoplay. Row context menus encode an action as the group id and a row as the item id, which
 * onContextItemSelected routes to the services. Track details are fetched by background tasks and
 * shown through two managed dialogs whose contents live in fields saved across recreation.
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
import java.util.Date;

/**
 * The activity is its own row click, context menu and adapter listener, so refreshList passes this
 * instance for those roles when it creates the PlaylistAdapter.
 */
public class Podcast24809
        extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{

    /**
     * When false, onCreateItemContextMenu leaves out the download-and-play (group 11) and download
     * (group 12) entries; the cancel, stream, play and rewind entries are not affected by it.
     */
    private static boolean downloadOptionsEnabled = true;   // set to false to disable download

    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate sharedGate = new AndromoActivity.AdGate();

    /**
     * Passed to AppUtils.getActivityName when share text has nothing better to describe.
     */
    int startIndex = -1;

    /**
     * The list the RecyclerView shows. Replaced whenever the playlist manager broadcasts LOADED or
     * EXPANDED, and swapped for the player's own instance when the bound player already holds an
     * equal list.
     */
    private Playlist playlist;

    /**
     * Last text written by setStatusText; saved in onSaveInstanceState and written back to the
     * title view in onCreate.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; binding is asynchronous, so
     * most paths test it for null before use.
     */
    private AudioService player;
    private AudioServiceReceiver playerReceiver;
    /**
     * Remembers which sound kind (1 ringtone, 2 notification, 3 alarm) a permission request is
     * for, across the confirm dialog, the system settings screen and the permission callback; -1
     * means nothing pending.
     */
    private int storageRequestCode = -1;
    /**
     * Row index whose audio should become the sound once permission is granted; reset to -1
     * together with storageRequestCode.
     */
    private int storageRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily in setStatusText and cleared in onStop and playEpisode, so the next status
     * update finds the view again.
     */
    private TextView titleView;
    private int seekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * Last seek request reported through onPositionChanged, ignoring -1.
     */
    private int seekRequest;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceStarted marks a player bind already in flight, so a second onStart before
     * onServiceConnected does not bind again; onStop clears both flags only after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceStarted = false;
    /**
     * Same pairing as the player flags: cacheStarted stops a duplicate start and bind before
     * cacheConnection reports, cacheBound is true while connected.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * These three gate context-menu groups 1, 2 and 3 in onContextItemSelected; while false the
     * selection is consumed and nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls both adding the share entry (group 4) to row menus and acting on it.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed from the menu.
     */
    private boolean actionsVisible = true;

    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from background callbacks touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Latest cache reconciliation task; a new one is created on each service connection and each
     * cache LOADED broadcast, and onStop cancels it.
     */
    private CacheRefreshTask refreshTask;
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none; consumed once by
     * onServiceConnected or refreshList, whichever finds both player and playlist first.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService: on connect it reconciles this screen's playlist with
     * whatever the service already holds, then starts a cache refresh and any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; the cast assumes the bound
            // service is an AudioService.
            player = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            if (playlist != null && player != null) {
                Playlist playerPlaylist = player.getPlaylist();
                // An empty player adopts this screen's list. If the player already holds an equal
                // list, that instance replaces ours so the rows show the player's current index
                // and state. A different non-empty list is left in place, so another podcast keeps
                // playing.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    player.setPlaylist(playlist);
                    player.playerType = 2;
                    player.setActive(true);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    player.playerType = 2;
                    player.setActive(true);
                    // The adapter may not exist yet if the playlist manager has not delivered a
                    // list; refreshList will pick up the player's instance later.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                refreshTask = new CacheRefreshTask();
                if (refreshTask != null)
                    refreshTask.execute();
                // Autoplay waits for the connection because playEpisode needs the player. A
                // specific track from the intent wins over autoPlayPending; for example
                // AutoPlayTrack 3 plays row 3 and clears both markers so it happens once.
                if (autoPlayTrack >= 0) {
                    playEpisode(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playEpisode(0);
                    autoPlayPending = false;
                }
            }
            // The player is now known, so onPrepareOptionsMenu can decide whether "go to current
            // track" is visible.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; player keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: selects and merges the cache files, hands the cache
     * to the adapter so rows show download state, and reconciles cache records with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this podcast's own file merged into it;
            // onStart repeats the same pair on later starts while still bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24809_cache.dat");
            // Re-activates the player only when it is playing this same list, so another screen's
            // playback is left as it is.
            if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist())) {
                player.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            refreshTask = new CacheRefreshTask();
            if (refreshTask != null)
                refreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the cached adapter snapshot and detaches the cache from the rows, since its
            // records can no longer be read.
            pendingAdapterItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast picks the CacheSnapshot overload of setCache for the null argument.
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Visibility follows the flag before it flips, so because the flag starts false the
            // first run hides the text and each later run alternates.
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (progressSeekBar != null) {
                    // A position of -1 is shown as 0:00 while the bar itself still receives -1.
                    int position = player.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reschedules itself only while the player reports playing; once
                    // paused or stopped it ends and something else has to post it again.
                    if (player.isPlaying())
                        progressSeekBar.postDelayed(Podcast24809.this.progressUpdater, 1000L);
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when html is non-null and differs from lastBadHtml, the page that
     * TrackInfoDownloadListener.onError last recorded. onPrepareDialog starts a StreamInfoTask
     * only when this returns true for the stream URI.
     */
    private boolean hasNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Called from TrackInfoDownloadListener, possibly away from the main thread, so it clears the
     * task markers at once and posts all dialog work to handler. A null result or the
     * TrackInfo2.empty() instance (compared by reference) yields only the item title and no server
     * section.
     */
    void scheduleTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    // Server details are joined with the platform line separator: the online or
                    // offline status line, then current listeners, peak, maximum and bitrate, five
                    // lines in all.
                    String shoutcast = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title; with an empty song title only the item title is
                        // used.
                        if (description.length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + description;
                        else
                            trackInfoTitle = item.title;
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += (lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcast += (lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcast += (lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcast += (lineBreak + getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream metadata carries no artist, album or year, so those are blanked,
                    // which makes onPrepareDialog hide their rows; the scroll offset starts at the
                    // top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are all set before showDialog because onPrepareDialog reads them
                    // to fill the view.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text shaped "Title (artist, album, date) uri" inside the listening_to string,
     * leaving out missing parts. Example: title "Hope", no artist, album "Series" and a date give
     * "Hope (Series, <short date>) <uri>". Without a title only the URI is used, and with neither
     * the format argument is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasDate) {
                            // Dates are parsed from the item's text and shown with the locale's
                            // abbreviated date format.
                            Date date = DateParser.parse(pubDate);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details += album;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // At this point the title is non-empty, so title and URI are separated by one
                // space.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the mode to the player and the playlist, stores the enum name under REPEAT_MODE in
     * the preferences file named after SoundBoardActivity, and toasts message when one is given;
     * menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (player != null)
            player.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the mode is on disk before
                // the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so repeated taps update a single toast's
            // text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up on first use, so it works whether or not the layout was ready
     * earlier.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Undoes updateProgressAction: collapses the refresh item's action view and clears the
     * deferred request, so a later menu rebuild does not restart the spinner.
     */
    private void stopMenuProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Publishes the current playlist through the manager's static setter and only then starts the
     * SAVE action naming this podcast's JSON file, so the list is in place before the request is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.action.SAVE", null, this, Podcast24809_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24809_playlist.json");
        Podcast24809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with id as request code. PendingIntents
     * whose intents differ only in extras match each other, so callers pass a fresh
     * RequestCodes.next() to keep each track's intent distinct.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int index, String title, int id) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, id, intent, 0);
    }

    /**
     * PLAY intent for AudioService carrying track index, player type 2, playlist id when a list
     * exists, the manager's action prefix and an optional title, plus a PendingIntent that starts
     * the manager's LOAD of this podcast's saved JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24809_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        Intent loadIntent = Podcast24809_PlaylistManager.createLoadIntent(context, "Podcast24809_playlist.json");
        // A fresh request code keeps this load intent from matching one created earlier with
        // different contents.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Written by the download listener, which may run on another thread, and read on the main
     * thread; volatile makes the write visible there.
     */
    volatile String lastBadHtml;
    /**
     * State of the two track-info dialogs: pendingTrack is the item being looked up, trackInfoTask
     * its background job, and the trackInfo strings and scroll offset are what onPrepareDialog
     * shows and onSaveInstanceState carries across recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrack;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's views.
     */
    private View trackInfoView;
    /**
     * Requests playing row 0 once both player and playlist are ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the list comes from the playlist manager, which enables loading, saving,
     * refreshing and the onRestart resync; false when onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework retains state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is meant to be up; saved so the dialog state survives
     * recreation, and cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Opens the episode screen for the tapped row, clearing any copy above it in the back stack,
     * after publishing the playlist to the manager; the launch goes through AdLoader's
     * interstitial. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0)
            return;
        Intent intent = new Intent(this, Podcast24809_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast24809_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }


    /**
     * Keeps the last real seek request; -1 means the update carried none.
     */
    @Override
    protected final void onPositionChanged(int seekRequest, int duration) {
        if (seekRequest != -1)
            this.seekRequest = seekRequest;
    }

    /**
     * Builds a per-row menu whose group id names the action and item id the row, decoded later by
     * onContextItemSelected. Without a bound cache service only the share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null) {
            boolean isSamePlaylist = player != null && playlist.isSamePlaylist(player.getPlaylist());
            // Remote downloadable items that have no local cached file get the download-oriented
            // entries; local files and items already stored locally take the else branch with
            // play, pause, stop, rewind and delete.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                String key = item.uri;
                if (downloadOptionsEnabled) {
                    CacheItem.CacheStatus status;
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing. Example: status STREAMING still offers plain download
                    // but not download-and-play.
                    boolean isdownloadable = cacheService != null
                            && (status = cacheService.getStatus(key)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (isdownloadable) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the item's download is in progress.
                boolean isdownloading = cacheService != null && cacheService.getStatus(key) == CacheItem.CacheStatus.DOWNLOADING;
                if (isdownloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheStatus status;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean isstreamable = cacheService != null
                        && (status = cacheService.getStatus(key)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                if (isstreamable) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause needs the player to hold this list with this row as its current index and
                // be playing right now.
                boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
                if (isPlaying && player.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop covers a playing or paused current row, with rewind when its position is
                // past 0; for other rows rewind appears only when the cache holds saved progress
                // above 0.
                if (isPlaying && (player.isPlaying() || player.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (player != null && player.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
                // Local items read the playlist's stored playback state instead of querying the
                // player.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is current and Playing. Example: a current row
                // in Paused state offers play, stop and, with position past 0, rewind, but not
                // pause.
                if (!isPlaying || state != AudioService.PlaybackState.Playing)
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                if (isPlaying) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (player != null && player.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache has a local file for the item.
                if (item != null && cacheService.hasLocalFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added for every row when allowed, even without a bound cache.
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }


    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24809_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads show here is decided by the shared gate, queried with the key "none".
        return sharedGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base ads and then the banner into contentAdLayout; onCreate also loads a banner
     * into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, banner);
    }

    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermission. If write access
     * is now granted and a request is remembered, it continues to the storage-permission step; if
     * not, the remembered request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (storageRequestCode != -1 && storageRequestType != -1) {
                    requestStoragePermission(storageRequestCode, storageRequestType);
                }
            } else {
                storageRequestCode = -1;
                storageRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Each action is sent to the service as an intent built from
     * the player's own action strings, so nothing happens while the player is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this list to the player and starts PLAY at the playlist's current index,
            // or 0 without a playlist.
            if (player != null) {
                player.setPlaylist(playlist);
                player.playerType = 2;
                Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24809");
            }
        } else if (id == R.id.pause) {
            if (player != null) {
                Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (player != null) {
                Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player holds this list, previous and next go through the service; otherwise
            // only the playlist's cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode; a
            // missing playlist counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Item id carries the row and group id the action, as set in onCreateItemContextMenu; item id
     * -1 and unknown groups go to the superclass. Every handled group returns true, even when a
     * guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1)
            return super.onContextItemSelected(item);
        int category = item.getGroupId();

        // Track info
        if (category == 6) {
            // Records the row and shows the fetching dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(which);
                if (selectedItem != null) {
                    pendingTrack = selectedItem;
                    showDialog(DIALOG_FETCHING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logPlay = false;
        switch (category) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. Write-settings
            // access is checked first: when granted it goes straight to the storage permission
            // step, otherwise a dialog leads to the system settings screen and onActivityResult
            // resumes.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, which);
                    } else {
                        requestSettingsPermission(1, which);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, which);
                    else
                        requestSettingsPermission(2, which);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, which);
                    } else {
                        requestSettingsPermission(3, which);
                    }
                }
                break;
            // Shares plain text describing the chosen row through the system chooser; problems
            // with the list or row are reported by toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            String key = describeItem(selectedItem);
                            if (key.length() == 0)
                                key = getString(R.string.listening_to, AppUtils.getActivityName(this, startIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, key);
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
            }
            // Download then play: a PLAY PendingIntent with a fresh request code is given to the
            // cache service as its autoplay intent. Without a bound cache the same request is sent
            // as a DOWNLOAD intent with AUTOPLAY set. Live streams are excluded.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int actionId = RequestCodes.next();
                        PendingIntent pendingIntent = buildPendingIntent(this, playlist, which, selectedItem.title, actionId);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with no autoplay, through the bound cache when present or a DOWNLOAD
            // intent otherwise; live streams are excluded.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(selectedItem.uri, false);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache; without it the selection does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Streaming and playing both go through playEpisode; whether the item streams or plays
            // from a file is left to the player.
            case 14:
            case 15:
                playEpisode(which);
                logPlay = true;
                break;
            // Pause and stop act only when the row is the player's current index on this same
            // list; the player is marked active first so it handles the intent as this screen's
            // player.
            case 16: {
                if (player != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(which);
                    if (isPlaying) {
                        player.playerType = 2;
                        player.setActive(true);
                        startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
                    }
                }
                break;
            }
            case 17: {
                if (player != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(which);
                    if (isPlaying) {
                        player.playerType = 2;
                        player.setActive(true);
                        startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                    }
                }
                break;
            }
            // Current row: seek to 0 and clear saved progress. Other rows: only clear saved
            // progress, which needs the bound cache. Rows are redrawn only when one of these
            // happened.
            case 18: {
                if (player != null && playlist != null) {
                    boolean ok = false;
                    boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    boolean isPlaying = isSamePlaylist && playlist.isCurrentIndex(which);
                    if (isPlaying) {
                        player.playerType = 2;
                        player.setActive(true);
                        player.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(which);
                            this.cacheService.setProgress(uri, 0);
                        }
                        ok = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(which);
                        cacheService.setProgress(uri, 0);
                        ok = true;
                    }
                    if (ok) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, through the bound cache when present or a DELETE intent
            // otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only the download-and-play, stream and play actions count as plays for analytics.
        if (logPlay) {
            Analytics.logEvent("Podcast", "Play", "Podcast24809");
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh-action state, then obtains the playlist: if
     * the manager is idle it either asks it to load the saved JSON (expandable lists) or builds
     * the list from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24809_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Every row has the same height, so RecyclerView can skip re-measuring itself when the
        // data changes.
        recyclerView.setHasFixedSize(true);         // fixed height views
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight lookup counts as showing track info, which later makes the
            // playlist load use a max age of 0.
            if (pendingTrack != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, this instance waits for its broadcast
        // instead of sending another request; only a fresh launch recomputes expandability, and
        // the spinner comes back if expansion is running.
        boolean isLoading = Podcast24809_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24809_track_types, R.array.Podcast24809_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Sent as the max-age extra: a day on a normal launch, 0 when the instance is
                // recreated with the track-info dialog involved. Example: a rotation while the
                // dialog is up loads with max age 0.
                long threshold = !showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(threshold);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays under
                // this podcast's asset path, with manual source, repeat off and the episode class
                // name, then shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24809/podcast_playlist_407387_214224_24809";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Podcast24809_track_files, R.array.Podcast24809_track_titles, R.array.Podcast24809_track_descriptions, R.array.Podcast24809_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = currentShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809_Episode";
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24809_track_types, R.array.Podcast24809_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24809_PlaylistManager.isExpanding(this))
                updateProgressAction();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Remembers the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

    }
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * Managed dialogs are created once per id and reused; their content is filled in
     * onPrepareDialog. OK or cancel on the track-info dialog clears showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_FETCHING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running lookup and removes the dialog so
                // the next showDialog creates a new one; with no task recorded the cancel changes
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                       @Override
                                                       public void onCancel(DialogInterface dialog) {
                                                           if (trackInfoTask != null) {
                                                               trackInfoTask.cancel(true);
                                                               trackInfoTask = null;
                                                               pendingTrack = null;
                                                               removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                                           }
                                                       }
                                                   }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * progressWhenReady remembers a spinner request made before the menu existed;
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Inflates the list menu, pins or removes share, and keeps the refresh item only for
     * manager-backed lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (actionsVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If expansion started before the menu was built, the spinner is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's createOptionsMenu helper.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup and drops the player reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        player = null;
        super.onDestroy();
    }

    /**
     * ok tracks whether the item was handled here; unknown ids, both shuffle items and repeat
     * items without a playlist fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            }
            // Opens the episode screen only when the player holds this list and has a current
            // index; the break inside the if skips the toast.
            case R.id.goto_current_track:
                if (playlist != null && player != null) {
                    boolean ofCurrentAlbum = playlist.isSamePlaylist(player.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (ofCurrentAlbum && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast24809_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24809_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    ok = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    ok = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    ok = false;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                ok = false;
                break;
            // The scroll position is saved first because refreshList restores it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24809");
                break;
            // With an active player the text is "listening to" the now-playing text (skipping the
            // no_track placeholder) plus the current URI; otherwise the playlist's current item is
            // described; as a last resort the activity name is used.
            case R.id.share: {
                String key = "";
                if (player != null && player.isActive()) {
                    String title = player.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        key = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null) {
                        if (key.length() > 0)
                            key += " ";
                        key += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    key = describeItem(playlist.getCurrentItem());
                }
                if (key.length() == 0)
                    key = getString(R.string.listening_to, AppUtils.getActivityName(this, startIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, key);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (player != null) {
                    Intent stopIntent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                ok = false;
                break;
        }
        return ok || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and a playback snapshot each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and shows or hides each optional section (artist,
     * album, year, server details, description). For the wait dialog, starts the lookup for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }
                // Each section has a heading, a divider line and a text view, shown together or
                // set GONE together when the value is empty.
                View heading, line;
                TextView textView;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restoring the scroll offset is posted so it runs after the newly set
                        // text is laid out.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Three lookup paths: live streams query stream info, or show empty info at once when
            // hasNewHtml is false; assets are read through an AssetFileDescriptor; anything else
            // is fetched by URI. A missing pendingTrack posts the error toast instead.
            AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrack = item;
                        TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    scheduleTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrack = item;
                TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String key = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set; for example folder
                        // "pod" and uri "a.mp3" open "pod/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + key : key;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                            handler.post(new TrackInfoEmptyRunnable(this, item));
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null)
                handler.post(new TrackInfoErrorRunnable(this));
        }
    }

    /**
     * "Go to current track" is visible only when the player holds this list and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = playlist != null && player != null;
            boolean isSamePlaylist = visible && playlist.isSamePlaylist(player.getPlaylist());
            int currentIndex = visible ? playlist.getCurrentIndex() : -1;
            visible = isSamePlaylist && currentIndex != -1;
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match storageRequestCode; on grant the remembered row becomes the ringtone,
     * notification or alarm sound. The remembered request is cleared afterwards whether or not
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(storageRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(storageRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(storageRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        storageRequestCode = -1;
        storageRequestType = -1;
    }

    /**
     * Remembers the request, then: already granted sets the sound at once and clears it; if the
     * system wants a rationale a confirm dialog comes first; otherwise permission is requested
     * directly.
     */
    private void requestStoragePermission(int requestCode, int which) {

        storageRequestCode = requestCode;
        storageRequestType = which;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read here because the click arrives later than the
                                // call; the listener's own which is the button, not the row.
                                ActivityCompat.requestPermissions(Podcast24809.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storageRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                storageRequestCode = -1;
                                storageRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        storageRequestCode = -1;
                        storageRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setRingtone(storageRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(storageRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(storageRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            storageRequestCode = -1;
            storageRequestType = -1;
        }
    }

    /**
     * For manager-backed lists, resyncs on return: an EXPANDED status triggers another expansion,
     * SAVED reloads with a one-day max age, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24809_PlaylistManager.readStatus(this);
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

    /**
     * Marks that the framework is keeping state across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads, including LastBad7Html; the dialog's
     * scroll offset is read live from its scroll view while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player with BIND_AUTO_CREATE and both starts and binds the cache service; the
     * started flags prevent duplicate binds until onStop. Then registers four local receivers,
     * each guarded so a repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceConnected && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after this activity
            // unbinds, until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24809_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null)
                broadcastManager.registerReceiver(playerReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the refresh task, unbinds both
     * services, detaches the cache from the adapter, asks for the cache to be saved and
     * unregisters all receivers. Clearing the started flags lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24809_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);
        // Runs before cacheService is cleared below, so the current instance is passed along.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        progressSeekBar = null;
        stopMenuProgress();
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button constant; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)  {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager to load this podcast's saved JSON, passing the allowed age in
     * milliseconds; the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.action.LOAD", null, this, Podcast24809_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24809_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shuffle mode applied to lists built in onCreate and expandPlaylist and to lists received
     * from the playlist manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (player != null)
                shuffleMode = player.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index stored by saveListPosition, or the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * A result of -1 (no row fully visible) is stored as 0. The playlist's playback state name and
     * current index are stored alongside in the same private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Adapter cache snapshot; cleared when the cache service disconnects.
     */
    private CacheSnapshot pendingAdapterItem;

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and
     * with the player: stale availability flags are corrected, downloaded records with no file
     * drop to NONE, queued downloads resume when allowed, and PLAYING or STREAMING marks move to
     * the item that is really current. It returns whether anything changed, so onPostExecute
     * redraws the rows once.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            // The field is read once, since the main thread may clear it in onStop while this
            // runs.
            final AudioCacheService cacheService = Podcast24809.this.cacheService;
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // Without external storage no file counts as present, so every available record is
                // marked unavailable on this pass.
                boolean keepFiles = StorageUtils.isExternalStorageAvailable();
                boolean resumeQueued = StorageUtils.isDownloadAllowed();
                if (player != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(player.getPlaylist());
                    // A non-null placeholder gives isSameAs something to compare against when the
                    // player is on another list.
                    AudioItem currentItem = AudioItem.empty();
                    if (isPlaylistPlaying)
                        currentItem = player.getCurrentItem();
                    int size = playlist.size();
                    // isCancelled is checked on each item, so a cancel from onStop ends the pass
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isCached(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                boolean available;
                                // A record flagged available whose file is missing is marked
                                // unavailable. Example: a file deleted outside the app gives
                                // setAvailable false and a change.
                                if (cacheItem.available) {
                                    available = keepFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        cacheService.setAvailable(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    available = keepFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        cacheService.setAvailable(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // Queued items resume downloading when downloads are allowed;
                                // otherwise PLAYING or STREAMING on an item that is not current on
                                // this list becomes STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else {
                                    if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlaylistPlaying || !isCurrent) {
                                            cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current item's status follows the player: streaming or playing
                            // while it plays, PAUSED while paused.
                            if (isPlaylistPlaying && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else
                                        cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    dataChanged = true;
                                } else if (player.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a bound player only the file checks run; play statuses are left as
                    // they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.isCached(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.available) {
                                    boolean available = keepFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        cacheService.setAvailable(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = keepFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        cacheService.setAvailable(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * A cancelled task or an unchanged result skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Expands the refresh item's action view to show progress; with no menu yet it sets
     * progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateProgressAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Stores the text so it survives recreation and shows it in the track title view when that
     * exists.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    /**
     * Checks external storage, the playlist and the row index, then rejects live streams and, on
     * devices without telephony, the ringtone type; otherwise starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failure shows a toast, most naming the sound
     * type.
     */
    private void setRingtone(int which, int type) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has the item and the player is bound, sends
     * PLAY with the index and any saved progress as SEEK_TO. Example: saved progress 0 still adds
     * SEEK_TO 0, while a negative value leaves it out.
     */
    private void playEpisode(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.playerType = 2;
            player.setActive(true);
            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", which);
            if (cacheService != null) {
                String uri = item.uri;
                int position = cacheService.getProgress(uri);
                if (position >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            }
            startService(intent);
            titleView = null;
            // The player reference outlives a disconnect, so this rebinds when the connection was
            // lost.
            if (!serviceConnected) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the rows, deletions toast only for URIs in
     * this playlist, a LOADED for either of this screen's two cache files reruns the
     * reconciliation, and non-empty error messages are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast24809.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the shared cache file and this podcast's own file trigger a refresh here.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24809_cache.dat"))) {
                    refreshTask = new CacheRefreshTask();
                    if (refreshTask != null)
                        refreshTask.execute();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24809.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True when the bound player holds a list equal to this screen's.
     */
    private boolean isPlaylistPlaying() {
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }

    /**
     * Drops every broadcast while the player is on another list, so this screen does not react to
     * another podcast's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time text only while the bar exists;
                // onStop clears it.
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Player errors replace the title text through setStatusText, so they also survive
                // recreation.
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Remembers the request and asks the user; OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles, and Cancel or dismissal drops
     * the request.
     */
    private void requestSettingsPermission(int requestCode, int which) {
        this.storageRequestCode = requestCode;
        this.storageRequestType = which;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        storageRequestCode = -1;
                        storageRequestType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener dialogCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        storageRequestCode = -1;
                        storageRequestType = -1;
                    }
                };
        showConfirmDialog(message, dialogListener, dialogCancelListener);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types used in this class to their display names and throws
     * IllegalArgumentException for any other type.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Publishes a playlist built with the same settings as in onCreate, then asks the manager to
     * EXPAND from the four resource arrays and save the JSON afterwards. The spinner starts here
     * and stops on EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24809_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24809/podcast_playlist_407387_214224_24809";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809_Episode";
        Podcast24809_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24809_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24809_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24809_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24809_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24809_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateProgressAction();
    }

    /**
     * Creates the adapter on first use, even with no cache bound yet, and otherwise swaps in the
     * current list and cache; then restores the scroll position and handles autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24809));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }
        restoreScrollPosition();
        // Autoplay starts only when the player is stopped, or paused on another list, so it does
        // not interrupt current listening; the markers are cleared either way. With no player the
        // markers stay for onServiceConnected.
        if (playlist != null && player != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                // && binds tighter than ||: playback starts when the player is stopped, or when it
                // is paused on a different playlist.
                if (player.isStopped() ||
                        player.isPaused() && !isSamePlaylist) {
                    playEpisode(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() ||
                        player.isPaused() && !isSamePlaylist) {
                    playEpisode(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }

    }

    // Hands a newly loaded playlist to the player, keeping the player's current track when it plays the same list
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // When the player holds a different but equal list object, its current track is found in
        // the new list: at the same index if the item there matches, else by item equality, else
        // by URI. Example: a refresh adds an episode at the top, the playing item moves from 2 to
        // 3 and the index follows it.
        if (player != null && newPlaylist != null) {
            Playlist currentPlaylist = player.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the player's list matches this screen's current list object, the index is not
                // recomputed.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int idx = currentPlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(idx) || !AudioItem.areSame(newPlaylist.getItem(idx), player.getCurrentItem())) {
                        AudioItem item = player.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1)
                                idx = newPlaylist.indexOfUri(item.uri);
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx))
                        newPlaylist.setCurrentIndex(idx);
                }
                // Copies the player's state so the rows show whether the current item is playing.
                newPlaylist.playbackState = player.getState();
            }
            player.setPlaylist(newPlaylist);
            player.playerType = 2;
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist with repeat OFF and the current shuffle
     * mode, sync the player, rebuild the rows and refresh the menu; LOADED also saves the list
     * back. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status only stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: a player with no list or an
                // equal list also adopts the new one.
                boolean isPlaying = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast24809_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        player.setPlaylist(playlist);
                        player.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast24809_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        player.setPlaylist(playlist);
                        player.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopMenuProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopMenuProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listener for asset and remote lookups: clears the wait dialog, fills artist, album and year
     * from the result (empty strings when it is null), blanks the server section and shows the
     * info dialog.
     */
    static final class TrackInfoCallbackImpl implements TrackInfoTask.Listener {

        final Podcast24809 podcast;

        final AudioItem item;

        TrackInfoCallbackImpl(final Podcast24809 aPodcast, final AudioItem aItem) {
            this.podcast = aPodcast;
            this.item = aItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo) {
            podcast.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            podcast.trackInfoScrollY = 0;
            podcast.trackInfoTitle = item.title;
            if (trackInfo != null) {
                podcast.trackInfoArtist = trackInfo.artist;
                podcast.trackInfoAlbum = trackInfo.album;
                podcast.trackInfoYear = trackInfo.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            // The fields are updated before showDialog so the dialog shows the new values.
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used by {@link Podcast24809} to display track information. It keeps the HTML for some result
     * codes and schedules track info to be displayed to the user.
     */
    static final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {

        final Podcast24809 podcast;

        final AudioItem item;

        TrackInfoDownloadListener(final Podcast24809 aPodcast, final AudioItem aItem) {
            this.podcast = aPodcast;
            this.item = aItem;
        }

        /**
         * Only codes -3 and -1 record the page; other codes leave lastBadHtml as it was, and
         * nothing is shown from here.
         */
        @Override
        public final void onError(final String html, final int code) {
            if (code == -3 || code == -1) {
                podcast.lastBadHtml = html;
            }
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo) {
            // Delegates to scheduleTrackInfo, which posts the dialog work to the main thread.
            podcast.scheduleTrackInfo(item, trackInfo);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description; posted when an asset
     * cannot be opened.
     */
    static final class TrackInfoEmptyRunnable implements Runnable {

        final Podcast24809 podcast;

        final AudioItem item;

        TrackInfoEmptyRunnable(final Podcast24809 aPodcast, final AudioItem aItem) {
            this.podcast = aPodcast;
            this.item = aItem;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            podcast.trackInfoScrollY = 0;
                podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the wait dialog is prepared with no pending track: closes the wait dialog and
     * shows an error toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Podcast24809 podcast;

        TrackInfoErrorRunnable(final Podcast24809 aPodcast) {
            this.podcast = aPodcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            Toast.makeText(podcast, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
