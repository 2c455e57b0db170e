/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download, delete and share it. The activity binds to an audio playback service and an audio
 * cache service in onStart and releases both in onStop. Three local broadcast receivers keep the
 * status text, seek bar, buttons and menus in step with events from playback, the file downloader
 * and the cache. The shared fields playlist and trackIndex pick the episode shown, and most
 * helpers compare them with the service's playlist and track index to decide whether this episode
 * is the one the service is on.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Holds a reference to the shared playlist from Podcast24766_PlaylistManager and the index of the
 * episode it shows. Both service references stay null until their bindings connect, and they are
 * nulled again on disconnect and in onStop, so every method that touches a service checks it for
 * null first or relies on a helper that already has.
 */
public class Podcast24766_Episode extends AndromoActivity
{
    /**
     * Flipped on every run of blinkRunnable: the current-time text is shown when the flag is true
     * and made invisible when it is false, so successive runs alternate between the two.
     */
    private boolean textBlinkVisible;

    /**
     * Built while the activity is constructed on the main thread, so the delayed runnable posted
     * after a DELETED cache broadcast runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    private static boolean downloadsEnabled = true;

    /**
     * Used by the play button and the plain play context item. onStart overwrites it from
     * PodcastPreferences; when a remote episode is not cached, STREAM plays it at once, while any
     * other mode downloads it first through doPlay.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Stays -1 until onCreate looks up this activity's index; showTrack passes it to
     * AppUtils.getActivityName to build the analytics event name.
     */
    int sourceId = -1;
    /**
     * Set by applyThemeColors only when a real color arrives, and then painted on the controls and
     * episode header backgrounds.
     */
    private int headerColor;
    /**
     * Fallback tint for the play and pause icons and the time, status, track and date texts.
     * applyThemeColor replaces it with the given tint or with the toolbar theme's text color, and
     * keeps the current value when neither can be found.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Looked up in onCreateOptionsMenu, so they are null until the options menu exists;
     * updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu skip any item that is still
     * null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * audioServiceConnected turns true only once the binder yields a live service. The two pending
     * flags stop onStart from issuing a second bind while one is outstanding, and onStop clears
     * the connected, bound and pending flags after unbinding.
     */
    private boolean audioServiceConnected;
    private boolean audioBindPending;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    /**
     * Both are read through ServiceBinder.serviceRef, whose get() may yield null, so a connection
     * callback can leave either field null even though the binding succeeded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate. The three receivers are registered with it in onStart, so they only
     * see broadcasts sent inside this app; onStop unregisters and nulls them so the next onStart
     * registers fresh ones.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These views are found lazily by the helpers that use them. onStop clears statusText and
     * seekBar, so those two are looked up again after the activity restarts.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with this
     * activity and the key none.
     */
    private static AndromoActivity.AdGate featureGate = new AndromoActivity.AdGate();
    private Playlist playlist;
    /**
     * -1 means no episode is shown yet. showTrack sets it only after the playlist yields an item
     * for the index, so any other value named an existing playlist entry when it was set;
     * onSaveInstanceState stores it across recreation.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with a share icon; when
     * false, it removes the item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Shared by the pause button and, while this episode plays, by the whole buttons strip;
     * pausePlayback does nothing unless the service is on this playlist at the shown index.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Starts playback in the preference-driven mode and then logs a Play event; the event is
     * logged even when playEpisode returns early because the playlist or index is invalid.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            playEpisode(playerMode);


            Analytics.logEvent("Podcast Episode", "Play", "Podcast24766");
        }
    }

    /**
     * Single instances that updatePlayPauseButtons swaps onto the buttons strip, so switching
     * between play and pause allocates no new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this activity's playlist with the service's once bound. With a playlist here: an
     * empty service takes it, a matching one is adopted so both share one object, and a different
     * one is replaced only when the service is not preparing, playing or paused, so other playback
     * is not cut off. Without a playlist here, the service's playlist is adopted only for player
     * type 2 and when it names this activity's class or owner, and its current track is then
     * shown.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Runs before the playlist checks so the seek bar, time texts and buttons reflect the
            // service state as soon as the service is reachable.
            setupSeekBar();

            if (playlist != null)
            {
                Playlist svcPl = audioService.getPlaylist();

                if (svcPl == null || svcPl.size() == 0)
                {
                    // got a playlist from our activity, but none
                    // in the service - attach to service

                    audioService.setPlaylist(playlist);
                    // Every place in this class that hands a playlist to the service sets player
                    // type 2 along with it, the same value the STATE_CHANGED handler requires
                    // before updating this view.
                    audioService.playerType = 2;
                }
                else
                {
                    if (playlist.matches(svcPl))
                    {
                        // playlists match, use service playlist

                        playlist = svcPl;
                    }
                    else
                    {
                        // don't attach a new playlist if the service's playlist
                        // is preparing, playing or paused

                        AudioService.PlaybackState ps = svcPl.playbackState;

                        if (ps != AudioService.PlaybackState.Preparing
                                && ps != AudioService.PlaybackState.Playing
                                && ps != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
                // goto-current-track item now that the service playlist is known.
                supportInvalidateOptionsMenu();

                // only applies if displaying the current track
                // and the service is paused

                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused)
                {
                    // Blinking stops only when the service's current item is the same as this
                    // playlist's current item; a paused state for any other item leaves the time
                    // text blinking.
                    AudioItem audioItem = playlist.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
            }
            else
            {
                // the activity has no playlist; if the service has one
                // for this activity, use it and setup the UI based on
                // the current track in the service

                Playlist svcPl = audioService.getPlaylist();

                if (svcPl != null && svcPl.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String className = Podcast24766_Episode.this.getClass().getName();

                        // An exact class-name match or the owner name occurring anywhere in this
                        // class name both count as ownership, so a shorter owner name that is a
                        // substring of the class name still matches.
                        if (className.equals(svcPl.activityClassName) || className.contains(svcPl.ownerName))
                        {
                            playlist = svcPl;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the service goes away without an unbind; clearing the flag and reference makes
        // every helper treat the service as absent until a new connection arrives.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects the shared cache file and merges this podcast's cache file into it, then
     * shows the cache status of the displayed episode. The stored position is applied only when
     * the audio service is not on this episode, because then the live position from setupSeekBar
     * and progressUpdater takes precedence.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set even when the reference resolves to null, so onStop still unbinds this
            // connection in that case.
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24766_cache.dat");

                if (playlist != null)
                {
                    // get current item
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Shows the cache status first; a later playback-state update from the
                        // audio service can replace this text.
                        refreshCacheStatus(audioItem.uri);

                        // if this episode is not the one playing or paused,
                        // restore the position stored in the cache

                        boolean nativePlaylistActive = audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;

                        if (!nativePlaylistActive)
                            refreshDownloadProgress(audioItem.uri);
                    }

                    // Runs after the cache service is known, since the download, cancel and delete
                    // items all depend on its status answers.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Filters cache events by the URI of the shown episode, so events for other episodes are
     * ignored; LOADED is the exception and checks the cache file name instead. Each handled event
     * updates the status text, the download progress bar or the menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                // if a cache has loaded, refresh the menu

                String cacheName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (cacheName != null)
                {
                    // Only the two cache files this activity selects and merges in onStart and in
                    // the cache connection are of interest.
                    if (cacheName.equals("audio_cache.dat")
                            || cacheName.equals("Podcast24766_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // audio cache service started downloading an item
                // if it's the current episode, refresh the menu items

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentUri = getCurrentFileUri();

                    if (fromUri.equals(currentUri))
                        updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // The download has finished, so the progress bar is hidden before the menu
                        // and status are brought up to date.
                        hideDownloadProgress();
                        updateMenuItems();

                        // show status for downloaded item

                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // set progress to cache

                        if (fromUri != null)
                        {
                            // When the service is on this episode its live position is saved along
                            // with the DOWNLOADED status, so the downloaded copy can resume where
                            // the stream had reached.
                            if (audioCacheService != null && playlist != null)
                            {
                                // -1 means the audio service is not on this track. In that case only the status
                                // is written, and the stored position is left unchanged.
                                int currentPosition = -1;

                                if (isPlayingCurrentTrack())
                                    currentPosition = audioService.getPosition();

                                // keep the current playback position if the service knows one

                                if (currentPosition != -1)
                                    audioCacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                                else
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (deletedUri != null && deletedUri.length() > 0)
                {
                    if (deletedUri.equals(getCurrentFileUri()))
                    {
                        setStatusText(context.getString(R.string.status_deleted));

                        if (handler != null)
                        {
                            // The deleted message stays for 4500 ms; the runnable then replaces it
                            // with playing, paused or the cache's stored status and refreshes the
                            // menu, so the text does not keep saying deleted.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        // if currently playing or paused
                                        // show that status again

                                        if (audioService.isPlaying())
                                        {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else
                                        {
                                            // get cache status and show it

                                            if (audioCacheService != null)
                                            {
                                                CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                                showCacheStatus(cacheStatus);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // no audio service - show the cache status

                                        if (audioCacheService != null)
                                        {
                                            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                            showCacheStatus(cacheStatus);
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, while the status text change waits for the
                        // delayed runnable above.
                        Toast.makeText(Podcast24766_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                // if we encounter an error in the cache download, show the error
                // message

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        // A message sent by the service is shown inside the error_message string;
                        // an empty or missing one falls back to the generic ERROR label.
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            showCacheStatus(CacheItem.CacheStatus.ERROR);

                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // show status change if for the currently selected URI

                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentFileUri()))
                    {
                        String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                        if (statusStr != null)
                        {
                            // valueOf needs the STATUS extra to be the exact name of a CacheStatus
                            // constant.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusStr);
                            showCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors progress, cancellation and errors of the download of the shown episode into the
     * status text, the download progress bar and the menu; events for any other URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // A totalBytes of 0 means the size is unknown, so only the downloaded
                        // amount is shown and the progress bar is left as it was.
                        if (totalBytes > 0)
                        {
                            // if we know the total size, show x of y downloaded

                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // compute a progress value that we can use with the progress bar

                            int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                            // Both byte counts go through the same conversion, so the bar's max
                            // and progress are in the same units.
                            int totalValue = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(progressValue);

                                // The bar hides once progress reaches the total, so a final
                                // PROGRESS event with equal values removes it even before any
                                // DOWNLOADED broadcast is handled.
                                int visibility = progressValue < totalValue ?
                                        View.VISIBLE : View.GONE;

                                downloadProgress.setVisibility(visibility);
                            }
                        }
                        else
                        {
                            // if we don't know the total size, just show how much is already downloaded

                            setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            showCacheStatus(CacheItem.CacheStatus.ERROR);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback service events. A state change updates this view only for player type 2,
     * when the playlist's current index is the shown track and the event's item is that playlist
     * item; any other state change resets the view to a stopped look with the play button and a
     * blinking time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                // only react if the event came from a podcast player, and it's
                // for the current item in the current track

                String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which fails the type 2 test, so such
                // broadcasts take the reset branch below.
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The state extra carries an enum constant name. For Playing, the cache's own
                    // status wins when it has one, for example DOWNLOADED while a cached file
                    // plays, and PLAYING is shown only when the cache reports NONE.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateStr);

                    // The buttons are set for every state; only Playing shows the pause button and
                    // routes the buttons strip to pause.
                    updatePlayPauseButtons(ps == AudioService.PlaybackState.Playing);

                    if (ps == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlinking();

                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (ps == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (ps == AudioService.PlaybackState.Stopped)
                    {
                        // Stopping clears the bar and the time text to 0:00 but leaves the
                        // position stored in the cache untouched.
                        resetProgress();
                        startBlinking();

                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (ps == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                // Buffering is shown only for a remote item the cache does not
                                // hold, since a local or cached file needs no fetch.
                                if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // update the Goto Current Track menu item once playing

                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    // not for this view or no audio item,
                    // or not for a podcast track

                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // only do if it's for current URI

                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // isCurrentFile rejects null and empty URIs, so position events without a file
                // never move the seek bar.
                if (isCurrentFile(uri))
                {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    // Saving every position change keeps the cached resume point current;
                    // refreshDownloadProgress and setupSeekBar read it back when this episode is
                    // shown again.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(uri, seekPosition);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // no action required here
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local variable hides the field of the same name, hence the explicit
                // Podcast24766_Episode.this qualifiers. The view follows the service to the new
                // track only while this activity's playlist is the one the service plays.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // only if not for the currently shown track index

                if (trackIndex != Podcast24766_Episode.this.trackIndex && Podcast24766_Episode.this.isPlaylistActive())
                    showTrack(trackIndex);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Not filtered by URI: any service error while bound marks the shown episode with
                // the ERROR status.
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Returns the cache's status for the URI unless the cache is unbound or reports NONE, in which
     * case the fallback is returned. For example, with the cache reporting DOWNLOADED and a
     * fallback of PLAYING the result is DOWNLOADED; with NONE it is PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback)
    {
        // prefer the status known to the cache, if any

        CacheItem.CacheStatus status;

        if (audioCacheService != null)
            status = audioCacheService.getStatus(uri);
        else
            status = CacheItem.CacheStatus.NONE;

        if (status != CacheItem.CacheStatus.NONE)
            return status;

        return fallback;
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24766_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return featureGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A value of -1 means no color was supplied: for lc the header backgrounds are left untouched,
     * and ld is passed on so applyThemeColor falls back to the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int lc, int ld)
    {
        if (lc != -1)
        {
            headerColor = lc;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null)
                ll.setBackgroundColor(headerColor);

            ll = (LinearLayout) findViewById(R.id.episode_header);

            if (ll != null)
                ll.setBackgroundColor(headerColor);
        }

        applyThemeColor(ld);
    }

    /**
     * Resolves the tint and applies it to the play and pause icons with SRC_IN, which keeps each
     * icon's shape but replaces its color, and to the current time, status, total time, track and
     * date texts. With -1 the toolbar_theme attribute supplies the text color.
     */
    private void applyThemeColor(int tintColor)
    {
        if (tintColor == -1)
        {
            // if we didn't get a tint color, retrieve the color from
            // the activity's toolbar theme

            int ta = R.attr.toolbar_theme;

            // A resolved resource id of 0 is treated as unresolved, and accentColor keeps its
            // previous value.
            int tr = ThemeUtils.resolveAttribute(this, ta);

            if (tr != 0)
            {
                Context tc = ThemeUtils.getThemedContext(this, tr);
                tintColor = ThemeUtils.getTextColor(tc);

                accentColor = tintColor;
            }
        }
        else
        {
            accentColor = tintColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.status_text);

        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.track_text);

        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.date_text);

        if (tv != null)
            tv.setTextColor(accentColor);

    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        // Loads the banner into the content ad layout after the base class has done its own ad
        // setup.
        AdLoader.loadBanner(Podcast24766_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the episode controls into the stub, wires the play and pause buttons and the
     * buttons strip for clicks and long presses, and restores the shown track from saved state.
     * Services are bound only in onStart, so any showTrack run from here may happen before either
     * service is available and shows no cache status yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart, which registers the receivers with it, runs only after
        // onCreate returns.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24766_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id of their own root view
            // instead of taking the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering these views makes a long press on them open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up at most once per instance, using the Podcast24766 activity class name.
        if (sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766");

        // if activity was recreated via rotation or backgrounding
        // use saved instance data for our own data

        if (savedInstanceState != null)
        {
            // onSaveInstanceState always writes this key, so a saved -1 means no track had been
            // shown.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Falls back to the launching intent's TRACK_INDEX; showTrack ignores -1 and any index for
        // which the playlist has no item.
        if (playlist != null && trackIndex == -1)
        {
            // we don't have this data in the saved instance state,
            // use values from intent

            Intent i = getIntent();

            if (i != null)
            {
                int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24766_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(Podcast24766_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Stopped before teardown so no blink tick changes the time text's visibility after the
        // activity is destroyed.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so a recreated activity shows the same episode; onCreate reads it back under the
        // same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Undoes onStart: asks the cache service to persist, unbinds both services, unregisters the
     * three receivers and drops cached view references. The save request comes first because
     * audioCacheService is nulled a few lines further down.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // store the cache

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected)
        {
            unbindService(audioServiceConnection);

            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these cached views makes the next getSeekBar, setupSeekBar, resetProgress or
        // setStatusText call look them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Picks up the shared playlist if needed and shows the stored or requested track, then binds
     * the audio service, starts and binds the cache service, and registers the receivers. The
     * cache service is started as well as bound, so it stays alive after onStop unbinds; when it
     * is already bound, only the cache files are reselected and merged.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
            playlist = Podcast24766_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                // take the track index from the intent

                Intent i = getIntent();

                if (i != null)
                {
                    int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);

                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns from that screen.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Skipped while a connection exists or a bind is already in flight, which avoids a
        // duplicate binding when onStart runs again before the callback.
        if (!audioServiceConnected && !audioBindPending)
        {
            audioBindPending = true;

            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            // The bind intent carries player type 2, the same value this class sets on the service
            // with each playlist.
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindPending)
        {
            cacheBindPending = true;

            Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Started before binding so the service does not depend on this activity's binding to
            // keep running.
            startService(cacheServiceIntent);

            // BIND_IMPORTANT asks the system to raise the cache service to this client's
            // foreground priority while bound.
            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // if already bound, simply tell service to load the cache

            if (cacheServiceBound)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24766_cache.dat");
                }
            }
        }

        if (audioReceiver == null)
        {
            // An intent with no categories matches any filter, and one sending CATEGORY_DEFAULT
            // matches this one too, so both kinds of broadcast reach the receiver.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs last so a service still connected from an earlier start refreshes the seek bar now
        // rather than waiting for a connection callback that will not come.
        setupSeekBar();
    }

    /**
     * Builds the long-press menu from the current cache and playback state. A remote episode not
     * yet cached gets download options, cancel, stream unless the cache status already excludes
     * it, and pause or stop when the service is on this track; any other episode gets play, pause
     * and stop. Rewind appears once the seek bar has moved, delete once the file is cached. Only
     * the title is set while the cache service or playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // views must be registered for context menu for this to kick in

        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null && audioItem.isRemote()
                && !audioCacheService.isCached(getCurrentFileUri()))
        {
            // Download offers need the static switch and a status that is not queued, downloading,
            // downloaded or playing.
            if (downloadsEnabled && canDownload(getCurrentFileUri()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel also covers QUEUED, so a download waiting in line can be withdrawn before it
            // starts.
            if (isQueuedOrDownloading(getCurrentFileUri()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            boolean canStream = true;

            String fileUri = getCurrentFileUri();

            if (audioCacheService != null)
            {
                CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);

                // no stream offered in those states

                if (cacheStatus == CacheItem.CacheStatus.STREAMING
                        || cacheStatus == CacheItem.CacheStatus.DOWNLOADING
                        || cacheStatus == CacheItem.CacheStatus.DOWNLOADED
                        || cacheStatus == CacheItem.CacheStatus.PLAYING
                        || cacheStatus == CacheItem.CacheStatus.PAUSED)
                {
                    canStream = false;
                }
            }

            if (canStream)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            // isPlayingCurrentTrack is true only with a bound service, so these calls on
            // audioService are reached only when it is non-null.
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            if (isPlayingCurrentTrack()
                    && (audioService.isPlaying()
                    || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else
        {
            // if no audio service, only offer to play

            if (audioService == null)
            {
                // isPlayingCurrentTrack is false without a service, so the first operand
                // short-circuits and play is added every time in this branch.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // seekBar is the cached field, which is null after onStop until a helper looks it up
        // again; rewind is offered only when the bar shows a position past 0.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

        // audioCacheService is non-null here because the method returned earlier when it was
        // missing.
        if (audioCacheService.isCached(getCurrentFileUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Items use group 0 and order 0, so they appear in the order they are added; the findItem
     * check makes adding an id a second time a no-op.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
    {
        // don't add an item twice

        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, stringId);
    }

    /**
     * Items that change download or playback state return right away. Stream, play, and
     * download-and-play with an existing item break out of the switch instead, so a Play analytics
     * event is logged before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case 11:  // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents with equal intents and request codes are otherwise shared
                        // by the system.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24766.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // Without a bound cache service the same download is requested through a
                        // DOWNLOAD intent carrying the autoplay extras, so the choice still works
                        // before the binding completes.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                        }
                        else
                        {
                            // send an intent to the cache service

                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        // Breaking reaches the Play analytics event below; when the playlist has
                        // no item at trackIndex, the method returns true without logging.
                        break;
                    }
                }

                return true;

            case 12:  // download only

                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    // send an intent to the cache service

                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case 13:  // cancel download

                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;

            // Forces STREAM whatever the preference says; if the file is cached after all,
            // playEpisode still plays the cached copy.
            case 14:  // stream
                playEpisode(PlayMode.STREAM);

                break;

            case 15:  // play
                playEpisode(playerMode);

                break;

            case 16:  // pause
                if (isPlayingCurrentTrack())
                    pausePlayback();

                return true;

            case 17:  // stop
                // The stop command is sent whenever the service plays this playlist, even when it
                // is on a different track from the one shown.
                if (isPlaylistActive())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case 18:  // rewind
                // Seeks the service's current track to 0 and clears the stored position of the
                // playlist's current item; the seek bar here is reset only when that track is the
                // one shown.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;

            case 19:  // delete
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }


        Analytics.logEvent("Podcast Episode", "Play", "Podcast24766");

        return true;
    }

    /**
     * True when the service is bound and plays a playlist matching this one, whatever track it is
     * on; isPlayingCurrentTrack adds the track index check.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False while the cache is unbound. Any status other than QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING allows a download, for example NONE, STREAMING or PAUSED.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus url = audioCacheService.getStatus(uri);

        return url != CacheItem.CacheStatus.QUEUED && url != CacheItem.CacheStatus.DOWNLOADING
                && url != CacheItem.CacheStatus.DOWNLOADED && url != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Compares with the playlist's own current index, not with the service's track index.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Requires a bound service, a matching playlist and the service's track index equal to the
     * shown one; callers rely on this to call audioService without a further null check.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Unlike isQueuedOrDownloading, a queued item counts as not downloading here, so
     * updateMenuItems hides cancel for it.
     */
    private boolean isDownloading(String uri)
    {
        // for the menu

        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        // for the menu

        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns NONE while the cache is unbound, so showTrack then hides the download bar.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri)
    {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Empty and null names never match, so a file URI is current only when it equals the non-empty
     * URI of the shown item.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null
                && file.length() > 0
                && file.equals(getCurrentFileUri());
    }

    /**
     * Points the service at this playlist with autoplay, then picks a play path for the shown
     * item. Local files and assets play directly; a cached remote item plays from the cache; an
     * uncached remote item streams in STREAM mode and is otherwise downloaded with autoplay
     * through doPlay. Each direct path saves the seek bar position to the cache and sends it as
     * SEEK_TO, so playback starts where the bar stands.
     */
    private void playEpisode(PlayMode playMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // if we have a service, switch it to our playlist
        // and reset its player

        if (audioService != null)
        {
            // The service is switched to this playlist even when the item then matches none of the
            // play paths below.
            audioService.setPlaylist(playlist);

            // set the service to playback mode for podcasts

            audioService.playerType = 2;

            audioService.setAutoPlay(true);
        }

        // get the audio item

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null)
        {
            // Files on the device need no cache lookup, so they go straight to the service with
            // the shown index.
            if (audioItem.isLocalFile() || audioItem.isAsset())
            {
                // play from local item

                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                // pass the seek bar position to the cache and to the audio service

                int progress = getSeekProgress();

                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);

                if (audioCacheService != null)
                    audioCacheService.setProgress(audioItem.uri, progress);

                showCacheStatus(CacheItem.CacheStatus.PLAYING);

                startAndBindAudio(playIntent);
            }
            else if (!audioItem.isLiveStream() && audioItem.isRemote())
            {
                // if audio cache service is not bound, there is no point to
                // attempt to do anything here

                if (audioCacheService != null)
                {
                    // if already in cache, just play that

                    if (audioCacheService.isCached(audioItem.uri))
                    {
                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        int progress = getSeekProgress();

                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(audioItem.uri, progress);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

                        // PLAYING becomes STREAMING when the service's current item is this file
                        // and the service reports it is streaming, so the label matches how the
                        // service is fetching it.
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming())
                        {
                            status = CacheItem.CacheStatus.STREAMING;
                        }

                        showCacheStatus(status);

                        startAndBindAudio(playIntent);
                    }
                    else
                    {
                        //
                        // not in cache, decide what to do depending on the selected playMode
                        //

                        if (playMode == PlayMode.STREAM)
                        {
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int progress = getSeekProgress();

                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(audioItem.uri, progress);

                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocalFile())
                            {
                                status = CacheItem.CacheStatus.PLAYING;
                            }

                            showCacheStatus(status);

                            startAndBindAudio(playIntent);
                        }
                        else
                        {
                            // Returns quietly when a download is already queued, running, done or
                            // playing, so a repeated tap does not start a second download.
                            if (!canDownload(audioItem.uri))
                                return;

                            // download first, then play

                            doPlay(audioItem);
                        }
                    }
                }
                else
                {
                    // Remote, non-live items need the cache service on every path, so without a
                    // binding nothing starts and a toast reports that the cache is unavailable.
                    Toast.makeText(Podcast24766_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * startService delivers the play command even before any binding exists. A bind is requested
     * only when not yet connected; otherwise the seek bar is refreshed here, because no connection
     * callback will follow.
     */
    private void startAndBindAudio(Intent playIntent)
    {
        startService(playIntent);

        if (!audioServiceConnected)
        {
            audioBindPending = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Requires a non-empty URI and available external storage before queueing the download. The
     * seek position is saved first so the autoplay after the download can start there, and a false
     * return from startDownload is reported with a toast.
     */
    private void doPlay(AudioItem audioItem)
    {
        String uri = audioItem.uri;

        if (uri == null || uri.length() <= 0)
            return;

        // The storage check runs before the cache is touched, so nothing is saved or queued when
        // storage is unavailable.
        if (!StorageUtils.isExternalStorageAvailable())
        {
            Toast.makeText(Podcast24766_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        // store the position and start the download with autoplay

        if (audioCacheService != null)
        {
            int progress = getSeekProgress();
            audioCacheService.setProgress(audioItem.uri, progress);

            // The second argument is true here and false for the menu's plain download, the
            // pairing that distinguishes download-and-play from download only.
            if (!audioCacheService.startDownload(uri, true))
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the index the shown episode and fills the title, position, date and description, then
     * refreshes status, progress, menu and playback state. An index with no playlist item leaves
     * both the view and trackIndex unchanged. The date is shown relative to now when DateParser
     * reads it, and as the raw string otherwise.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null)
            return;

        // Assigned only after the item lookup succeeds, so trackIndex never points at an index
        // without an item as a result of this method.
        this.trackIndex = trackIndex;

        String showNotes = "";
        String heading = audioItem.title;
        String body = audioItem.description;
        String dateTime = "";

        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            // generate the best available date string

            Date parsedDate = DateParser.parse(audioItem.date);
            Date today = new Date();

            // MINUTE_IN_MILLIS sets the smallest unit shown, and the abbreviation flags shorten
            // the relative words and month names.
            if (parsedDate != null)
                dateTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateTime = audioItem.date;
        }

        TextView tv = (TextView) findViewById(R.id.title_text);

        if (tv != null)
            tv.setText(heading);

        tv = (TextView) findViewById(R.id.track_text);

        if (this.trackIndex != -1 && playlist != null)
        {
            // The position is one-based: trackIndex 0 in a playlist of 12 items is formatted with
            // the values 1 and 12.
            String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (tv != null)
            {
                tv.setText(track);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);

        if (dateTime != null && dateTime.length() > 0)
        {
            if (tv != null)
            {
                tv.setText(dateTime);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.description_text);

        if (tv != null)
        {
            // A null description shows the no_description text; an empty one is shown as empty.
            String desc = body == null ? getString(R.string.no_description) : body;
            tv.setText(desc);
        }

        // show / hide artist

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);

        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (showNotes.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (line != null)
                line.setVisibility(View.VISIBLE);

            if (artistText != null)
            {
                artistText.setText(showNotes);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (line != null)
                line.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // show status

        refreshCacheStatus(audioItem.uri);

        // hide download progress unless the item is being downloaded

        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // restore the position stored in the cache

        if (audioItem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

            // duration is in seconds while the seek bar works in milliseconds, so a 95-second item
            // gets a max of 95000.
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        // Runs after the max is set so the stored millisecond position falls inside the bar's
        // range.
        refreshDownloadProgress(audioItem.uri);

        // update current menu state

        updateGotoTrackItem();
        updateMenuItems();
        // Runs last so the live service state overrides the cache status that refreshCacheStatus
        // showed a few lines earlier.
        syncPlaybackState();


        // The event name becomes Podcast (X), where X is the activity name looked up for sourceId.
        String activityName = "Podcast (%s)";
        activityName = String.format(activityName, AppUtils.getActivityName(this, sourceId));

        Analytics.logEvent(activityName, "Show Track", heading);
    }

    private void setTotalTimeText(String timeStr)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(timeStr);
    }

    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeStr);

    }

    private void setStatusText(String text)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(text);
    }

    private void refreshCacheStatus(String uri)
    {
        // show status resulting from the local cache

        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getStatus(uri));
    }

    /**
     * Returns the empty string when nothing is shown; the receivers skip empty incoming URIs, so
     * the empty string never matches an event.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
                return item.uri;
        }

        return "";
    }

    private void refreshDownloadProgress(String uri)
    {
        // show the position stored in the cache for this item

        if (audioCacheService != null)
        {
            // Only a positive stored position is applied. 0 or less resets the seek bar to the
            // start.
            int progress = audioCacheService.getProgress(uri);

            // A positive stored position needs a seek bar before it can be applied; otherwise
            // resetProgress sets the bar, when present, and the time text to 0:00.
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Callers use the return value only as a null check and then read the seekBar field, which
     * this call has just filled.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Returns 0 when no seek bar exists, so SEEK_TO and the stored position then become 0.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    private void showCacheStatus(CacheItem.CacheStatus status)
    {
        // stopped and ready show no text

        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
        {
            // Other statuses show the label the status supplies for this activity.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(Podcast24766_Episode.this));
        }
    }

    /**
     * Only the visible bar and the time text are reset; the position stored in the cache is not
     * changed.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Looks up the seek bar afresh each time. When the service has prepared this exact track, max
     * and position come from the service in milliseconds and a one-second progressUpdater loop
     * starts if it is playing; otherwise the cached position is shown. It then attaches the
     * listener for user drags and sets the play or pause button. Nothing happens without a bound
     * service.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean nativePlaylistActive = playlist != null
                    && playlist.matches(audioService.getPlaylist());

            boolean nativeTrackActive = nativePlaylistActive
                    && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && nativeTrackActive)
            {
                int trackLengthMs = audioService.getDuration();
                seekBar.setMax(trackLengthMs);

                int currentPosMs = audioService.getPosition();

                // Positions of 0 or less are shown as 0:00 with the bar at the start.
                if (currentPosMs > 0)
                {
                    seekBar.setProgress(currentPosMs);
                    setCurrentTimeText(TimeFormatter.format(currentPosMs));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                trackLengthMs = audioService.getDuration();

                if (trackLengthMs > 0)
                    setTotalTimeText(TimeFormatter.format(trackLengthMs));
                else
                    setTotalTimeText("0:00");

                // keep the position updated while playing

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // if this track is not active, restore the position
                // stored in the cache for the current item

                AudioItem audioItem = null;

                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);

                if (audioCacheService != null && audioItem != null)
                {
                    int progress = audioCacheService.getProgress(audioItem.uri);

                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // reset

                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act; the setProgress calls from progressUpdater arrive with
                    // fromUser false, so they neither seek nor rewrite the cache. When another
                    // track is active, a drag still moves the stored position of the shown
                    // episode, so a later play starts there.
                    if (fromUser && audioService != null)
                    {
                        boolean nativePlaylistActive = playlist != null
                                && playlist.matches(audioService.getPlaylist());

                        boolean nativeTrackActive = nativePlaylistActive
                                && audioService.trackIndex == trackIndex;

                        // Seeking is sent only when the service is on this exact track, so
                        // dragging here never moves a different episode.
                        if (nativeTrackActive)
                        {
                            // ask service to seek

                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        // store the new position in the cache

                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // nothing
                }
            });

            // play button is shown unless this track is playing

            boolean playing = audioService.isPlaying() && nativeTrackActive;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Shows the goto item only when the service plays this playlist, a track is shown and the
     * playlist's current index differs from it, and rebuilds the menu only when the visibility
     * actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean cur = gotoCurrentItem.isVisible();

            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (cur != visible)
            {
                gotoCurrentItem.setVisible(visible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the seek bar once a second while the service plays this track. Each run reposts
     * itself only while the service is still playing, so a pause ends the loop after one last
     * update and setupSeekBar starts it again. Positions are copied only when the service is on
     * the shown track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                // only while the audio service is playing or paused

                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean nativePlaylistActive = playlist != null
                            && playlist.matches(audioService.getPlaylist());

                    boolean nativeTrackActive = nativePlaylistActive
                            && audioService.trackIndex == trackIndex;

                    if (nativeTrackActive)
                    {
                        // update seekbar pos according to service pos

                        int currentPosMs = audioService.getPosition();

                        if (currentPosMs > 0)
                        {
                            seekBar.setProgress(currentPosMs);
                            setCurrentTimeText(TimeFormatter.format(currentPosMs));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // postDelayed on the seek bar runs this on the UI thread, so the views can be
                    // changed directly.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Computes the visibility of the download, cancel and delete items and invalidates the menu
     * only when one actually changes. Cancel follows isDownloading here, while
     * onPrepareOptionsMenu recomputes it with isQueuedOrDownloading whenever the menu is prepared.
     */
    private void updateMenuItems()
    {
        // shows or hides the download, cancel download and delete items

        boolean menuUpdated = false;

        if (audioCacheService != null && playlist != null)
        {
            // set fileuri to current selected item

            String fileUri = getCurrentFileUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            // streaming means a remote item not yet in the cache; download and cancel apply only
            // then, while delete applies to a remote item that is cached.
            boolean streaming = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileUri));

            if (downloadItem != null)
            {
                // enable when not downloading

                boolean enabled = streaming && canDownload(fileUri);
                boolean curEn = downloadItem.isVisible();

                if (curEn != enabled)
                {
                    downloadItem.setVisible(enabled);
                    menuUpdated = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // enable when downloading active

                boolean enabled = streaming && isDownloading(fileUri);
                boolean curEn = cancelDownloadItem.isVisible();

                if (curEn != enabled)
                {
                    cancelDownloadItem.setVisible(enabled);
                    menuUpdated = true;
                }
            }

            if (deleteItem != null)
            {
                boolean curEn = deleteItem.isVisible();

                // Local files and assets never offer delete, since only remote items are held in
                // the cache.
                boolean enable = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri());

                if (curEn != enable)
                {
                    deleteItem.setVisible(enable);
                    menuUpdated = true;
                }
            }
        }
        else
        {
            // hide all

            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                boolean enable = false;
                boolean curEn = deleteItem.isVisible();

                if (curEn != enable)
                {
                    deleteItem.setVisible(enable);
                    menuUpdated = true;
                }
            }
        }

        // One invalidation covers any number of changed items.
        if (menuUpdated)
            supportInvalidateOptionsMenu();
    }

    /**
     * Applies the service's overall state to the buttons, seek bar, blinking and status text, and
     * returns without changes when no service is bound. Unlike the STATE_CHANGED handler, it does
     * not check that the service is on the shown episode.
     */
    private void syncPlaybackState()
    {
        // setup button display
        if (audioService != null)
            updatePlayPauseButtons(audioService.isPlaying());
        else
            return;

        // Read after the buttons are set, so even an unlisted state still leaves the buttons
        // matching isPlaying.
        AudioService.PlaybackState ps = audioService.getState();

        if (ps == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (ps == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        }
        else if (ps == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        }
        else if (ps == AudioService.PlaybackState.Preparing)
        {
            startBlinking();

            if (playlist != null)
            {
                // if we are buffering the current item, show it

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    if (audioItem.isRemote()
                            && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Pauses only when the service plays this playlist at the shown index. This method does not
     * swap the buttons itself; the STATE_CHANGED handler does that for Paused.
     */
    private void pausePlayback()
    {
        if (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex)
        {
            // Writes PAUSED to the cache before the command is sent, so the stored status already
            // reads paused when the command goes out.
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);

            startService(pauseIntent);
        }
    }

    /**
     * currentTimeText is cached only by setCurrentTimeText, so blinking cannot start before some
     * time has been written; making the text visible here starts each blink sequence from a shown
     * state.
     */
    private void startBlinking()
    {
        // test for null because it may not exist yet

        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        // test for null because it may not exist yet

        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Each run shows the text when the flag is set and hides it otherwise, then flips the flag for
     * the next run.
     */
    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // show or hide current pos text

            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    };

    /**
     * Declared after blinkRunnable because field initializers run in textual order; declared
     * earlier, it would receive a null runnable.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Handles a new intent delivered to this existing instance: the playlist is refreshed from the
     * manager and any TRACK_INDEX other than -1 is shown.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
            return;

        // setIntent makes later getIntent calls, such as onStart's fallback, see this intent
        // instead of the one that first launched the activity.
        setIntent(intent);

        Playlist newPlaylist = Podcast24766_PlaylistManager.getCurrentPlaylist();

        // A null from the manager keeps the current playlist instead of clearing it.
        if (newPlaylist != null)
            playlist = newPlaylist;

        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        if (newTrackIndex != -1)
            showTrack(newTrackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // findItem returns null for any id the menu resource lacks, and every user of these fields
        // checks for null.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // show Share as an action, or remove it

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hands the same inflater and menu to the base class's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Recomputes every managed item each time the menu is prepared, so it settles whatever
     * updateMenuItems and updateGotoTrackItem left. The goto item needs a matching service
     * playlist and a current index that is valid and differs from the shown one; the download
     * items also need downloadsEnabled, a bound cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
        {
            // show only if a playlist is active in the service and
            // its current item is not the one shown here

            if (playlist != null && audioService != null)
            {
                boolean nativePlaylistActive = playlist.matches(audioService.getPlaylist());

                if (nativePlaylistActive)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    // For example, current index 3 with track 5 shown makes the item visible; a
                    // current index of 5 or -1 hides it.
                    boolean visibility = currentIndex != -1 && currentIndex != trackIndex;

                    gotoCurrentItem.setVisible(visibility);
                }
                else
                    gotoCurrentItem.setVisible(false);
            }
            else
                gotoCurrentItem.setVisible(false);
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean streaming = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileUri));

            if (downloadItem != null)
                downloadItem.setVisible(streaming && canDownload(fileUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(streaming && isQueuedOrDownloading(fileUri));

            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {

            case R.id.cancel_download:

                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;

            case R.id.delete:

                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;

            case R.id.download:

                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.preferences: {
                intent = new Intent(Podcast24766_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.rewind:

                // Same rewind as the context menu: the service seeks to 0, the playlist's current
                // item gets position 0 stored, and the bar resets only when this track is playing.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                }

                return true;

            // Shares the shown episode as its title, an optional bracketed artist, album and date,
            // and its URI, wrapped in the listening_to string.
            case R.id.share:

                // user pressed share item

                String what = "";
                // The activity title is shared only when there is no playlist, because the line
                // below replaces it whenever a playlist exists.
                String shared = this.getTitle().toString();
                String epiName = "";
                String epiUrl = "";
                String epiArtist = "";
                String epiAlbum = "";
                String epiDate = "";

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasDate = false;

                // if a playlist exists, share the current item's details;
                // otherwise, share the activity title

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        epiName = audioItem.title;
                        epiArtist = audioItem.artist;
                        epiAlbum = audioItem.album;
                        epiDate = audioItem.date;
                        epiUrl = audioItem.uri;

                        // Empty strings count as absent, just like nulls.
                        hasArtist = epiArtist != null && epiArtist.length() > 0;
                        hasAlbum = epiAlbum != null && epiAlbum.length() > 0;
                        hasDate = epiDate != null && epiDate.length() > 0;

                        // append artist, album and date in brackets

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            // With title T, artist A, album B and a date DateParser reads as D,
                            // the name becomes T (A, B, D); with only an album it becomes T (B),
                            // and the URI follows after a space.
                            epiName += " (";
                        }

                        if (hasArtist)
                        {
                            epiName += epiArtist;

                            if (hasAlbum)
                                epiName += ", " + epiAlbum;

                            if (hasDate)
                            {
                                Date date = DateParser.parse(epiDate);

                                if (date != null)
                                {
                                    epiName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum)
                        {
                            epiName += epiAlbum;

                            if (hasDate)
                            {
                                Date date = DateParser.parse(epiDate);

                                if (date != null)
                                {
                                    epiName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate)
                        {
                            Date date = DateParser.parse(epiDate);

                            if (date != null)
                            {
                                epiName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            epiName += ")";
                        }

                        // build text

                        what = epiName;
                        what += " ";
                        what += epiUrl;
                    }

                    shared = what;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shared));

                startActivity(intent);

                return true;

            // Jumps to the playlist's current index; a current index of -1 or a missing playlist
            // shows a toast naming which case applies.
            case R.id.goto_current_track:
                int errorMessageId = 0;

                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    else
                    {
                        errorMessageId = R.string.no_current_track;
                    }
                }
                else
                {
                    errorMessageId = R.string.error_no_playlist;
                }

                // errorMessageId is set on both failing paths before this toast, so the 0 it
                // starts with is never shown.
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:

                // Like the context menu's stop, this is sent whenever the service plays this
                // playlist, whichever track it is on.
                if (isPlaylistActive())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows exactly one of play and pause and points the surrounding buttons view at the matching
     * listener, so a tap anywhere on the strip does what the visible button would; the views are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // true routes taps on the strip to pause and shows the pause button; false routes them to
        // play and shows the play button.
        View.OnClickListener listener = playing ? pauseClickListener : playClickListener;

        if (buttonsView != null)
            buttonsView.setOnClickListener(listener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}
