/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download
 * through two bound services. onStart takes the playlist from Podcast24815_PlaylistManager,
 * displays a track with showTrack, binds AudioService and AudioCacheService, and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so all of this is rebuilt on every start. Service callbacks, broadcasts and user
 * actions all update one set of views: the status text, the seek bar, the play/pause buttons and
 * the download, cancel and delete menu items. Playback requests reach AudioService as
 * start-service intents that carry the track index, player type 2 and a seek position; cache
 * actions are direct calls on the bound cache service, or intents when it is not bound.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Activity for a single episode screen. It overrides the AndromoActivity hooks for title, layout,
 * ads and theme colours, and keeps the playlist, the shown track index and both service references
 * as instance state that the receivers, menus and click listeners all read.
 */
public class Podcast24815_Episode extends AndromoActivity
{
	/**
	 * Layout that setContentLayout passes to setContentView; onCreate then inflates the controls
	 * into its R.id.music_controls stub.
	 */
	static  final int               contentViewId            = R.layout.audio_episode_main;
    static  final int               activityTitleId          = R.string.Podcast24815_activity_title;
    /**
     * Options menu resource that onCreateOptionsMenu inflates before it looks up the goto,
     * download, cancel, delete and share items by id.
     */
    static  final int               activityMenuResourceId   = R.menu.podcast_episode_options_menu;
	/**
	 * Gates the download, cancel and delete menu items in onPrepareOptionsMenu and the two
	 * download entries of the context menu; nothing in this class changes it.
	 */
	private static boolean          downloadsEnabled         = true;

    /**
     * Shared by every instance; shouldShowAds asks it with the placement name "none".
     */
    private static AdGate           adsConfig                = new AdGate();
    /**
     * Used both as the activity type returned by getActivityType and as the analytics category for
     * the Play events.
     */
    private static final String     analyticsCategory        = "Podcast Episode";

    /**
     * Intent extra holding the playlist index to show; onCreate, onNewIntent and onStart read it
     * with -1 as the "absent" value.
     */
    private static final String     TRACK_INDEX_KEY         = "TRACK_INDEX";

    /**
     * Handles the local broadcasts from AudioService (state, position, track and error) and
     * mirrors them onto this screen. onStart registers it and onStop unregisters it, so it only
     * runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // Player type 2 is the value this activity puts into every play and start intent.
                // A broadcast without the extra reads as 0 and always falls to the reset branch
                // below.
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // Service is playing this podcast
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change concerns this screen only when the service plays for player type
                // 2, the playlist's current index is the shown track, and the broadcast item
                // matches that entry. Any other state broadcast is treated as "not playing here".
                if (playerType == 2  &&  playlist != null  &&  currentItem != null  &&  playlist.getCurrentIndex() == trackIndex  &&  currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf throws when the extra is null or not a PlaybackState name, so the
                    // service must send a valid constant name.
                    PlaybackState playbackState = PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlinking();
                        // resolveCacheStatus prefers the cache's own record, so a downloaded file
                        // shows DOWNLOADED while it plays; PLAYING is shown only when the cache
                        // reports NONE or is not bound.
                        CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
                        updateStatusText(cacheStatus);
                    }
                    else if (playbackState == PlaybackState.Paused)
                    {
                        stopBlinking();
                        updateStatusText(CacheStatus.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        // Stopped sends the bar and time back to 0:00 and restarts the blinking
                        // time text.
                        resetSeekBar();
                        startBlinking();
                        CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
                        updateStatusText(cacheStatus);
                    }
					else if (playbackState == PlaybackState.Preparing)
					{
						// While Preparing the status text keeps its previous value unless the
						// track is remote and not yet cached, in which case the buffering text is
						// shown.
						startBlinking();
						// Show "Buffering" only if this track needs network download
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null  &&  item.isDownloadable())
							{
								boolean isCached = audioCacheService != null && audioCacheService.hasLocalFile(item.uri);
								if (!isCached)
								{
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}

                    // The goto-current-track item is refreshed only on Playing, after the buttons
                    // and status have been updated.
                    if (playbackState == PlaybackState.Playing)
                    {
                        // Make the GoTo menu update
                        updateGotoItem();
                    }
                }
                else
                {
                    // The service plays something else or nothing: show the play button, zero the
                    // bar and blink the time.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
					startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position broadcasts are matched against the shown track's URI, so progress of
                // another track never moves this seek bar.
                if (isCurrentTrack(fileUri))
                {
                    // The position is in milliseconds, the same unit as the seek bar maximum that
                    // setupSeekBar takes from the service duration.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime (TimeFormatter.format(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
						// The position is stored even when the seek bar is missing, so reopening
						// the track restores it through updateSavedProgress.
						audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // The index defaults to -1 when the extra is missing. The screen follows the
                // service to a new track only when the service plays this same playlist; showTrack
                // does nothing for an index with no item.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist())
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the audio service is bound; after onStop the
                // receiver is unregistered anyway.
                if (audioService != null)
                {
					updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null test in
     * onStart is what prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Fetched once in onCreate and used by onStart and onStop to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Handles byte-level download broadcasts for the shown track and drives the status text, the
     * download progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // getCurrentFileUri returns "" when no track is shown, so the length test stops an
                // empty URI from ever matching.
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown; then only the downloaded byte count
                    // is shown and the progress bar is left as it is.
                    if (totalBytes > 0)
                    {
                        String statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(statusText);

                        // Both byte counts go through the same conversion, so the bar shows their
                        // ratio in int units that ProgressBar accepts.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total, for example
                            // 500 of 500 units, and stays visible for 499 of 500.
                            downloadProgress.setVisibility(progress >= total? View.GONE: View.VISIBLE);
                        }
                    }
                    else
                    {
                        showStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress can follow a status change such as QUEUED to DOWNLOADING, so the
                    // download and cancel items are re-evaluated on each update.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
					updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null  &&  errorMessage.length() > 0)
                    {
                        // A non-empty message from the downloader is shown inside the
                        // error_message format string; otherwise the generic ERROR label is used.
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
						updateStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    private FileDownloaderReceiver fileDownloaderReceiver;


    /**
     * Handles cache broadcasts (loaded, downloaded, deleted, cancelled, error, status change) for
     * the shown track, keeping the menus and status text in line with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // LOADED is acted on only for the two cache files this activity selects and loads
                // in its cache connection; other files leave the menu alone.
                if (fileName != null  &&  (fileName.equals("audio_cache.dat")  ||  fileName.equals("Podcast24815_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)  ||  "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    // A finished or already cached file no longer needs the progress bar, and the
                    // download item gives way to delete.
                    hideDownloadProgress();
                    updateMenuItems();

					// The status is shown before it is stored so the text changes even when the
					// stored update below is skipped because a service or the playlist is missing.
					updateStatusText(CacheStatus.DOWNLOADED);

                    // Store the downloaded status, with the current play position if there is one
                    if (fileUri != null  &&  audioCacheService != null  &&  playlist != null)
                    {
                        // -1 marks "no audio service on this track". In that case only the status
                        // is stored and any saved position is left as it is.
                        int playPosition = -1;
                        // The live position is read only when the audio service plays this exact
                        // track of this playlist; otherwise -1 keeps the value stored earlier.
                        if (isPlayingCurrentTrack())
                        {
                            playPosition = audioService.getPosition();
                        }

                        if (playPosition != -1)
                        {
                            audioCacheService.setProgressWithStatus(fileUri, playPosition, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    // The "deleted" text stays for 4500 ms; the delayed task then replaces it with
                    // the status the screen would normally show.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // Order of precedence after the delay: playing, paused, then the
                                // cache's own status; without a bound audio service only the cache
                                // status is used.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
										updateStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
										updateStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
										CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
										updateStatusText(status);
                                    }
                                }
                                else if (audioCacheService != null)
                                {
									CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
									updateStatusText(status);
                                }
                                updateMenuItems();
                            }
                        },
                        4500);
                    }
                    // The toast is shown at once, even when no handler was available for the
                    // delayed status refresh.
                    Toast.makeText(Podcast24815_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
					updateStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null  &&  errorMessage.length() > 0)
                    {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
						updateStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri()))
                {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null)
                    {
                        CacheStatus status = CacheStatus.valueOf(statusString);
						updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    // Services

    private boolean audioServiceConnected, audioBindPending;
    /**
     * Null until onServiceConnected and again after disconnection or onStop; nearly every playback
     * check tests it first.
     */
    private AudioService audioService;
    /**
     * Runs when the bind from onStart or startAndBindService completes. It decides whether the
     * service keeps its own playlist or takes this screen's, and when the screen has no playlist
     * it adopts the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {

            // The binder holds a reference that can give null; in that case the connection is not
            // marked as connected.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (audioService == null) return;

            audioServiceConnected = true;

            // The seek bar can only show the live position once the service is known, so it is set
            // up again here.
            setupSeekBar();

            // The user opened this activity: Notify the service and let it control the playlist
            if (playlist != null)
            {
                // If the service is already playing from a playlist, keep playing it, not the one the user just selected
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist is only taken over when it is idle; an empty
                // one always receives this screen's playlist.
                if (currentPlaylist != null  &&  currentPlaylist.size() != 0)
                {
                    // Same playlist: this screen switches to the service's instance, so
                    // getCurrentIndex and playbackState reflect what is really playing.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Same playlist: use the service's instance
                        playlist = currentPlaylist;
                    }
                    else if (currentPlaylist.playbackState != PlaybackState.Preparing  &&  currentPlaylist.playbackState != PlaybackState.Playing  &&  currentPlaylist.playbackState != PlaybackState.Paused)
                    {
                        // A different playlist replaces the service's one only when that one is
                        // not preparing, playing or paused; an active one keeps playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto, download and delete items depend on the service, so the options menu
                // is rebuilt.
                supportInvalidateOptionsMenu();

                // Paused on the shown track: the time text stops blinking and stays visible.
                if (audioService != null  &&  playlist.getCurrentIndex() == trackIndex  &&  audioService.state == PlaybackState.Paused)
                {
                    // Paused
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null)
                    {
                        if (item.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // Check if the service is playing this podcast
                Playlist currentPlaylist = audioService.getPlaylist();
                // With no playlist from the manager, the service's playlist is taken over only if
                // player type 2 started it and it belongs to this activity, either by exact class
                // name or by a class name that contains its ownerName.
                if (currentPlaylist != null  &&  currentPlaylist.size() > 0)
                {
                    int sourceType = audioService.getPlayerType();
                    if (sourceType == 2)
                    {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(currentPlaylist.activityClassName)  ||  activityClassName.contains(currentPlaylist.ownerName))
                        {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // After a disconnect audioService is null, so every check treats playback as belonging
            // to no track.
            audioServiceConnected = false;
            audioService = null;
        }
    };



    /**
     * Bound in onStart and cleared in onServiceDisconnected and onStop; while null the helpers
     * return NONE or false and the menu hides every download item.
     */
    private AudioCacheService audioCacheService;
    /**
     * The pending flag stops onStart from binding a second time while a bind is still in flight.
     */
    private boolean cacheServiceBound, cacheBindPending;
    /**
     * Runs when the cache service binding completes. It selects the cache files and then applies
     * the shown track's cache status and saved position, which showTrack had to skip while the
     * service was unbound.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The shared cache file is selected first and the podcast's own file is loaded
                // after it; onStart repeats the same pair when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24815_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

						// The stored position is applied only when the audio service is not on
						// this track; otherwise it would overwrite the live position that
						// setupSeekBar takes from the service.
						boolean playingThisTrack = false;
						if(audioService != null) {
                            playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                            playingThisTrack = playingThisTrack && audioService.trackIndex == trackIndex;
                        }
                        if(!playingThisTrack) {
                            updateSavedProgress(item.uri);
                        }
                    }
                    // Called for every non-null playlist, even when the shown index has no item,
                    // so the download items are re-evaluated once the cache is known.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Shared with the playlist manager and the audio service; replaced in onCreate, onNewIntent,
     * onStart and the service connection. Every method treats null as "no track to show".
     */
    private Playlist playlist;
    /**
     * Resolved in onCreate through AppUtils and only used to build the analytics label in
     * showTrack.
     */
    int podcastId = -1;

    /**
     * The view fields below are looked up lazily on first use; onStop clears statusText and
     * seekBar so they are found again after a restart.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    /**
     * Set in onCreateOptionsMenu and null before the menu exists, so every updater checks each
     * item for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private int backgroundColor;
	/**
	 * Replaced in onCreate by the toolbar theme's text colour when that theme attribute resolves;
	 * applyThemeColors can override it later.
	 */
	private int tintColor = 0xdfffffff;
    /**
     * When false, onCreateOptionsMenu removes the share item; nothing in this class changes it.
     */
    private boolean shareEnabled = true;
    /**
     * Refreshed from PodcastPreferences in every onStart; it decides whether the play button
     * streams or downloads.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Plays the shown track with the preferred play mode and logs a Play event; it is attached to
     * the play button and, while not playing, to the button container.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            // Play in the player settings from the user preferences
            playEpisode(playerType);


            Analytics.logEvent(analyticsCategory, "Play", "Podcast24815");
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();


    /**
     * Pauses playback; it is attached to the pause button and, while playing, to the button
     * container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();


    @Override
    protected final void applyThemeColors(final int backgroundColor, int tintColor)
    {
        // -1 means "no background colour given": the backgrounds are left as they are while the
        // tint is still applied.
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;

            // Configure controls with the supplied theme colors
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            // Both the controls bar and the episode header take the same background colour when
            // present in the layout.
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(this.backgroundColor);
            }
        }

		// A tint of -1 makes applyTintColor read the colour from the toolbar theme instead.
		applyTintColor(tintColor);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        // Always reports this activity as a home activity to the AndromoActivity base.
        return true;
    }


    @Override
    protected final String getActivityType()
    {
        return analyticsCategory;
    }


    @Override
    protected final String getActivityTitle()
    {
        return getString(activityTitleId);
    }



    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is delegated entirely to the shared AdGate with the placement name "none".
        return adsConfig.isAllowed(this, "none");
    }


    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from a string-array resource, so it changes without touching this
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final void setContentLayout()
    {
        setContentView(contentViewId);
    }


    @Override
    public final void loadAds()
    {
        // The base ads load first, then the in-content banner; onCreate also loads this banner
        // directly.
        super.loadAds();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }


    /**
     * -1 means no track shown. Only showTrack sets it, and only to an index whose item exists;
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;


    @Override
    public void onBackPressed()
    {
        // finish runs before the default back handling, so the activity closes whatever the base
        // class would do.
        finish();
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // Must be fetched before onStart, which uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(activityTitleId);

        // The episode controls are inflated into the music_controls stub; setInflatedId(-1) lets
        // the inflated layout keep its own root id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // inflate it
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);

            View controlsView = viewStub.inflate();
            if (controlsView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null)
        {
            // The buttons are found only after the stub is inflated, because they live in the
            // episode_controls layout.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play or pause button or their container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Play/pause button container
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looked up only once per instance; -1 is the "not yet known" value.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815");
        }

        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 for a missing key, but onSaveInstanceState always writes
            // "Track". On a fresh instance the playlist is still null at this point, so onStart is
            // what shows the restored index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null  &&  trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // Reads the track extra and the manager's playlist only when a playlist already exists and
        // no track is chosen.
        if (playlist != null  &&  trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra(TRACK_INDEX_KEY, -1);
    
                // Use the playlist manager's current playlist
                playlist = Podcast24815_PlaylistManager.getCurrentPlaylist();
    
                showTrack(index);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

		// Volume keys control the music stream while this screen is in front, even before playback
		// starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to take the tint from the toolbar theme.
		applyTintColor(-1);
	}


	/**
	 * Recolours the play and pause icons and the time, status, track and date texts with one tint.
	 * -1 means "use the toolbar theme's text colour" and leaves the previous tint when the theme
	 * attribute does not resolve.
	 */
	private void applyTintColor(int requestedColor)
	{
		if (requestedColor == -1)
		{
			int headerThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (headerThemeId != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, headerThemeId));
			}
		}
		else
		{
			tintColor = requestedColor;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN keeps the icon's shape and alpha and replaces its colours with the tint.
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(tintColor);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(tintColor);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(tintColor);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(tintColor);
		}
	}


	/**
	 * Handles an already running instance being asked to show a track. setIntent makes a later
	 * onStart read the new extras.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast24815_PlaylistManager.getCurrentPlaylist();
			// The manager's playlist replaces the current one only when it exists, so a null
			// result keeps the old playlist.
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int newTrackIndex = intent.getIntExtra(TRACK_INDEX_KEY, -1);
			// An intent without a track index leaves the shown track unchanged.
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}


	@Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Shows the selected item. This method expects the following state updates to have already been performed:
     *  playlist
     */
    private void showTrack(int newTrackIndex)
    {
        // Nothing changes, not even trackIndex, when the playlist is null or has no item at the
        // index; callers can pass -1 safely. The service-dependent steps at the end only take
        // effect once the services are bound.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null)
            {
                trackIndex = newTrackIndex;

                String title = item.title;
                String description = item.description;

                String pubDate = "";
                if (item.date != null  &&  item.date.length() > 0)
                {
                    // A parseable date becomes an abbreviated span relative to now at minute
                    // resolution, for example a few hours ago; an unparseable one is shown as the
                    // raw string.
                    Date date = DateParser.parse(item.date);
                    Date nowDate = new Date();
                    if (date != null)
                    {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        pubDate = item.date;
                    }
                }

                // Title text
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(title);
                }

                // Track number
                TextView trackNumberTextView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1  &&  playlist != null)
                {
                    // The displayed number is one-based: index 0 of a 12-track playlist shows 1
                    // and 12 in the x_of_y format.
                    String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (trackNumberTextView != null)
                    {
                        trackNumberTextView.setText(trackText);
                        trackNumberTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackNumberTextView != null)
                    {
                        trackNumberTextView.setVisibility(View.GONE);
                    }
                }

                // Publish date
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                // An empty or missing date hides the date view rather than showing a blank line.
                if (pubDate == null  ||  pubDate.length() <= 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(pubDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    String text = description;
                    if (text == null)
                    {
                        // A null description shows the no_description text; an empty one is shown
                        // as empty.
                        text = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(text);
                }

                // Artist (always empty, so the artist views are hidden)
                String artist = "";
                // The artist is always empty here, so the visible branch below never runs and the
                // three artist views are hidden.
                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Needs the cache service; before it is bound the status text keeps its old value
                // until the cache connection repeats this call.
                updateCacheStatus(item.uri);

				CacheStatus status = getCacheStatus(item.uri);
				// The progress bar stays only while this track is downloading; with the cache
				// unbound the status is NONE and the bar is hidden.
				if (status != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Durations are in seconds while the seek bar works in milliseconds: 1800 seconds
                // gives a maximum of 1,800,000. A duration of 0 leaves the previous total time and
                // maximum.
                if (item.duration > 0)
                {
                    // Total time
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
    
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        int totalMs = item.duration * 1000;
                        seekBar.setMax(totalMs);
                    }
                }
                // Order matters: the saved position and menus come first, then syncPlaybackState
                // may override the buttons, bar and status from the live service.
                updateSavedProgress(item.uri);

                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                // Record in the Analytics log
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Same matching rule as the receivers: null or empty URIs never count as the shown track.
     */
    private boolean isCurrentTrack(String fileUri)
    {
        return fileUri != null  &&  fileUri.length() > 0  &&  fileUri.equals(getCurrentFileUri());
    }

	/**
	 * Maps a cache status to the status line. STOPPED and READY clear the text and every other
	 * status shows its label.
	 */
	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if  (statusText != null)
		{
			if (status == CacheStatus.STOPPED  ||  status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}


	/**
	 * Writes free text such as download progress or error messages, bypassing the CacheStatus
	 * labels.
	 */
	private void showStatusText(String statusString)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if  (statusText != null)
        {
            statusText.setText(statusString);
        }
    }


	/**
	 * Gives the cache's own status when it knows the file, otherwise the fallback. With the cache
	 * reporting DOWNLOADED and a fallback of PLAYING the result is DOWNLOADED; with the cache
	 * unbound or reporting NONE it is PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String file, CacheStatus fallbackStatus)
	{
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null)
		{
			cacheStatus = audioCacheService.getStatus(file);
		}

		if (cacheStatus != CacheStatus.NONE)
		{
			return cacheStatus;
		}
		return fallbackStatus;
	}



    /**
     * Updates the status based on the specified file's cache status.
     *
     * Do this whenever the track changes, and on startup once the the cache service has been bound.
     */
    private void updateCacheStatus(String file)
    {
        // With the cache unbound the status text is left untouched, not cleared.
        if (audioCacheService != null)
        {
			CacheStatus cacheStatus = audioCacheService.getStatus(file);
			updateStatusText(cacheStatus);
        }
    }


    /**
     * Updates the current position to match the specified file's saved play position.
     *
     * Do this whenever the track changes, and on startup once the the cache service has been bound.
     */
    private void updateSavedProgress(String file)
    {
        // A stored position of 0 or less resets the bar to the start; with the cache unbound
        // nothing changes.
        if (audioCacheService != null)
        {
            int seekPosition = audioCacheService.getProgress(file);
            // A saved position of 0 or less resets the bar to the start.
            if (seekPosition > 0)
            {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }


    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if  (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }


    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if  (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }


    /**
     * Lazy lookup; onStop clears the field so the next call finds the view again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * True when the service holds this same playlist, whichever track it is on; false when either
     * is missing.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean isCurrentPlaylist = false;
        if (audioService != null  &&  playlist != null)
        {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrentPlaylist;
    }


    /**
     * Compares the playlist's own current index with the shown track and does not consult the
     * service.
     */
    private boolean isTrackSelected()
    {
        return playlist != null  &&  playlist.getCurrentIndex() == trackIndex;
    }


    /**
     * Stricter than isServicePlayingPlaylist: the service must be on this playlist and on the
     * shown index.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  audioService.trackIndex == trackIndex;
    }


    private void pausePlayback()
    {
        // Pausing only applies when the service plays the shown track; a pause tap for another
        // track does nothing.
        if (audioService != null  &&  playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  audioService.trackIndex == trackIndex)
            {
                if (audioCacheService != null)
                {
					// Remember that this file is paused
					audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                }

                // Pause the player
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                // The PAUSED status is stored before the pause intent is sent, so the cache
                // already holds it when the service reacts.
                startService(intent);
            }
        }
    }


    /**
     * Returns 0 when the seek bar is missing; getSeekBar fills the field that the next line reads.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }


    /**
     * Returns "" rather than null when there is no playlist or item; the receivers and helpers
     * depend on this empty value never matching a real URI.
     */
    private String getCurrentFileUri()
    {
        String fileUri = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                fileUri = item.uri;
            }
        }
        return fileUri;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The item fields are cached here so updateGotoItem and updateMenuItems can change them
        // without a Menu reference.
        inflater.inflate(activityMenuResourceId, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the action bar with its share icon when sharing is on, and
        // removed from the menu when it is off.
        if (shareEnabled)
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

		// The base class finishes the menu and its result is returned as this method's result.
		return super.createOptionsMenu(inflater, menu);
    }


@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	// Called each time the menu is prepared, so visibility is recomputed from current state rather
	// than trusted from earlier updates.
	if (gotoCurrentTrackItem != null)
	{
		boolean isVisible = true;

		if (playlist == null  ||  audioService == null)
		{
			isVisible = false;
		}
		else
		{
			// Only enable if the service is playing this podcast and the user has selected a different track
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// The goto item shows only when the service holds this playlist, the playlist has a
			// current index, and that index differs from the shown track.
			int currentTrack = playlist.getCurrentIndex();
			isVisible = isCurrentPlaylist  &&  currentTrack != -1  &&  currentTrack != trackIndex;
		}

		gotoCurrentTrackItem.setVisible(isVisible);
	}

	if (downloadsEnabled  &&  audioCacheService != null  &&  playlist != null)
	{
		String fileUri = getCurrentFileUri();

		AudioItem item = playlist.getItem(trackIndex);
		// A remote item that is not stored locally can offer download or cancel; delete needs the
		// local file instead.
		boolean isEpisode = item != null  &&  item.isDownloadable()  &&  !audioCacheService.hasLocalFile(fileUri);
		if (downloadItem != null)
		{
			downloadItem.setVisible(isEpisode  &&  isDownloadable(fileUri));
		}
		if (cancelDownloadItem != null)
		{
			// Here a queued download also shows cancel, while updateMenuItems shows it only for
			// DOWNLOADING.
			cancelDownloadItem.setVisible(isEpisode  &&  isQueuedOrDownloading(fileUri));
		}
		if (deleteItem != null)
		{
			deleteItem.setVisible(item != null  &&  item.isDownloadable()  &&  audioCacheService.hasLocalFile(getCurrentFileUri()));
		}
	}
	else
	{
		// Without downloads enabled, a bound cache or a playlist, all three download items are
		// hidden.
		if (downloadItem != null)
		{
			downloadItem.setVisible(false);
		}
		if (cancelDownloadItem != null)
		{
			cancelDownloadItem.setVisible(false);
		}
		if (deleteItem != null)
		{
			deleteItem.setVisible(false);
		}
	}

	return super.onPrepareOptionsMenu(menu);
}


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        
        // Each handled item returns true; unknown ids go to the base class.
        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.rewind:
            {
                // Rewind seeks the service to 0 whenever it holds this playlist, even on another
                // track. The stored position is cleared for the playlist's current item, and the
                // bar is zeroed only when that is the shown track.
                if (isServicePlayingPlaylist())
                {
                    // Seek to the start
                    audioService.seekTo(0);

                    // Reset the saved position
                    if (audioCacheService != null  &&  playlist != null)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null  &&  isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop:
            {
                if (isServicePlayingPlaylist())
                {
                    // Stop the player, even if paused
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    // STOP is sent as a start-service intent, so it reaches the service whether or
                    // not this activity is bound.
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY false starts the service to do the same.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    // Cancel needs the bound service; with no binding the tap is ignored.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // Jumps to the playlist's current index; -1 means the playlist has no current
                    // track, which produces a toast instead.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.share:
            {
                String shareString = "";
                // Without a playlist the activity title is shared; with one, the track description
                // below replaces it.
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        String itemTitle = shareItem.title;
                        String author = shareItem.artist;
                        String album = shareItem.album;
                        String pubDate = shareItem.date;

                        boolean hasAuthor = author != null  &&  author.length() > 0;
                        boolean hasAlbum = album != null  &&  album.length() > 0;
                        boolean hasDate = pubDate != null  &&  pubDate.length() > 0;
                        
                        // Builds "Title (Author, Album, Date) URI". With an author and a parseable
                        // date but no album it gives "Title (Author, date) URI"; an unparseable
                        // date is simply left out.
                        if (hasAuthor  ||  hasAlbum  ||  hasDate)
                        {
                            itemTitle += " (";
                            if (hasAuthor)
                            {
                                // Title (Author, Album, Date)
                                itemTitle += author;
                                if (hasAlbum)
                                {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                // Show album and date when there's no author
                                itemTitle += album;
                                // With no author the album starts the parenthesis and the date
                                // follows after a comma.
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            // Show the date alone only if there's no author or album
                            else if (hasDate)
                            {
                                // A date alone goes straight after the opening parenthesis with no
                                // comma.
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                {
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        shareString = itemTitle + shareItem.uri;
                    }
                    // When the playlist has no item at the index the share text becomes empty
                    // rather than the activity title.
                    title = shareString;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format before the send chooser opens.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items use local ids 11 to 19, matched in onContextItemSelected; nothing is added when
        // the cache service is unbound or there is no playlist.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null  &&  playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote items not yet stored locally; local, non-downloadable or
            // already cached items fall to the play/pause/stop branch below.
            if (item != null  &&  item.isDownloadable()  &&  !audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                if (downloadsEnabled)
                {
                    if (isDownloadable(getCurrentFileUri()))
                    {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

				CacheStatus cacheStatus = getCacheStatus(getCurrentFileUri());
				// Streaming is offered only when the track is not already streaming, downloading,
				// downloaded, playing or paused according to the cache.
				boolean downloading = cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.DOWNLOADING  ||  cacheStatus == CacheStatus.DOWNLOADED  ||  cacheStatus == CacheStatus.PLAYING  ||  cacheStatus == CacheStatus.PAUSED;
                if (!downloading)
                {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause is listed only while the service is actively playing the shown track, and
                // stop while it is playing or paused on it.
                if (isPlayingCurrentTrack()  &&  audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack()  &&  (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack()  ||  !audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Play is listed whenever the shown track is not the one the service is
                    // currently playing.
                    if (!isPlayingCurrentTrack()  ||  !audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack()  &&  audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack()  &&  (audioService.isPlaying()  ||  audioService.isPaused()))
                    {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Only show rewind if we're not at the start of the track
            if (seekBar != null  &&  seekBar.getProgress() > 0)
            {
                // Rewind is based on the cached seek bar field, so it is left out while the bar is
                // at 0 or has not been looked up.
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            
            // Always show delete if we have a local file to delete
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                // Delete depends only on a local file existing, whatever the item type.
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Adds an item only when the id is not already present, so items the base class added are not
     * duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleId)
    {
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem == null)
        {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleId);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Cases that return true skip the Play analytics event at the end; case 11 with a found
        // item, and cases 14 and 15, break out of the switch and log it.
        switch (item.getItemId())
        {
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // Request code for the pending intent that starts playback after the download
                        int requestCode = RequestCodes.next();
                        // Each download-and-play request takes a new request code, so its pending
                        // intent is kept apart from earlier ones.
                        PendingIntent playPendingIntent = Podcast24815.createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // Bound service: called directly with the play intent; unbound: a
                            // DOWNLOAD intent carries AUTOPLAY true and the same pending intent.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            
            case 12:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            
            case 13:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            
            case 14:
            {
                // Streams regardless of the preferred play mode.
                playEpisode(PlayMode.STREAM);  // Stream
                break;
            }

            case 15:
            {
                // Uses the play mode read from preferences in onStart.
                playEpisode(playerType);  // From user preferences
                break;
            }

            case 16:
            {
                // Pause the player
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }

                return true;
            }

            case 17:
            {
                // Same stop behaviour as the options menu: any playback from this playlist stops,
                // paused or not.
                if (isServicePlayingPlaylist())
                {
                    // Stop the player, even if paused
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }

            case 18:
            {
                // Same rewind rules as the options menu item.
                if (isServicePlayingPlaylist())
                {
                    // Seek to the start
                    audioService.seekTo(0);

                    // Reset the saved position
                    if (audioCacheService != null  &&  playlist != null)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null  &&  isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            
            case 19:
            {
                if (audioCacheService != null)
                {
                    // Delete goes through the bound service when possible, otherwise through a
                    // DELETE intent that starts it.
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        
        // Reached only through the break cases: download-and-play with a found item, stream, and
        // play.
        Analytics.logEvent(analyticsCategory, "Play", "Podcast24815");

        return true;
    }


    /**
     * Chooses one of three routes for the shown track: direct play for local, asset and live
     * items; play from cache or stream for remote items; or download first when the preferred mode
     * is not streaming. Every route that plays stores the start position in the cache before
     * starting.
     */
    private void playEpisode(PlayMode playerType)
    {
        // An invalid or -1 track index does nothing at all.
        if (playlist != null  &&  playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Notify the service and let it control the playlist
                audioService.setPlaylist(playlist);
                // The service receives the playlist and player type before the play intent, so it
                // plays from the same list that TRACK_INDEX refers to.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isLocalFile()  ||  item.isAsset()  ||  item.isLiveStream())
                {
                    // Items that play directly, without the cache
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Local, asset and live items skip the cache, and the current seek bar
                    // position is passed as the start point.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekTo);  // Remember exactly where the user started listening from
                    }

                    updateStatusText(CacheStatus.PLAYING);

                    startAndBindService(intent);
                }
                else if (!item.isLiveStream()  &&  item.isDownloadable())
                {
                    // Remote file: play from the cache if available, otherwise stream or download
                    if (audioCacheService != null)
                    {
                        // A cached copy always wins over streaming or downloading, whatever the
                        // play mode.
                        if (audioCacheService.hasLocalFile(item.uri))
                        {
                            // We already downloaded this item.  Play from cache instead
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);  // Remember exactly where the user started listening from

                            CacheStatus cacheStatus = CacheStatus.PLAYING;
                            // The status is PLAYING unless the service is already streaming this
                            // track, which shows STREAMING.
                            if (audioService != null  &&  isCurrentTrack(audioService.getCurrentItem().uri)  &&  audioService.isStreaming())
                            {
                                cacheStatus = CacheStatus.STREAMING;
                            }
                            updateStatusText(cacheStatus);

                            startAndBindService(intent);
                            return;
                        }

                        // Stream mode with no local copy plays from the network; it shows PLAYING
                        // only when the service is already on a local file of this track.
                        if (playerType == PlayMode.STREAM)
                        {
                            // Stream if they asked for it and there's no local cached file
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);  // Remember exactly where the user started listening from

                            CacheStatus cacheStatus = CacheStatus.STREAMING;
                            if (audioService != null  &&  isCurrentTrack(audioService.getCurrentItem().uri)  &&  audioService.isPlayingLocalFile())
                            {
                                cacheStatus = CacheStatus.PLAYING;
                            }
                            updateStatusText(cacheStatus);

                            startAndBindService(intent);
                            return;
                        }

                        // In download mode playback waits for the download; a track that is
                        // already queued, downloading, downloaded or playing starts nothing and
                        // gives no message.
                        if (isDownloadable(item.uri))
                        {
                            String fileUri = item.uri;
                            if (fileUri != null  &&  fileUri.length() > 0)
                            {
                                // Downloads need external storage; without it a toast is shown and
                                // nothing starts.
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    int seekTo = getSeekPosition();
                                    audioCacheService.setProgress(item.uri, seekTo);  // Remember exactly where the user started listening from

                                    boolean started = audioCacheService.startDownload(fileUri, true);
                                    if (!started)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }

                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        // Remote items cannot be played at all while the cache service is unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * The service is started so it keeps running beyond the binding, and is bound only when no
     * connection exists; an existing binding just refreshes the seek bar.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);

        if (!audioServiceConnected)
        {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound: refresh the seek bar
            setupSeekBar();
        }
    }


    /**
     * False when the cache is unbound; QUEUED does not count as downloading here.
     */
    private boolean isDownloading(String fileUri)
    {
        boolean isDownloading = false;
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            isDownloading = status == CacheStatus.DOWNLOADING;
        }
        return isDownloading;
    }


    /**
     * NONE when the cache service is unbound, which callers treat as "nothing known".
     */
    private CacheStatus getCacheStatus(String file)
    {
        CacheStatus status = CacheStatus.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(file);
        }

        return status;
    }


    /**
     * True for QUEUED or DOWNLOADING; drives the cancel entries in both menus.
     */
    private boolean isQueuedOrDownloading(String fileUri)
    {
        boolean downloadable = false;
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            downloadable = status == CacheStatus.QUEUED  ||  status == CacheStatus.DOWNLOADING;
        }
        return downloadable;
    }


    /**
     * True for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE,
     * PAUSED and ERROR; false when the cache is unbound.
     */
    private boolean isDownloadable(String fileUri)
    {
        boolean downloadable = false;
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            downloadable = status != CacheStatus.QUEUED  &&  status != CacheStatus.DOWNLOADING  &&  status != CacheStatus.DOWNLOADED  &&  status != CacheStatus.PLAYING;
        }
        return downloadable;
    }


    private void hideDownloadProgress()
    {
        // Lazy lookup shared with the downloader receiver, which also shows the bar.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the goto item when the service plays this playlist on a track other than the shown
     * one; the menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean isOldVisible = gotoCurrentTrackItem.isVisible();

            // Only show if the service is playing this playlist and its current track is not the shown track
            boolean isVisible = false;
            // With no bound service or no shown track the item is hidden.
            if (audioService != null  &&  trackIndex != -1)
            {
                if (isServicePlayingPlaylist()  &&  !isTrackSelected())
                {
                    isVisible = true;
                }
            }

			if (isOldVisible != isVisible)
			{
				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
        }
    }


    /**
     * Sets download, cancel and delete visibility and collects any change into updateUi, so the
     * menu is rebuilt at most once per call.
     */
    private void updateMenuItems()
    {
        boolean updateUi = false;
        if (audioCacheService != null  &&  playlist != null)
        {
            String fileUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isEpisode = item != null  &&  item.isDownloadable()  &&  !audioCacheService.hasLocalFile(fileUri);

            if (downloadItem != null)
            {
                boolean isOldVisible = downloadItem.isVisible();
                boolean isVisible = isEpisode  &&  isDownloadable(fileUri);
                if (isOldVisible != isVisible)
                {
                    downloadItem.setVisible(isVisible);
                    updateUi = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isOldVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isEpisode  &&  isDownloading(fileUri);
                if (isOldVisible != isVisible)
                {
                    cancelDownloadItem.setVisible(isVisible);
                    updateUi = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isOldVisible = deleteItem.isVisible();
                boolean isVisible = item != null  &&  item.isDownloadable()  &&  audioCacheService.hasLocalFile(getCurrentFileUri());
                if (isOldVisible != isVisible)
                {
                    deleteItem.setVisible(isVisible);
                    updateUi = true;
                }
            }
        }
        else
        {
            // Without a bound cache or a playlist, each item is hidden and any change still
            // triggers one rebuild.
            boolean isOldVisible, isVisible;
            if (downloadItem != null)
            {
                isOldVisible = downloadItem.isVisible();
                isVisible = false;
                if (isOldVisible != isVisible)
                {
                    downloadItem.setVisible(isVisible);
                    updateUi = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                isOldVisible = cancelDownloadItem.isVisible();
                isVisible = false;
                if (isOldVisible != isVisible)
                {
                    cancelDownloadItem.setVisible(isVisible);
                    updateUi = true;
                }
            }
            if (deleteItem != null)
            {
                isOldVisible = deleteItem.isVisible();
                isVisible = false;
                if (isOldVisible != isVisible)
                {
                    deleteItem.setVisible(isVisible);
                    updateUi = true;
                }
            }
        }

        if (updateUi)
        {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Reads the current state straight from the bound service and applies it the way the
     * STATE_CHANGED handler does; showTrack calls it after a track change.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            CacheStatus cacheStatus = CacheStatus.PLAYING;

            // Update the status text for the playback state
            PlaybackState state = audioService.getState();
            // Preparing and any unlisted state return early, so the status text keeps its previous
            // value unless buffering is shown.
            if (state == PlaybackState.Playing)
            {
                setupSeekBar();
                startBlinking();
				cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
            }
            else if (state == PlaybackState.Paused)
            {
                stopBlinking();
                // Paused shows PAUSED directly, without asking the cache.
                cacheStatus = CacheStatus.PAUSED;
            }
            else if (state == PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlinking();
				cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
            }
            else if (state == PlaybackState.Preparing)
            {
                startBlinking();

                // Show "Buffering" only if this track needs network download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null  &&  item.isDownloadable())
					{
						boolean isCached = audioCacheService != null && audioCacheService.hasLocalFile(item.uri);
						if (!isCached)
						{
							showStatusText(getString(R.string.buffering));
						}
					}
                }
                return;
            }
            else
            {
                return;
            }

            updateStatusText(cacheStatus);
        }
    }


    /**
     * Zeroes the bar and writes 0:00; the time text is still written when the bar is missing.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * Fills the seek bar from the live service when it plays the shown track, otherwise from the
     * stored position, then installs the drag listener and sets the buttons. It looks the view up
     * on every call and does nothing further when the service is unbound.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if  (seekBar != null)
        {
            if (audioService != null)
            {
                boolean isCurrentPlaylist = playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist  &&  audioService.trackIndex == trackIndex;
                // Live values from the service are in milliseconds, so the maximum and progress
                // use the same unit as the stored positions.
                if (audioService.isPrepared()  &&  isCurrentTrack)
                {
                    // Playing
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime (TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime ("0:00");
                    }

                    // A duration of 0 or less from the service shows 0:00 as the total time.
                    if (totalDuration > 0)
                    {
                        setTotalTime (TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTime ("0:00");
                    }

                    // The updater is only scheduled while playing; it reschedules itself each
                    // second from then on.
                    if (audioService.isPlaying())
                    {
                        // Only update while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    AudioItem item = null;
                    if (playlist != null)
                    {
                        int index = trackIndex;
                        item = playlist.getItem(index);
                    }

                    // Not the live track: the stored position is shown, or 0:00 when none is
                    // stored.
                    if (audioCacheService != null  &&  item != null)
                    {
                        // Not playing, or not this podcast/track
                        int seekPosition = audioCacheService.getProgress(item.uri);
                        if (seekPosition > 0)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime (TimeFormatter.format(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime ("0:00");
                        }
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                }

                // Fires repeatedly while the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags act; progress set from code has fromUser false, so updates
                    // made by the updater never seek the service.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // If the user is dragging the seek bar, update the service immediately
                        if (fromUser  &&  audioService != null)
                        {
                            // The service seeks only when it plays the shown track, but the time
                            // text and stored position follow the drag in every case.
                            boolean isCurrentPlaylist = playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist  &&  audioService.trackIndex == trackIndex)
                            {
                                audioService.seekTo(progress);
                            }
                            
                            setCurrentTime (TimeFormatter.format(progress));

                            if (audioCacheService != null)
                            {
                                // Save the new position in the cache
                                String fileUri = getCurrentFileUri();
                                audioCacheService.setProgress(fileUri, progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons show pause only when the service is playing the shown track.
                boolean isPlaying = audioService.isPlaying();
                boolean isPlayingCurrentPlaylist = isPlaying  &&  isCurrentTrack;
                updatePlayPauseButtons(isPlayingCurrentPlaylist);
            }
        }
    }

    /**
     * Main-thread handler used for the delayed status refresh after a deletion.
     */
    private Handler handler = new Handler();
    /**
     * Mirrors the service position onto the bar once a second while the shown track plays. It
     * stops rescheduling as soon as playback is paused or stopped or the service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null  &&  audioService != null  &&  (audioService.isPlaying()  || audioService.isPaused()))
            {
                boolean isCurrentPlaylist = playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist  &&  audioService.trackIndex == trackIndex;

                if (isCurrentTrack)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Update again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Only one of the play and pause buttons is visible at a time, and the container's click
     * listener follows the visible one, so tapping anywhere on it does the same as the shown
     * button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        // Set the container's onClick listener based on which button is showing
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying? pauseClickListener: playClickListener);
        }

        // Show/Hide play/pause buttons
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying? View.GONE: View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying? View.VISIBLE: View.GONE);
        }
    }


    // *********************************************************
    // Timer-based blinking of the current time text
    // *********************************************************

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time text between visible and invisible; it does nothing until
        // currentTimeText has been looked up.
        public void run()
        {
            if  (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The phase of the blink toggled by the timer task above.
     */
    private boolean blinkOn;


    private void stopBlinking()
    {
        if  (blinker != null)
        {
            blinker.stop();
        }
    }


    /**
     * Needs currentTimeText, which is set only after setCurrentTime first runs; before that the
     * call does nothing. The text is made visible when blinking starts.
     */
    private void startBlinking()
    {
        if  (blinker != null  &&  currentTimeText != null)
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    // *********************************************************
    // Service code
    // *********************************************************

    @Override
    public void onStart()
    {
        // Order: pick the playlist and show a track, read the play mode, bind the audio service,
        // start and bind the cache service, register the receivers, then set up the seek bar.
        // showTrack runs before either service is bound, so the connection callbacks redo its
        // cache and playback parts.
        super.onStart();

        // A playlist kept from an earlier start is reused; only a null one is fetched from the
        // manager.
        if (playlist == null)
        {
            // Get the current playlist from the Playlist Manager
            playlist = Podcast24815_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // An already chosen track, from navigation or restored state, wins over the intent's
            // index.
            if (trackIndex != -1)
            {
                // If the user has navigated, don't go back to where we started
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra(TRACK_INDEX_KEY, -1);
    
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Update the PlayMode from the user preferences
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind the audio service
        if (!audioServiceConnected  &&  !audioBindPending)
        {
            // The audio service is only bound here, not started; play intents start it later
            // through startAndBindService.
            audioBindPending = true;

            Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the service for the binding if it is not running.
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service
        if (!cacheServiceBound  &&  !cacheBindPending)
        {
            // The cache service is started and bound, so it keeps running after onStop unbinds it.
            cacheBindPending = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE| Context.BIND_IMPORTANT);
        }
        else
        {
            // An existing binding only reselects the cache files.
            if (cacheServiceBound  &&  audioCacheService != null)
            {
                // Make sure the service is tracking the correct cache, just in case
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24815_cache.dat");
            }
        }

        IntentFilter intentFilter;

        // Each receiver is registered only when its field is null; onStop clears the fields, so
        // every start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null)
        {
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Runs after everything else so the bar can use the service if it is already connected;
        // otherwise the connection callback calls it again.
        setupSeekBar();
    }


    @Override
    public void onStop()
    {
        // The cache is saved before unbinding, while the service reference is still set; it may be
        // null if the bind never completed.
        super.onStop();

        // Save the cache state
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Both flags are reset together so the next onStart binds again.
        if (audioServiceConnected)
        {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped, so later lookups find them again.
        statusText = null;
        seekBar = null;
    }


    @Override
    public void onDestroy()
    {
        // The blink timer is stopped before the activity is destroyed.
        blinker.stop();
        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stored under "Track", which onCreate reads back; -1 is saved when no track is shown.
        super.onSaveInstanceState(savedInstanceState);

        // Remember the current track
        savedInstanceState.putInt("Track", this.trackIndex);
    }

}
