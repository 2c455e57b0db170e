/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads for it through
 * two bound services: AudioService plays tracks, and AudioCacheService keeps a download and cache
 * record for each uri. The playlist comes from Podcast24856_PlaylistManager, either loaded from a
 * saved JSON file or expanded from asset and resource arrays. The manager reports back through
 * local broadcasts, which PlaylistManagerReceiver turns into a new playlist field, a hand-over to
 * the service and a list refresh. onStart binds both services and registers four receivers, and
 * onStop saves, unbinds and unregisters them, so the service fields are usable only between those
 * two calls. CacheSyncTask brings cache records in line with files on disk and with the player,
 * while the context-menu and options-menu handlers send play, pause, stop, download, delete, share
 * and set-as-sound requests, and track details appear through a progress dialog whose background
 * fetch fills the info dialog.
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
import java.lang.ref.WeakReference;
import java.util.Date;

/*
 * This version of the main activity screen is for a podcast-style navigable audio playlist.
 */
public class Podcast24856 extends AndromoActivity
    implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Single Toast reused by setRepeatMode. It is created on the first message that has text, and
     * later messages only replace its text before showing it.
     */
    private Toast toast = null;

    // Keys for saving/restoring SharedPreferences values.
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Written by saveScrollPosition next to the scroll index: the playlist's playback state name
     * and its current index.
     */
    private static final String KEY_STATE_NAME = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private int savedTrackIndex = -536870913;
    private int savedTrackOffset = -536870913;

    // playlist data
    private Playlist playlist;
    private CacheSnapshot playlistRows;

    // Assets/resources must specify playlist items, and may provide additional information about them
    private static final String PLAYLIST_FOLDER = "Podcast24856";
    /**
     * Joined to PLAYLIST_FOLDER with a slash to form the asset path that both expandPlaylist and
     * the fixed-list branch of onCreate give to PlaylistExpander.
     */
    private static final String PLAYLIST_ASSET = "podcast_playlist_407387_214224_24856";
    /**
     * Name of the saved playlist file. Every LOAD, SAVE and EXPAND request carries it, and
     * createPlayIntent embeds a load request for it so the audio service can reload the list by
     * itself.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24856_playlist.json";
    /**
     * This screen's own cache record file. It is merged into the shared cache with loadAndMerge
     * each time the cache service connects, or when onStart finds the service already bound.
     */
    private static final String CACHE_FILENAME = "Podcast24856_cache.dat";
    /**
     * Shared cache file, selected before the per-screen file is merged. A LOADED broadcast naming
     * either file starts a new cache sync.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed as itemClassName to the playlist builders in expandPlaylist and onCreate.
     */
    private static final String audioItemTypeAsString = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856_Episode";

    private static final String EXTRA_TRACK_INDEX = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
    /**
     * Extra key in the PlaylistManager namespace, not this activity's own; it carries
     * PLAYLIST_FILENAME on load, save and expand requests.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Written to AudioService.playerType next to each setPlaylist call this screen makes, and sent
     * as EXTRA_PLAYER_TYPE on start and play intents.
     */
    private static final int PLAYER_TYPE = 2;

    // View elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Player status
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not call bindService a second time while the
     * first connection is still pending.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private boolean blinkVisible = false;
    /**
     * Last error text shown in the title line. It is saved in the instance state and shown again
     * in onCreate.
     */
    private String statusText;

    // service
    private AudioService audioService;
    /**
     * Bound cache service. It is null until cacheConnection connects and is set back to null in
     * onStop.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All four receivers are registered with it in onStart and removed from
     * it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean showDownloadOptions = true;
    private static AndromoActivity.AdGate modeChecker = new AndromoActivity.AdGate();
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread, where they can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    int lastSelectedIndex = -1;
    /**
     * Most recent sync task. Each startCacheSync replaces it with a new task, and onStop cancels
     * the one it holds.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Neither broadcast needs any handling here.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the field and
     * goes to the service and the adapter, a missing saved list starts an expansion from assets,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist only if it has none or already has this one.
                boolean autoPlay =
                    (audioService != null) &&
                        (   (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist)  );
                // autoPlay was computed above against the old field value, before the replacement
                // below. Repeat is reset to OFF and shuffle comes from getShuffleMode, overriding
                // the values the loaded list carries.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the list through its static current playlist, not through
                // the intent. A null result leaves the screen as it was.
                Playlist fromLoader = Podcast24856_PlaylistManager.getCurrentPlaylist();
                if (fromLoader != null) {
                    playlist = fromLoader;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is set, because it compares the
                    // service's list against the field playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written straight back through the manager's SAVE action
                    // under PLAYLIST_FILENAME.
                    savePlaylist();
                    // Hands the list to the service again when the service had no list, or had the
                    // same list before this load.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // Redraws the options menu so that the go-to-current-track item matches the
                    // new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the asset and resource
                // arrays. PLAYLIST_EXPANDED or ERROR follows.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay =
                    (audioService != null) &&
                        (   (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist)  );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist fromExpander = Podcast24856_PlaylistManager.getCurrentPlaylist();
                if (fromExpander != null) {
                    playlist = fromExpander;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Unlike the load path, this path has no savePlaylist call, because
                    // expandPlaylist already asked the manager to save after expanding.
                    refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the animation that expandPlaylist started, whether or not the manager
                // returned a list.
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The extra must be the name of a PlaylistStatus constant, because valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure stops the refresh animation. Other error
                        // statuses leave the screen as it is.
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
     * Gives the service the new playlist, keeping its current track when it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the audio service is bound. onServiceConnected later gives the
        // service the field playlist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist originalPlaylist = audioService.getPlaylist();
            // A service with no list simply takes the new one, and no index is carried over.
            if (originalPlaylist != null) {
                Playlist.prepare();
                // Compares against the field playlist, which both receiver paths have already set
                // to newPlaylist. When the two match, the index search is skipped and only the
                // playback state is copied.
                if (!originalPlaylist.matches(playlist)) {
                    // A service holding a different playlist is left alone: the method returns
                    // before setPlaylist, so the service keeps its list.
                    if (!originalPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keeps the service's current index when the new list has the same item there.
                    // Otherwise it looks for the item first by identity, then by uri. Example: the
                    // service is on index 3 playing item X and the new list has X at index 5, so
                    // areSame fails at 3, indexOf gives 5, and 5 becomes current.
                    int currentIndex = originalPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // Only an index that isValidIndex accepts is applied. A failed search leaves
                    // the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copies the player's state, so that onCreateItemContextMenu, which reads
                // playlist.playbackState, matches the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Stop the refresh animation (if it's running) and remember the new state.
     */
    private void stopRefreshAnimation() {
        // refreshMenuItem is null until onCreateOptionsMenu finds the refresh item, and it is null
        // again when the refresh action is not wanted.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not start the
        // animation again.
        refreshInProgress = false;
    }

    /**
     * Ask the PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {
        // Sends the SAVE action to Podcast24856_PlaylistManager with the file name only. The list
        // itself does not travel in the intent.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.action.SAVE",
            null, this, Podcast24856_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The list goes through the manager's static current playlist, so it is set before
        // startService delivers the SAVE intent.
        Podcast24856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps createPlayIntent as a service PendingIntent, which download-and-play uses as its
     * autoplay intent. The caller supplies a fresh request code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent i = createPlayIntent(context, playlist, index, title);
        // With flags 0, an equal intent under the same request code would reuse an existing
        // PendingIntent with its old extras, so each call uses its own request code.
        return PendingIntent.getService(context, requestCode, i, 0);
    }

    /**
     * Builds an AudioService PLAY intent that does not depend on this activity. It carries the
     * track index, the player type, the playlist id, the manager's action prefix, an optional
     * title, and a PendingIntent that loads the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra(EXTRA_TRACK_INDEX, index);
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

        // Without a playlist no id extra is added, so the service gets only the index.
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24856_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        // The service can load the saved playlist itself when it no longer has it.
        Intent loadIntent = Podcast24856_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A new request code on each call keeps this load PendingIntent from being shared with
        // earlier ones.
        PendingIntent pIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pIntent);
        return intent;
    }

    /*
     * "Listening to" text: title (album, artist, date) and the uri, or only the uri when there is no title.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        // A null item produces the listening_to text with an empty argument.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Builds "title (album, artist, date)". Example: title Sermon, album Series, no
                // artist, and a date gives "Sermon (Series, <short date>)". With only an artist it
                // gives "Sermon (Speaker)". With no album, artist or date there are no brackets at
                // all.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasDate) {
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short localized date
                            // without a time.
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        // The date is the only value inside the brackets here, so no comma comes
                        // before it.
                        Date releaseDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // title is non-empty on this branch, so exactly one space always separates it from
                // the uri.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;

                result = title;
            } else {
                // Without a title only the uri is used, or an empty string when the uri is null or
                // empty.
                String description = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
                result = description;
            }
        }
        // Every path wraps the result in the listening_to resource string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, with maxAge sent as MAX_AGE_MILLISECS. The
     * result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.action.LOAD",
            null, this, Podcast24856_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Checked by onContextItemSelected before the matching ringtone, notification or alarm action
     * runs.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Controls both the Share context-menu item in onCreateItemContextMenu and its handler in
     * onContextItemSelected.
     */
    private boolean canShare = true;
    /**
     * When true, the share options item is shown on the action bar with an icon; when false, it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok_cancel_onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, ok_cancel_onClickListener)
            .setNegativeButton(android.R.string.cancel, ok_cancel_onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to handler, so the dialog calls
     * run on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog takes its place.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String newline = System.getProperty("line.separator");
                    String shoutcastInfo;
                    // TrackInfo2.empty() is compared by reference; it marks the no-info case that
                    // AssetErrorRunnable and known-bad streams use.
                    if (info != null && info != TrackInfo2.empty()) {
                        // A non-empty song title goes under the item title after a blank line.
                        // Example: item "Live" with song "Hymn" gives "Live", two line separators,
                        // then "Hymn".
                        trackTitle = info.getSongTitle().length() > 0? item.title + newline + newline + info.getSongTitle(): item.title;
                        // Five lines of stream status: online or offline (online is any value
                        // other than 0), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastInfo =
                                getString(info.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackShoutcast = shoutcastInfo;
                    // Streams carry no tag fields, so artist, album and year are cleared and
                    // onPrepareDialog hides those rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // The scroll position goes back to the top for a new item. Only a dialog
                    // restored from saved state keeps its earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set when the track arrays describe a list the manager can expand. It decides whether
     * onCreate loads the list or builds it, and whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the list are ready. It is cleared when
     * onServiceConnected or refreshList acts on it.
     */
    private boolean autoPlayPending;

    /**
     * Uri of the last stream whose fetch failed with code -3 or -1; hasNewHtml uses it to skip
     * fetching that stream again. It is volatile so that a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Last theme background colour. A backColor of -1 keeps the previous value.
     */
    private int cachedBackColor;

    @Override
    protected final void applyThemeColors(int backColor, int foreColor) {
        if (backColor != -1)
            cachedBackColor = backColor;
    }

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink. Nothing happens until the view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and the time label. It posts itself again
     * after 1000 ms only while the service reports playing, so it stops by itself on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast24856.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Looks the view up on first use and keeps it. The text is dropped when the layout has no
     * R.id.time_current.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Binding callbacks for AudioService. The binder's serviceRef gives the service instance
     * directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Without a playlist nothing more happens here; PlaylistManagerReceiver hands the list
            // over later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty list in the service wins only when it is the same playlist. The
                // field then points at the service's own object, so index and state changes on
                // either side are shared. A different non-empty list is left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's copy when it plays this same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // An empty or missing service list takes this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                }
                // Sync runs here as well as on cache connect, because it uses audioService when
                // present; the second service to connect triggers a pass with both.
                startCacheSync();
                // An AutoPlayTrack index from the launching intent comes before autoPlayPending.
                // Both are reset here so they play only once.
                if (autoPlayTrack >= 0) {
                    play(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    play(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the cache is set up and handed to the
     * adapter; on disconnect it is removed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache first and then merges this screen's own records into it.
            // The LOADED broadcast for either file later triggers another sync.
            cacheService.selectCache(SHARED_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
            // The player is marked active only when it already plays this screen's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops everything tied to the cache, so the rows stop reading a disconnected service.
            playlistRows = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread and returns whether any cache record changed. One loop runs with
         * the player bound and one without, and both stop early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] props) {
            // A local copy, so onStop setting the field to null does not affect a pass already
            // running.
            AudioCacheService cacheService = Podcast24856.this.cacheService;
            boolean itemUpdated = false;
            if (playlist != null && cacheService != null) {
                // Read once per pass. Without storage, every available record fails the file check
                // below.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() serves as the current
                    // item, and the status block at the end is skipped anyway because
                    // isCurrentPlaylist is false.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // An available record whose file is missing, or whose storage is
                                // gone, is marked unavailable. A record that is not available but
                                // has status DOWNLOADED becomes available again if its file
                                // exists, and is reset to NONE if not.
                                if (cacheItem.available) {
                                    boolean isFileValid = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                    if (!isFileValid) {
                                        cacheService.setAvailable(uri, false);
                                        itemUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean isFileValid = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                        if (isFileValid) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        itemUpdated = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item starts downloading only when downloads are allowed
                                // and the item is remote and not a live stream.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.startDownload(item.uri, false);
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for an item the
                                    // service is not on is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        itemUpdated = true;
                                    }
                                }

                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the player. A stopped player leaves its record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    itemUpdated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only file availability is checked. Download starts and
                    // play statuses wait for a pass with the service bound.
                    for (int i = 0, n = playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (!cacheService.isCached(uri))
                            continue;

                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.available) {
                            boolean isFileValid = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                            if (!isFileValid) {
                                cacheService.setAvailable(uri, false);
                                itemUpdated = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isFileValid = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                if (isFileValid) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                itemUpdated = true;
                            }
                        }
                    }
                }
            }
            return itemUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground. A cancelled task, or a pass with no change, skips
            // the redraw.
            Boolean itemsUpdated = (Boolean) result;
            if (!isCancelled() && itemsUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty file name, before any disk
     * access. Otherwise it checks whether a file exists at the path the cache service builds from
     * the name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * An AsyncTask can be executed only once, so each call creates a new task. Only onStop cancels
     * the latest one.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Track info dialog state. It is kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry it through recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. It is set while the progress dialog is up and saved in
     * the instance state, so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. It is cancelled by the progress dialog's cancel action and by onDestroy.
     */
    TrackInfoTask pendingTask;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, because the rows and the seek bar
            // show only this list.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist)
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                // A state change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown here.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Not shown here.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title line and is kept in statusText for
                // recreation.
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (status != null)
                    showStatusText(status);
            }
        }
    }

    /**
     * Refreshes rows and shows toasts for cache events. A LOADED event for one of this screen's
     * two cache files also starts a new sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The deletion toast appears only for uris that are in this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast24856.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the two cache files this screen uses trigger a new sync and a
                // redraw.
                if (fileName != null && (fileName.equals(SHARED_CACHE_FILENAME) || fileName.equals(CACHE_FILENAME))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Null or empty error messages produce no toast.
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast24856.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds the activity through a WeakReference, so a queued runnable does not keep a finished
     * activity in memory. If the activity has been collected, run does nothing.
     */
    final class AssetErrorRunnable implements Runnable {
        WeakReference<Podcast24856> activityRef;
        AudioItem item;

        public AssetErrorRunnable(Podcast24856 activity, AudioItem item) {
            this.activityRef = new WeakReference<Podcast24856>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            // Shows the info dialog with TrackInfo2.empty(), so only the item's own title and
            // description appear.
            Podcast24856 activity = activityRef.get();
            if (activity != null)
                activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It removes that dialog and
     * clears the fetch state.
     */
    final class ClearPendingRunnable implements Runnable {
        WeakReference<Podcast24856> activityRef;

        public ClearPendingRunnable(Podcast24856 activity) {
            this.activityRef = new WeakReference<Podcast24856>(activity);
        }

        @Override
        public void run() {
            Podcast24856 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(Podcast24856.DIALOG_GETTING_TRACK_INFO);
                activity.pendingItem = null;
                activity.pendingTask = null;
            }
        }
    }

    /**
     * Stores the text before looking up the view, so it survives recreation even when the title
     * view is not found.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // CONTEXT MENU RESPONSE
    private void play(int index) {
        // Moves the playlist cursor first, then takes the row's item from the adapter. With no
        // adapter or no item, nothing is sent to the service.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null) {
            // Without a bound service the index is set but no playback starts.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setActive(true);

                // The action and the class both come from the bound service object itself.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra(EXTRA_TRACK_INDEX, index);

                // Resume from the saved position, if there is one.
                if (cacheService != null) {
                    // Saved progress for the item's uri is sent as SEEK_TO. A negative value means
                    // there is none and is left out, so -1 starts from the beginning and 90000
                    // resumes at that position.
                    int savedPosition = cacheService.getProgress(item.uri);
                    if (savedPosition >= 0)
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedPosition);
                }

                startService(startIntent);
                // Makes showStatusText look up the title view again.
                trackTitleView = null;
                // Binds here when not yet bound, and records the request in serviceBinding.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog: DIALOG_GETTING_TRACK_INFO is the progress step and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * set-as-sound flow.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Inflated in onCreateDialog; filled by onPrepareDialog and read by onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Loads the banner into the content ad layout after the base class has done its own ad
        // loading.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * As written, this returns SEQUENTIAL, because result is given that value before the null
     * check. Every builder and every loaded list here therefore gets sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Builds a skeleton playlist from the asset path and sends EXPAND with the resource array ids
     * for files, titles, descriptions and types. The manager saves after expanding, and replies
     * with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24856_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_FOLDER + "/" + PLAYLIST_ASSET;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = audioItemTypeAsString;
        // The skeleton travels through the manager's static current playlist; the EXPAND intent
        // carries only ids and the file name.
        Podcast24856_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24856_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24856_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24856_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24856_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Sets the refresh state even when the menu item does not exist yet; startRefreshAnimation
        // handles both cases.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click, context-menu and cache
     * listener. Later calls only swap the list, and the cache when bound, into the existing
     * adapter.
     */
    private void refreshList() {
        // Before onCreate finds the RecyclerView, there is nothing to refresh.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, cacheService,
                R.layout.podcast_list_row_podcast24856));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null)
                    playlistAdapter.setCache(cacheService);
            }
        }
        // Restores the scroll index saved in onPause or just before a manual refresh.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit track plays only when the player is stopped, or is paused on a different
            // playlist. Example: with the player paused on this same list, nothing starts, and
            // autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && newPlaylist))
                    play(autoPlayTrack);

                // should not be used again
                autoPlayTrack = -1;
            } else {
                // With nothing pending, it returns without touching playback.
                if (!autoPlayPending)
                    return;
                boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && newPlaylist))
                    play(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none. It is used by refreshList or
     * onServiceConnected, whichever first has both the list and the service.
     */
    private int autoPlayTrack = -1;

    // Specified when activity is started.
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole list to the service and starts from the list's current index,
            // or from 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24856.this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24856");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Podcast24856.this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Podcast24856.this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise only
                // this screen's cursor moves and the rows redraw, with no playback.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast24856.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, Podcast24856.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step. Without a playlist the cycle starts from OFF.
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
    }

    /**
     * Applies the mode to the service, to the list, and to a shared preferences file named after
     * SoundBoardActivity under REPEAT_MODE; commit writes synchronously. A null or empty message,
     * as the options-menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repProm) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repProm != null && repProm.length() > 0) {
            // Created with empty text on first use; the message is set just below.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(repProm);
                toast.show();
            }
        }
    }

    /**
     * With a refresh item present, the action view expands and the flag clears. Without one, the
     * flag is set so that onCreateOptionsMenu calls this again once the item exists.
     * onSaveInstanceState keeps that request as StartProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        boolean finished;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            finished = false;
        } else {
            finished = true;
        }
        refreshInProgress = finished;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog's view is built once by onCreateDialog, so its contents are refilled here
        // each time it is shown. Each heading, line and text group is visible when its field is
        // non-empty and set to GONE otherwise.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title string instead.
            if (titleText != null)
                titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the layout is done.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingItem != null) {
            // Preparing the progress dialog is what starts the fetch, so the fetch also starts
            // again after recreation, once onCreate has restored pendingItem.
            final AudioItem newItem = pendingItem;
            // Live streams are queried with Downloader unless the uri equals lastBadHtml; in that
            // case the dialog shows the item alone.
            if (newItem.type.isLiveStream()) {
                if (hasNewHtml(newItem.uri)) {
                    pendingItem = newItem;
                    DownloaderCallback callback = new DownloaderCallback(this, newItem);
                    Downloader task = new Downloader(callback);
                    pendingTask = task;
                    task.execute(newItem.uri);
                } else {
                    showTrackInfo(newItem, TrackInfo2.empty());
                }
            } else {
                pendingItem = newItem;
                TrackInfoCallback callback = new TrackInfoCallback(this, newItem);
                // Assets are opened through a file descriptor. The path is the playlist folder
                // plus the uri, or the uri alone when the folder is null or empty. Example: folder
                // "f" and uri "a.mp3" give "f/a.mp3".
                if (newItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String fromUri = newItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException ioe) {
                        // A missing asset clears the fetch and shows the item without tag data,
                        // through a posted AssetErrorRunnable.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new AssetErrorRunnable(this, newItem));
                    }
                } else {
                    // Any other item is fetched by uri in RemoteInfoTask. TrackInfoCallback fills
                    // the same dialog fields for assets and remote items alike.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    pendingTask = task;
                    task.execute(newItem.uri);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingItem == null) {
            // A progress dialog with nothing to fetch is removed through a posted runnable, after
            // its own preparation has finished.
            if (handler != null) {
                handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling acts only while a fetch is pending: it cancels the task with
                // interruption, clears the fetch state and removes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated each time this dialog is created, and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Reads the activity-private preferences. With no saved value the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
     * playback state and current index. Nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_STATE_NAME, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // With no list or an invalid index, it returns before adding any item.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service, only Share can be added.
        if (cacheService != null) {
            // Remote items not yet in the cache get download and stream choices. Local files and
            // cached items get play controls and Delete in the else branch.
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                if (showDownloadOptions) {
                    // Offer a download only if not queued, downloading, downloaded or playing.
                    CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                    // Example: status NONE offers Download and play, Download, and Stream.
                    // STREAMING offers Download only, with no Stream. DOWNLOADING offers Cancel
                    // download and neither download nor stream.
                    boolean isDownloadable =
                        status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (isDownloadable) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(MENU_GROUPID_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUPID_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                boolean offerCancel = cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (offerCancel)
                    menu.add(MENU_GROUPID_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                boolean isStreamable =
                    status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                if (isStreamable)
                    menu.add(MENU_GROUPID_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                // Pause and Stop for a remote item follow the live service state. Rewind is
                // offered when the player is past the start, or for other rows when their saved
                // progress is above 0.
                boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent && audioService.isPlaying())
                    menu.add(MENU_GROUPID_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUPID_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(MENU_GROUPID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUPID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or cached items the list's own playbackState sets the controls: Play
                // unless this row is playing, Pause while playing or preparing, and Stop unless
                // stopped.
                boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    menu.add(MENU_GROUPID_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(MENU_GROUPID_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(MENU_GROUPID_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(MENU_GROUPID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_GROUPID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items whose uri is in the cache.
                if (item != null && cacheService.isCached(item.uri))
                    menu.add(MENU_GROUPID_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
        // Share is added for every row, including the early menus that have no cache service.
        if (canShare)
            menu.add(MENU_GROUPID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    private boolean isPlayingThisPlaylist() { // Show only when song's playlist is shown
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Each menu item carries the playlist index as its item id and the action as its group id.
        int menuIndex = menuItem.getItemId();
        // An id of -1 goes to the base class untouched.
        if (menuIndex == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case MENU_GROUPID_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    // Live streams and local items are not downloaded, so they are ignored here.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pIntent = createPlayPendingIntent(this, playlist, menuIndex, item.title, requestCode);
                        if (pIntent != null) {
                            // With the cache service bound the call is direct. Otherwise a
                            // DOWNLOAD intent starts the service with the same uri and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(item.uri, false, true, pIntent);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pIntent);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24856");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUPID_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Plain download: autoplay is false and no play intent is attached.
                            cacheService.startDownload(item.uri, false);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUPID_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            }
            case MENU_GROUPID_DELETE:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUPID_STREAM:
            // Stream and Play both go through play, which passes the service only the index and
            // any saved position.
            case MENU_GROUPID_PLAY:
            {
                play(menuIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast24856");
                break;
            }
            case MENU_GROUPID_PAUSE:
            {
                // Pause and Stop act only on this list's current row, so a menu still open after
                // the track changed does nothing.
                boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                if (isCurrent) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            case MENU_GROUPID_STOP:
            {
                boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                if (isCurrent) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            case MENU_GROUPID_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // Rewinding the current row seeks the player to 0 and clears its saved
                    // progress. Any other row only has its saved progress reset, which needs the
                    // cache service.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(menuIndex), 0);
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case MENU_GROUPID_SHARE:
            {
                if (!canShare)
                    break;
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    if (item != null) {
                        String text = describeItem(item);
                        // Falls back to the app name inside listening_to when the description is
                        // empty.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, lastSelectedIndex));

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (sendIntent != null)
                    startActivity(sendIntent);
                break;
            }
            case MENU_GROUPID_SET_TO_RINGTONE: {
                // Setting a sound first needs permission to write system settings, then storage
                // permission. Either step can stop for a dialog and later resume from
                // pendingGroupId and pendingItemId.
                if (canSetRingtone) {
                    boolean canWriteSettings = canWriteSettings();
                    if (!canWriteSettings) {
                        requestWriteSettings(MENU_GROUPID_SET_TO_RINGTONE, menuIndex);
                    } else {
                        checkStoragePermission(MENU_GROUPID_SET_TO_RINGTONE, menuIndex);
                    }
                }
                break;
            }
            case MENU_GROUPID_SET_TO_NOTIFICATION: {
                if (canSetNotification) {
                    boolean canWriteSettings = canWriteSettings();
                    if (!canWriteSettings) {
                        requestWriteSettings(MENU_GROUPID_SET_TO_NOTIFICATION, menuIndex);
                    } else {
                        checkStoragePermission(MENU_GROUPID_SET_TO_NOTIFICATION, menuIndex);
                    }
                }
                break;
            }
            case MENU_GROUPID_SET_TO_ALARM: {
                if (canSetAlarm) {
                    boolean canWriteSettings = canWriteSettings();
                    if (!canWriteSettings) {
                        requestWriteSettings(MENU_GROUPID_SET_TO_ALARM, menuIndex);
                    } else {
                        checkStoragePermission(MENU_GROUPID_SET_TO_ALARM, menuIndex);
                    }
                }
                break;
            }
            case MENU_GROUPID_GETINFO: {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled above reports the selection as consumed, even when its preconditions
        // failed and nothing happened.
        return true;
    }

    /**
     * These group ids double as request codes. checkStoragePermission passes the group id to
     * requestPermissions, and onRequestPermissionsResult switches on the same three constants.
     */
    private static final int MENU_GROUPID_SET_TO_RINGTONE = 1;
    private static final int MENU_GROUPID_SET_TO_NOTIFICATION = 2;
    private static final int MENU_GROUPID_SET_TO_ALARM = 3;
    private static final int MENU_GROUPID_SHARE = 4;
    private static final int MENU_GROUPID_GETINFO = 6;
    /**
     * Values 11 to 19 stay clear of 1, 2 and 3, which onRequestPermissionsResult treats as
     * set-as-sound requests.
     */
    private static final int MENU_GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUPID_DOWNLOAD = 12;
    private static final int MENU_GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUPID_STREAM = 14;
    private static final int MENU_GROUPID_PLAY = 15;
    private static final int MENU_GROUPID_PAUSE = 16;
    private static final int MENU_GROUPID_STOP = 17;
    private static final int MENU_GROUPID_REWIND = 18;
    private static final int MENU_GROUPID_DELETE = 19;

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0)
            return;
        Intent intent = new Intent(this, Podcast24856_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen's intent carries only the index; the list goes through the manager's
        // static current playlist.
        Podcast24856_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdLoader so an interstitial can be shown first, with
        // IntentLauncher wrapping the intent.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    private MenuItem refreshMenuItem;
    /**
     * Saved as StartProgressWhenActionReady. While it is true, onCreateOptionsMenu starts the
     * animation on the new refresh item.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu. It is set true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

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
        return getString(R.string.Podcast24856_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return modeChecker.isAllowed(this, "none");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action the item is removed and refreshMenuItem is cleared, so both
        // animation helpers skip the menu item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts here.
            if (refreshInProgress)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The return value comes from the base class's createOptionsMenu, called with the same
        // inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // Uses the same rule as onPrepareOptionsMenu: the service must play this list and the
            // list must have a current index.
            case R.id.goto_current_track: {
                boolean playedThisList = (playlist != null) && (audioService != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                if (playedThisList && currentIndex != -1) {
                    Intent intentToCurrent = new Intent(this, Podcast24856_Episode.class);
                    intentToCurrent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToCurrent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast24856_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intentToCurrent);
                } else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24856");
                handled = true;
                break;
            }
            case R.id.share: {
                // Share what the player has, else the playlist's current item.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String current = audioService.getNowPlayingText();
                    // The player's now-playing text is used unless it is empty or equals the
                    // no_track string. The current uri is then appended after a space.
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, current);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, lastSelectedIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so they fall through to the base class.
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            // The repeat items need a list; without one the event goes to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean playedThisList = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            // The item is shown only when the service plays this list and the list has a current
            // index.
            boolean gotoVisible = playedThisList && currentIndex != -1;
            menuItem.setVisible(gotoVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on earlier versions this check returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remember the requested set-as-sound action across dialogs, the settings screen and the
     * permission prompt, whose callbacks get only a request code. A value of -1 means nothing is
     * pending.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    private void checkStoragePermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        // Without the storage permission it either explains first or asks at once. The answer
        // arrives in onRequestPermissionsResult with the group id as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the request is made when the user agrees.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24856.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingGroupId);
                                break;
                            // Any other button falls through to the negative case and drops the
                            // pending action.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    groupId);
            }
        } else {
            // Permission has already been granted
            switch (groupId) {
                case MENU_GROUPID_SET_TO_RINGTONE: {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUPID_SET_TO_NOTIFICATION: {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUPID_SET_TO_ALARM: {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The sound was set directly on this path, so nothing stays pending.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    private void requestWriteSettings(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package. The result comes
                        // back to onActivityResult with WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // The result code is not used; canWrite is checked again. On success the flow
            // continues to the storage check with the saved group and item.
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1)
                    checkStoragePermission(pendingGroupId, pendingItemId);
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUPID_SET_TO_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses pendingItemId, because the permission callback carries only the group
                    // as its request code.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUPID_SET_TO_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUPID_SET_TO_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending ids are cleared for every request code, including the ones passed on to the base
        // class.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means shared storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, the list exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has a phone radio. Each
     * failure shows a toast, and success hands the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        final boolean fileAvailable = isExternalStorageMounted();
        if (fileAvailable) {
            Playlist listToMount = playlist;
            if (listToMount != null) {
                AudioItem item = null;
                if (listToMount.isValidIndex(position))
                    item = listToMount.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; notification and alarm sounds do not.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", listToMount.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException.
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
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False for a null uri, and for the last stream whose fetch failed, so that stream is not
     * fetched again.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24856_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingDialog;
        // Restores the dialog and refresh state saved in onSaveInstanceState. A restored
        // pendingItem counts as a dialog being shown.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingDialog = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent, and the
        // receiver picks up the result.
        if (!Podcast24856_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list comes from the saved file through the manager. A fixed list is
            // built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24856_track_types, R.array.Podcast24856_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is used, any age while a dialog is being restored.
                loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_FOLDER + "/" + PLAYLIST_ASSET;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast24856_track_files,
                    R.array.Podcast24856_track_titles, R.array.Podcast24856_track_descriptions,
                    R.array.Podcast24856_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = audioItemTypeAsString;
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast24856_track_types, R.array.Podcast24856_track_files);
            // Shows the refresh animation for an expansion that is already running.
            if (Podcast24856_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished track info fetch and drops the references to it, to the pending
        // item and to the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and list state are saved each time the screen leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning from the stopped state, an expandable list follows the manager's stored
        // status: EXPANDED expands again from assets, SAVED reloads with a one-day maximum age,
        // and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is shown, so onPrepareDialog can scroll
        // back to it.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read from preferences on every start.
        playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is bound but not started here; play and onClick start it with
        // commands.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
            // running after onStop unbinds. A service that is already bound only selects and
            // merges the caches again.
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache(SHARED_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field to null, so repeated onStart calls never register a receiver twice.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast24856_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Stops a sync pass in progress; its loops check isCancelled on every item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter releases the cache first, and the cache is asked to save while cacheService
        // still holds the bound service; only after that is the reference cleared.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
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
        // Releases view references; showStatusText looks the title view up again when needed.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh view and clears the in-progress flag on every stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passes a stream's status to showTrackInfo. On error, only codes -3 and -1 keep the address in
     * lastBadHtml, so the same stream is not fetched again.
     */
    static final class DownloaderCallback implements Downloader.DownloadListener2 {
        final Podcast24856 podcast;
        final AudioItem item;

        DownloaderCallback(Podcast24856 podcast, AudioItem item) {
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
            // Hands off to showTrackInfo, which posts the dialog work to the main-thread handler.
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Podcast24856 podcast;
        final AudioItem item;

        TrackInfoCallback(Podcast24856 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // Removes the progress dialog directly, without the handler post that the stream path
            // uses.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            podcast.trackTitle = item.title;
            // A null result leaves artist, album and year empty, so onPrepareDialog hides those
            // rows.
            if (info != null) {
                podcast.trackArtist = info.artist;
                podcast.trackAlbum = info.album;
                podcast.trackYear = info.year;
            } else {
                podcast.trackArtist = "";
                podcast.trackAlbum = "";
                podcast.trackYear = "";
            }
            // The trackShoutcast text is cleared, so its section of the dialog is hidden for
            // file-based items.
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
