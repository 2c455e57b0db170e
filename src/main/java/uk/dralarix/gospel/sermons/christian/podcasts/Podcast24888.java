/*
 * Shows one podcast's episode list and lets the user play, pause, stop, stream, download, rewind,
 * delete, share or look up each episode, or use it as a ringtone, notification or alarm sound. The
 * activity binds to AudioService for playback and to AudioCacheService for downloaded files, and
 * keeps both in fields that stay null until binding completes. It also receives local broadcasts
 * from those services and from Podcast24888_PlaylistManager, which loads, expands and saves the
 * playlist JSON file in the background and passes playlists through its static current-playlist
 * slot. onCreate either builds the playlist from resource arrays or asks the manager to load it,
 * and each loaded or expanded playlist replaces `playlist`, is synced into the audio service and
 * rebinds the list adapter. onStart binds the services and registers the receivers, onStop saves
 * the playlist and undoes both, and CacheRefreshTask reconciles each item's cache status once a
 * playlist and the cache service are present.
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

/** Activity to display a list of files that can be played directly.
 */
public class Podcast24888
extends AndromoActivity
implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static, so shared by every instance; while true, onCreateItemContextMenu offers the download
     * entries (groups 11 and 12) for remote, downloadable items not yet stored locally.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static gate consulted by shouldShowAds with the "none" key on each call.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Dialog ids for the managed showDialog/removeDialog calls: the progress dialog is shown while
     * onPrepareDialog fetches metadata, and showTrackInfo then swaps it for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Last message passed to showStatusText, kept so onSaveInstanceState can store it and onCreate
     * can show it again after recreation.
     */
    private String statusText;
    /**
     * Set by audioConnection once bound and cleared only in onDestroy, so it can still be non-null
     * after an unbind; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true only between onServiceConnected and unbind; cacheBindRequested stops
     * onStart from binding a second time while a bind is still pending. onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent refresh task; startCacheRefresh stores a new one on every call, and onStop
     * cancels whichever is stored here.
     */
    private CacheRefreshTask cacheRefreshTask;

    ///////////////////////////////////////////////////////////////
    //Track details
    //////////////////////////////////////////////////////////////

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog, filled by setTrackInfo and carried through the
     * saved-instance bundle. setTrackInfo always sets artist, album and year to "", so those
     * sections are hidden unless restored from a bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is pending. It is saved
     * as a parcelable so that a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that reads from other threads see the latest value; compared with an item's uri
     * by isNewBadHtml and carried across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts; it
     * chooses between loading through the manager and building from resources in onCreate, and
     * enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service exist; onCreate clears
     * it, and refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null while the menu has not been created or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed, so that
     * onCreateOptionsMenu can replay it; it is saved in the bundle so the replay survives
     * rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is visible; onPrepareDialog fills the views only when it is
     * set, and the OK and cancel listeners clear it.
     */
    boolean trackInfoShowing;
    /**
     * The list shown by the adapter. It is replaced by each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast, or by the service's own instance when onServiceConnected finds the same playlist
     * there.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Written by applyThemeColors whenever its value is not -1.
     */
    private int requestedSeek;
    int appNameRes = -1;
    /**
     * -1 means nothing is pending. The request code (1 ringtone, 2 notification, 3 alarm) and the
     * sound type, which holds the chosen item's index, survive the rationale dialog, the
     * write-settings screen and the permission result callback; each path resets both when it
     * finishes.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so that quick repeated taps replace the text instead of
     * queuing several toasts.
     */
    private Toast statusToast = null;
    private int lastKnownPosition = -536870913;
    private int pendingPosition = -536870913;
    /**
     * audioBound follows the connection callbacks; audioBindRequested blocks a second bind from
     * onStart or playTrack while one is pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Groups 1 to 3 in onContextItemSelected act only when the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates the per-item share entry (group 4) in the context menu and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean actionBarVisible = true;
    /**
     * Toggled on every blinkTimer tick to decide whether the current-time view is shown or hidden
     * next.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on that thread;
     * metadata callbacks use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay. Cleared
     * after refreshList or onServiceConnected acts on it.
     */
    private int pendingAutoPlayIndex = -1;

    ///////////////////////////////////////////////////////////////
    //AudioService binding
    ///////////////////////////////////////////////////////////////

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Connection callback for AudioService. It decides which Playlist instance the activity
        // and the service share, then starts the cache refresh and any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the result may be null, which the
            // check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist, adopting it only if it is
                // the same playlist keeps one shared object, so current index and playback state
                // agree. If it is a different playlist, nothing is changed and the service keeps
                // playing that other list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        //The loaded playlist serves the same purpose, so use the one the service already has.
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(shouldActivateService());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    //Ensure the playlist loaded can be used by the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(shouldActivateService());
                }

                // Item statuses depend on which item the service plays, so the refresh runs again
                // now that the service is known.
                startCacheRefresh();

                // An explicit index from the launching intent wins over the plain autoplay
                // request; both flags are cleared so refreshList does not start playback a second
                // time.
                if (pendingAutoPlayIndex >= 0)
                {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The "go to current track" item depends on audioService, so onPrepareOptionsMenu must
            // run again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Connection callback for AudioCacheService. It selects the cache files, reactivates the
        // audio service when it plays this playlist, and hands the cache to the adapter.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // selectCache runs before loadAndMerge, the same order onStart uses when the service
            // is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24888_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // The adapter may still be missing when the playlist is being loaded; refreshList
            // passes the cache when it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }

            //Allow the initial structure and icons to be shown before calling the cache refresh task.
            startCacheRefresh();
        }

        // On loss of the cache service, the snapshot and the adapter's cache are dropped so that
        // rows stop reading a stale cache.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick shows or hides the current-time view and then flips the flag. Starting with
        // blinkVisible false, the first tick hides the view and the second shows it.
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

    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service position into the seek bar and time text, then reposts itself every
        // 1000 ms only while the service is playing, so the loop stops by itself on pause or stop.
        // A position of -1 still goes to the seek bar, but the text shows "0:00".
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Ends the refresh progress display. Clearing the flag stops a later onCreateOptionsMenu from
     * expanding the action again.
     */
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static slot; it must be set before startService for the manager to find it.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.action.SAVE", null, this, Podcast24888_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24888_playlist.json");

        Podcast24888_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Services the PLAY intent with flag 0. PendingIntents that differ only in extras are treated
     * as the same, so callers pass a distinct request code for each track, as group 11 does with
     * RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String nowPlayingText, final int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, nowPlayingText), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that holds everything the service needs without this
     * activity: track index, playlist id, the manager's action prefix, an optional title and a
     * PendingIntent that loads the playlist file. The load PendingIntent takes a fresh request
     * code from RequestCodes.next() on each call.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String nowPlayingText)
    {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24888_PlaylistManager.getActionPrefix());

        if (nowPlayingText != null && !nowPlayingText.isEmpty())
        {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", nowPlayingText);
        }

        //Pass in the Playlist Manager's 'load playlist' intent, so that the playlist can be loaded before playing
        Intent loadIntent = Podcast24888_PlaylistManager.createLoadIntent(context, "Podcast24888_playlist.json");
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return serviceIntent;
    }

    /**
     * Builds share text. For title "Grace", artist "A", album "B" and a date, the result is "Grace
     * (A, B, <formatted date>) <uri>". With only an album it is "Grace (B) <uri>"; with no title
     * it is just the uri. Whatever is built is then wrapped in R.string.listening_to, including an
     * empty string when the item is null.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlaying = "";
        if (currentItem != null)
        {
            if (currentItem.title != null && currentItem.title.length() > 0)
            {
                nowPlaying = currentItem.title;
                boolean hasArtist = currentItem.artist != null && currentItem.artist.length() > 0;
                boolean hasAlbum = currentItem.album != null && currentItem.album.length() > 0;
                boolean hasDate = currentItem.date != null && currentItem.date.length() > 0;

                if (hasArtist || hasAlbum || hasDate)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += currentItem.artist;

                        if (hasAlbum)
                        {
                            nowPlaying += ", " + currentItem.album;
                        }
                        if (hasDate)
                        {
                            Date dt = DateParser.parse(currentItem.date);
                            nowPlaying = nowPlaying + ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                                                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += currentItem.album;
                            if (hasDate)
                            {
                                Date dt = DateParser.parse(currentItem.date);
                                nowPlaying = nowPlaying + ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                                                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasDate)
                        {
                            Date dt = DateParser.parse(currentItem.date);
                            nowPlaying += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    nowPlaying += ")";
                }

                // After a non-empty title this is always true, so a space always separates the
                // text from the uri.
                if (nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }

                nowPlaying += currentItem.uri;
            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0)
            {
                nowPlaying = currentItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge)
    {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.action.LOAD", null, this, Podcast24888_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24888_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called from the metadata task listeners. The task fields are cleared at once, and the dialog
     * work is posted to the main-thread handler whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The order matters: the progress dialog goes first, the fields are filled,
                    // and trackInfoShowing is set before showDialog, because onPrepareDialog fills
                    // the views only when that flag is true.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE with a synchronous commit. A null or empty message, as the options-menu paths
     * pass, shows no toast.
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

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (statusToast == null)
                {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null)
                {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    //Fills in the track info fields shown by the track info dialog
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Fills the fields that onPrepareDialog reads. TrackInfo2.empty() is compared by
        // reference, so only a result other than that instance adds stream data.
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty())
        {
            final String newline = System.getProperty("line.separator");

            // A non-empty stream song title is appended after a blank line: item "Morning Show"
            // playing "Song X" gives "Morning Show", two line separators, then "Song X".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

            // Five lines built from string resources: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String thisHtml)
    {
        return thisHtml != null && !thisHtml.equals(lastBadHtml);
    }

    //Check whether the destination file exists. It might have been deleted, either by the service or by the user.
    private boolean fileExists(final String filePath)
    {
        // The field is read once into a local because CacheRefreshTask calls this from a
        // background thread while onStop may set the field to null. False when the cache is
        // unbound or the path is null or empty; otherwise the path is resolved by the cache
        // service before File.exists is checked.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Second step of setting a sound, after the write-settings check. Pending values are stored
     * first so the rationale dialog and onRequestPermissionsResult can pick them up. When storage
     * permission is already granted, the sound is set at once and the pending values are cleared.
     */
    private void handleStoragePermission(final int requestCode, final int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            //Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(final DialogInterface dlg, final int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // pendingRequestCode equals the requestCode just
                                            // stored, so onRequestPermissionsResult receives 1, 2
                                            // or 3 and maps it back to the ringtone type.
                                            ActivityCompat.requestPermissions(Podcast24888.this,
                                                                                 new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                 pendingRequestCode);
                                            break;
                                        }
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                        {
                                            pendingRequestCode = -1;
                                            pendingSoundType = -1;
                                            break;
                                        }
                                    }
                                }
                            }, new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(final DialogInterface dlg)
                                {
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                }
                            });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                         new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                         requestCode);
            }
            // Without the permission, the work resumes in onRequestPermissionsResult, or stops if
            // the dialog is declined.
            return;
        }

        // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
        // soundType holds the item index, so choosing the alarm entry for item 4 calls
        // setTrackAsSound(4, TYPE_ALARM).
        switch (requestCode)
        {
            case 1:
            {
                setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Looks up the title view lazily and keeps it; playTrack and onStop set the field to null so
     * that the next call finds it again.
     */
    private void showStatusText(final String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    //Makes the audio service use the given playlist, keeping the current track if the service was already playing it
    private void syncServicePlaylist(final Playlist loadedPlaylist)
    {
        // Hands a freshly loaded playlist to the service without losing what it is playing. If the
        // service has a playlist that does not match ours and is not the same playlist, it returns
        // and the service keeps that list.
        if (audioService != null && loadedPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only when the loaded list has the same item
                    // there. Example: the service plays item X at index 3, and the reload puts a
                    // new episode at the top, so getItem(3) differs; indexOf then finds X at 4,
                    // with indexOfUri as a fallback, and 4 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state so that context menus built from
                // playlist.playbackState match the real player.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there; cancel or back clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void onClick(final DialogInterface dlg, final int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                         {
                                             pendingRequestCode = -1;
                                             pendingSoundType = -1;
                                             break;
                                         }
                                     }
                                 }
                             }, new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void onCancel(final DialogInterface dlg)
                                 {
                                     pendingRequestCode = -1;
                                     pendingSoundType = -1;
                                 }
                             });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and for ringtones that the device has a phone.
     * Only then does it pass item, folder and type to SetRingtoneService, which replies through
     * the SetRingtoneReceiver broadcasts.
     */
    private void setTrackAsSound(final int itemIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemIndex))
                {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor first and takes the item from the adapter at the same index.
     * Nothing is sent while the service is unbound, which is why onServiceConnected replays
     * pending autoplay requests.
     */
    private void playTrack(final int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem currentItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            currentItem = (AudioItem) adapter.getItem(itemIndex);
        }

        if (currentItem != null && audioService != null)
        {
            //Set the playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);

            // A stored progress of 0 or more is sent as SEEK_TO, so playback resumes where the
            // item was last left; a negative value starts from the beginning.
            if (cacheService != null)
            {
                //Resume from the stored position
                int seekRequested = cacheService.getProgress(currentItem.uri);
                if (seekRequested >= 0)
                {
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekRequested);
                }
            }

            startService(serviceIntent);

            //Set the title view to null so that it can be overridden
            trackTitleView = null;

            // startService runs before the bind so the service keeps running after this activity
            // unbinds in onStop.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns the display name for a RingtoneManager type, used in error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundName = "audio";

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return soundName;
    }

    /**
     * Lazily finds and keeps the current-time view; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static boolean shouldActivateService()
    {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     * It runs after either service connects and after a cache LOADED broadcast.
     */
    private void startCacheRefresh()
    {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Refetches the episode list. An expander playlist with this podcast's path, order, repeat
     * mode and item class is handed to the manager's static slot, the intent names the four
     * resource arrays, and SAVE_AFTER_EXPANDING asks the manager to write the result itself. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist()
    {
        //Call the playlist manager to expand the playlist.
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24888_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24888/podcast_playlist_407387_214224_24888";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888_Episode";

        Podcast24888_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24888_track_files);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24888_track_titles);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24888_track_descriptions);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24888_track_types);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24888_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist and cache, then
     * restores the saved scroll row. Autoplay needs both the playlist and the service; otherwise
     * onServiceConnected handles it later.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24888));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayIndex >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. A pause on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(pendingAutoPlayIndex);
                }
                // The index request is dropped even when the test above declined to play, so it is
                // tried only once.
                pendingAutoPlayIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The initial value is SEQUENTIAL, so that is what the expander setup and the playlist
     * broadcasts apply.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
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
     * Scrolls to the row stored under listIndex in this activity's private preferences, or to row
     * 0 if none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state and current index. onPause and the refresh action call it.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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
     * Compares playlist identity only, so it is true even when the service is stopped or paused on
     * this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On M and later this asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        // Before Android M the permission is granted at install, so settings can always be written
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so ringtones are refused only when the
     * device reports PHONE_TYPE_NONE.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action as a progress indicator if the menu item exists; otherwise it
     * sets the flag for onCreateOptionsMenu to replay.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            //Show the progress once the menu item exists
            startProgressWhenActionReady = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //Click/tap handling
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        // CLEAR_TOP reuses an episode screen already on the stack. The playlist goes through the
        // manager's static slot because the intent carries only the index, and the launch waits
        // until the interstitial from AdLoader is done.
        Intent trackIntent = new Intent(this, Podcast24888_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        Podcast24888_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, trackIntent));
    }

    @Override
    protected final void applyThemeColors(int value, int extra)
    {
        // -1 leaves requestedSeek unchanged.
        if (value != -1)
        {
            requestedSeek = value;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //Long click handling
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu. The group id selects the action (4 share, 11 download and
        // play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete), and the item id carries the row position, which onContextItemSelected uses
        // as the playlist index.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback and cache entries need the bound cache service; without it only the share
            // entry can appear.
            if (cacheService != null)
            {
                boolean isCurrent = true;

                // First branch: a remote, downloadable item with no local copy yet. Every other
                // item, including local files and finished downloads, takes the else branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheStatus downloadStatus;
                        // The status is read once inside the expression, so the four comparisons
                        // test the same value. A download can start unless the item is queued,
                        // downloading, downloaded or playing.
                        boolean canStartDownload = cacheService != null
                                && (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;

                        if (canStartDownload)
                        {
                            // While the item streams, only the plain download is offered, not
                            // download and play.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent stays true only if the service holds this playlist and this row is
                    // its current index. A null service makes it false, so the audioService calls
                    // below never run on null.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                    {
                        isCurrent = false;
                    }

                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                    {
                        isCurrent = false;
                    }

                    // This branch reads the state from playlist.playbackState, which
                    // syncServicePlaylist copies from the service, instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.hasLocalFile(item.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share needs only a valid position, so it appears even when the cache service is not
            // bound.
            if (shareEnabled)
            {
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
        return getString(R.string.Podcast24888_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    ////////////////////////////
    //Activity life cycle
    ////////////////////////////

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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the flow goes on to the
        // storage permission step; otherwise the pending request is dropped. The result is always
        // passed to super as well.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                {
                    handleStoragePermission(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    //Set the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The current index is used so that play resumes at the highlighted track;
                    // with no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    startService(serviceIntent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24888");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, the service moves between tracks;
                // otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows.
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for each step. With
                // no playlist, the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 and unknown groups go
        // to super. Each handled group returns true even if its guards made it do nothing.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Setting a sound takes up to three steps: write-settings permission, storage
                    // permission, then setTrackAsSound. For a ringtone on item 5 with both
                    // permissions already granted, this goes straight through
                    // handleStoragePermission(1, 5) to setTrackAsSound(5, TYPE_RINGTONE).
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sharingIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                String shareText = buildNowPlayingText(audioItem);

                                // The built text is wrapped in listening_to, so this fallback to
                                // the app name applies only if that wrapping yields an empty
                                // string.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the matching metadata task.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // Download then play. A PLAY PendingIntent with a fresh request code is handed
                // over so that the cache can start playback when the file is complete. When bound,
                // the service is called directly; otherwise a DOWNLOAD intent starts it with the
                // autoplay extras.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            PendingIntent pi = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);

                            if (pi != null)
                            {
                                if (cacheService != null)
                                {
                                    //Once complete, the file is played by launching the pending intent
                                    cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pi);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);

                                    startService(cacheIntent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24888");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Without a bound cache service, the download is requested by intent,
                            // which also starts the service.
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound service; without it the selection does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    playTrack(itemId);

                    Analytics.logEvent("Podcast", "Play", "Podcast24888");
                    break;
                }
                case 16:
                {
                    // Pause and stop act only when this row is the current item of the playlist
                    // the service holds; for any other row they are ignored.
                    boolean playingThisPlaylist = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                    if (playingThisPlaylist)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17:
                {
                    boolean playingThisPlaylist = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                    if (playingThisPlaylist)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 18:
                {
                    // Rewind: for the current item the service seeks to 0 and the stored progress
                    // is reset; for any other item only the stored progress is reset, so the next
                    // play starts at the beginning. The list is redrawn only when something
                    // changed.
                    boolean ok = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (playingThisPlaylist)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            ok = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            ok = true;
                        }

                        if (ok)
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
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            // The delete is sent by intent when the cache service is not bound,
                            // otherwise by direct call; the DELETED broadcast later shows a toast.
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Sets up the list, restores dialog and menu state from the bundle, reads the autoplay
        // request, then chooses how the playlist arrives. While the manager is still loading from
        // an earlier instance, its broadcast supplies the playlist; otherwise it is loaded through
        // the manager or built directly from resources.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24888_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasInfoShowing;

        if (savedInstanceState != null)
        {
            // A fetch that was under way also counts as showing info, so the reload below is not
            // limited by age.
            wasInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = wasInfoShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                wasInfoShowing = true;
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

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            wasInfoShowing = false;
        }

        final Intent callingIntent = getIntent();
        if (callingIntent != null)
        {
            // -1 when the extra is absent, which means no autoplay.
            pendingAutoPlayIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load already under way leaves `playlist` null until the PLAYLIST_LOADED broadcast;
        // expandability is recomputed only on a fresh start, because a restored bundle already
        // holds it.
        if (!Podcast24888_PlaylistManager.isLoading(this))
        {
            //Check whether this playlist from xml resources should be expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24888_track_types, R.array.Podcast24888_track_files);

            if (playlistExpandable)
            {
                //Add 'expand' icon to menu
                needRefreshAction = true;

                //Only check whether the playlist is out of date every 24 hours, unless the track info is being shown.
                loadPlaylist(!trackInfoShowing && !wasInfoShowing ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24888/podcast_playlist_407387_214224_24888";

                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                             R.array.Podcast24888_track_files,
                                             R.array.Podcast24888_track_titles,
                                             R.array.Podcast24888_track_descriptions,
                                             R.array.Podcast24888_track_types);

                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888_Episode";
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24888_track_types, R.array.Podcast24888_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets its progress indicator back.
            if (Podcast24888_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    //////////////////////////////////////////////////////////////////
    //Dialog handling
    /////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: each id is created once and kept until removeDialog, while
        // onPrepareDialog runs before every showing. Removing the progress dialog each time forces
        // a fresh one, with a fresh onPrepareDialog fetch, for the next item.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent and kept so that onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(final DialogInterface dlg, final int whichButton)
                                        {
                                            trackInfoShowing = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public final void onCancel(final DialogInterface dlg)
                                        {
                                            trackInfoShowing = false;
                                        }
                                    })
                                    .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        // Cancelling also clears pendingTrackItem, so onSaveInstanceState no
                        // longer stores a fetch to restart.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    //////////////////////////////////////////////////////////////////////
    //Option Menu management
    //////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Places or removes the share item and keeps a reference to the refresh item. A progress
        // request that arrived before the menu existed is replayed now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (actionBarVisible)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu receives the inflater and finishes the menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Stops any metadata fetch so its result does not reach a destroyed activity; the service
        // reference is dropped as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that do not apply set processed to false and fall through to super.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                boolean okay = false;

                // Uses the same test as onPrepareOptionsMenu, so the item is visible only when
                // this succeeds; the toast covers a state change between the two.
                if (playlist != null && audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (playingThisPlaylist && trackIndex != -1)
                    {
                        okay = true;

                        Intent intent = new Intent(this, Podcast24888_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24888_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }

                if (!okay)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
            {
                //Save the scroll position
                saveScrollPosition();

                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24888");
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }
            case R.id.share:
            {
                // Share text comes from the active service (its now-playing text, unless it is the
                // no_track placeholder, then the item uri), otherwise from this playlist's current
                // item, and as a last resort from the app name.
                String text = "";

                if (audioService != null && audioService.isActive())
                {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    String appName = AppUtils.getAppName(Podcast24888.this, appNameRes);
                    text = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                processed = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default:
            {
                processed = false;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The scroll row and playback position are stored on every pause, so a fresh start
        // restores the list position.
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each optional section (artist, album, year, stream data,
        // description) is shown only when its text is non-empty. For the progress dialog, this
        // starts the metadata task that fits the pending item.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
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
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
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
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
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
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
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
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        //Restore the scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the new text has not been laid out yet;
                        // scrolling now would be capped at the old content height.
                        if (scrollView != null)
                        {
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
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                // Live streams are queried with ShoutcastInfoTask only when isNewBadHtml accepts
                // the uri; otherwise the empty info is shown at once.
                if (trackItem.type.isLiveStream())
                {
                    if (isNewBadHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(trackItem.uri);
                        return;
                    }

                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo2 info)
                    {
                        showTrackInfo(trackItem, info);
                    }
                };

                // Bundled asset files are read from a file descriptor opened through AssetManager;
                // any other item is queried by uri with RemoteInfoTask.
                if (trackItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The path is relative to the playlist folder when there is one: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                        // leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(trackItem.uri);
                return;
            }

            // With no pending item, for example after a cancel, the progress dialog is removed
            // again through a post.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        //Enable/disable the 'go to current track' menu item
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enableCurrent = false;
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                if (playingThisPlaylist && trackIndex != -1)
                {
                    enableCurrent = true;
                }
            }
            item.setVisible(enableCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        // Request codes 1 to 3 come from handleStoragePermission. An empty grant array, as for a
        // cancelled request, counts as a refusal. pendingSoundType holds the item index chosen in
        // the context menu.
        switch (requestCode)
        {
            case 1:
            {
                //If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only for expandable playlists: an EXPANDED status from the manager's store expands
        // again, and SAVED reloads the file with a one-day maximum age; any other status does
        // nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus dbStatus = Podcast24888_PlaylistManager.readStatus(this);

            if (dbStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (dbStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only a flag is set here; the value from super is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Keys must match those read in onCreate. The dialog scroll position is saved only while
        // the info dialog shows, so otherwise onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null)
        {
            //Store the current scrollY position of the ScrollView
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service and starts and binds the cache service, then registers each
        // receiver if it is not already registered. onStop unbinds and sets every field here back
        // to null, so each start registers every receiver once.
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // Bound with a START action and no prior startService; playTrack starts the service
            // when a track is played.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            //If the service won't already be running, we need to start it
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started before binding so that it keeps running after onStop
            // unbinds, and downloads can continue in the background.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24888_cache.dat");
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Saves the playlist, stops the refresh task, unbinds both services, releases the
        // adapter's cache and unregisters all receivers, in that order.
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file do not run at
        // once.
        if (playlistExpandable && !Podcast24888_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            //Release the cache
            adapter.setCache((CacheSnapshot) null);
        }

        //Don't close the cache service because the user might still want to download in the background
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;

            cacheService = null;
        }

        if (cacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so the next showStatusText finds them again.
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    ///////////////////////////////////////////////////////////////
    //Broadcast receiving
    ///////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone actions are received but cause no UI change here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlists produced by the manager. playingThisList is computed before `playlist`
         * is replaced, so it compares the service with the old list; a service with no playlist
         * counts as a match.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                final Playlist loadedPlaylist = Podcast24888_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Each arriving playlist gets the default repeat mode and playback order,
                    // replacing whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded playlist is written back at once; the expanded branch below skips
                    // this because expandPlaylist requested SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is fetched again through expansion.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Podcast24888_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Expansion is finished, so the progress indicator ends even when no playlist was
                // returned.
                collapseRefreshAction();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playStatus = PlaylistStatus.valueOf(status);
                    switch (playStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            //Stop the progress indicator. The status text is already displayed.
                            collapseRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to cache broadcasts. The cache is shared, so URIs are checked against this
            // playlist before anything is shown to the user.
            final String action = intent.getAction();
            final String uri;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                //Only notify the list adapter so that it can redraw the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // The toast appears only for files from this playlist, not for deletions made
                // elsewhere in the shared cache.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    //Show user message indicating that the file has been deleted
                    Toast.makeText(Podcast24888.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // A reload of either cache file used by this screen reruns the status refresh and
                // redraws the rows.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24888_cache.dat")))
                {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                // Empty messages are ignored.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast24888.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Reacts to playback broadcasts only while the service holds this playlist, so
            // playback started from another screen does not touch this list.
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the seek bar and time text to the position in the broadcast, with 0
                    // when the extra is absent.
                    int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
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
                final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // The error replaces the track title text and is kept for the saved-instance
                // bundle.
                if (message != null)
                {
                    showStatusText(message);
                }
            }
        }
    }

    //Updates the cache status of every playlist item so that the list shows which files are available, playing or paused
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs on a background thread and reads the activity's fields directly; the cache service
         * is copied into a local first because onStop may set the field to null. Returns true when
         * any item changed, so that onPostExecute redraws only then.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            AudioCacheService cacheService = Podcast24888.this.cacheService;
            boolean needUpdate = false;

            if (playlist != null && cacheService != null)
            {
                final boolean wifiOnly = StorageUtils.isExternalStorageAvailable();
                final boolean autoDownload = StorageUtils.isDownloadAllowed();

                // With the service known, the loop also reconciles playing, streaming and paused
                // states; without it, only file availability is checked.
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so that
                    // no item here is treated as current.
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int imax = playlist.size();
                    // isCancelled is checked on each item so that onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < imax && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.isCached(fromUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                // An item marked available stays so only when wifiOnly is true and
                                // its file exists; otherwise it is marked unavailable. A
                                // DOWNLOADED but unavailable item becomes available under the same
                                // test, or is reset to NONE.
                                if (cacheItem.available)
                                {
                                    if (!(wifiOnly && fileExists(cacheItem.fileName)))
                                    {
                                        cacheService.setAvailable(fromUri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (wifiOnly && fileExists(cacheItem.fileName))
                                    {
                                        cacheService.setAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // When downloads are allowed, a queued, downloadable item that is
                                // not a live stream is started here.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            //This item may be the one that is currently playing
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                //Update status to reflect the fact that it is playing or paused
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    cacheService.setStatus(fromUri, status);
                                    needUpdate = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int imax = playlist.size();
                    for (int i = 0; i < imax && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.uri;

                            if (cacheService.isCached(fromUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                if (cacheItem.available)
                                {
                                    // An available item whose file is still there needs no change,
                                    // and the continue skips marking an update.
                                    if (wifiOnly && fileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setAvailable(fromUri, false);
                                }
                                else
                                {
                                    // An unavailable item counts only when it is DOWNLOADED; any
                                    // other status is skipped unchanged.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (wifiOnly && fileExists(cacheItem.fileName))
                                    {
                                        cacheService.setAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean needUpdate)
        {
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled() && needUpdate && recyclerView != null)
            {
                //Only notify the list adapter so that it can redraw the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
