/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. On each start the activity takes the current playlist from
 * Podcast39690_PlaylistManager and renders the chosen track with showTrack. It then binds to
 * AudioService for playback and to AudioCacheService for download status and saved positions, and
 * registers three local broadcast receivers. The service connections, the receivers and the seek
 * bar listener all read and write the same fields, chiefly playlist, currentTrackIndex and the two
 * service references, and many receiver branches compare an event's URI with the shown track's
 * before touching the screen. On stop the cache is saved, both services are unbound, the receivers
 * are unregistered and cached views are dropped, so onStart must rebuild all of them.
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

public class Podcast39690_Episode extends AndromoActivity
{
    /**
     * Context-menu item ids handled by onContextItemSelected; addMenuItem checks them so an entry
     * already in the menu is not added a second time.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Merged into the cache service after audio_cache.dat is selected, both when the cache binds
     * and on each later onStart while still bound; a cache LOADED broadcast naming either file
     * refreshes the menu items.
     */
    private static final String PLAYLIST_FILE = "Podcast39690_cache.dat";

	/**
	 * Static, so one ad gate is shared by every instance of this screen; shouldShowAds asks it
	 * with the key "none".
	 */
	private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
    /**
     * Checked in onCreateContextMenu and onPrepareOptionsMenu; while false, no download entries
     * are offered.
     */
    private static boolean downloadEnabled = true;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getActivityIndex; showTrack passes it to
     * AppUtils.getActivityName to build the analytics category.
     */
    int notificationId = -1;
    /**
     * Visibility the next blink tick gives the current-time label; the blink task flips it after
     * every tick, so the label alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Set by the service connections and cleared on disconnect and in onStop; most methods test it
     * for null because the cache service may not be bound yet.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Set before bindService so a later onStart does not bind again while a bind is still pending;
     * onStop clears it together with cacheBound when the cache was bound.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private MenuItem cancelDownloadItem;
    /**
     * Index of the shown track, -1 before any track is shown. showTrack assigns it only for an
     * index the playlist resolves to an item, and onCreate restores it from the saved "Track"
     * value.
     */
    private int currentTrackIndex = -1;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the delayed
     * status restore after a delete, run where views can be changed.
     */
    private final Handler handler = new Handler();
    private int headerColor;
    /**
     * Obtained in onCreate and used for every receiver registration, so it must exist before
     * onStart registers the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Same guard as cacheBindRequested but for the audio service; startAndBindService sets it as
     * well when it binds.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * While true, onCreateOptionsMenu pins the share item to the action bar with its icon;
     * otherwise the item is removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Colour for the control icons and status texts; applyThemeColors(-1) replaces it with the
     * toolbar theme's text colour when that theme attribute resolves.
     */
    private int statusColor = -536870913;
    private TextView statusTextView;
    private TextView totalTimeTextView;
    private TextView currentTimeTextView;
    /**
     * Mode used by the play button and MENU_PLAY; onStart overwrites this default with
     * PodcastPreferences.getPlayMode on every start, so preference changes apply after returning
     * to the screen.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Single listener instances that updatePlayControls swaps on the button container according to
     * whether the shown track is playing.
     */
    private PlayListener playListener = new PlayListener();
    private PauseListener pauseListener = new PauseListener();
    private ImageButton playImageButton;
    private ImageButton pauseImageButton;
    private View contentButtons;
    private AudioServiceReceiver serviceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Runs when the audio service bind completes and reconciles this screen's playlist with the
     * one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef; when that yields null, the method
            // returns with serviceBound still false and nothing else is touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
            {
               return;
            }

            serviceBound = true;

            // Progress is refreshed first, so the seek bar reflects either the service position or
            // the saved cache position before any playlist is swapped.
            updateProgressFromService();

            if (playlist != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();

                if ((newPlaylist != null) && (newPlaylist.size() != 0))
                {
                    // Same playlist: the service's instance is adopted so the current index and
                    // playback state read from it match what the service is playing.
                    if (playlist.isSamePlaylist(newPlaylist))
                    {
                        playlist = newPlaylist;
                    }
                    else
                    {
                        // only take over the service when the other playlist is not active
                        if ((newPlaylist.playbackState != PlaybackState.Preparing) && (newPlaylist.playbackState != PlaybackState.Playing)
                             && (newPlaylist.playbackState != PlaybackState.Paused))
                        {
                            // The service's playlist is idle, so this screen's playlist replaces
                            // it, with player type 2 as in the PLAY intents sent by playWithMode.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-track, download, cancel and delete items depend on the service's
                // playlist, so the menu is rebuilt after reconciling.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track and holds the same item, blinking
                // stops so the current time stays steady.
                if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex)
                		&& (audioService.state == PlaybackState.Paused))
                {
                	AudioItem playItem = playlist.getCurrentItem();

                	if ((playItem != null) && playItem.isSameAs(audioService.getCurrentItem()))
                	{
                		stopBlinking();
                	}
                }
            }
            else
            {
                // This screen has no playlist yet, so it may take over the service's playlist
                // instead of supplying one.
                Playlist newPlaylist = audioService.getPlaylist();

                // adopt the service's playlist when it belongs to this podcast
                if ((newPlaylist != null) && (newPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String cname = getClass().getName();

                    // The playlist belongs here when it names this class exactly or when this
                    // class name contains its owner name; its current index then becomes the shown
                    // track.
                    if (cname.equals(newPlaylist.activityClassName) || cname.contains(newPlaylist.ownerName)) {
                    	playlist = newPlaylist;

                        int trackIndex = playlist.getCurrentIndex();

                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Drops the reference and clears serviceBound; later calls see a null service and skip
        // playback updates until a new bind completes.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service bind completes; it loads the cache files and refreshes the
     * status, progress and menu items for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set even when the reference is null, so onStop still unbinds this connection.
            cacheBound = true;

            if (audioCacheService != null) {
                // The cache is selected before the playlist file is merged into it; the same pair
                // of calls is repeated in onStart when the cache is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge(PLAYLIST_FILE);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);

                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // True when the audio service is already on the shown track of the same
                        // playlist; its live position then drives the seek bar, so the saved
                        // position is not restored over it.
                        boolean sameFile = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                                && (audioService.trackIndex == currentTrackIndex));

                        if (!sameFile) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Built with the blink task; startBlinking and stopBlinking start and stop it, and onDestroy
     * stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkTask());

    /**
     * Polls the service position once per second while the service plays the shown track; it stops
     * rescheduling itself once the service is paused or stopped, and updateProgressFromService
     * starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
            	boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            	// True only when the service plays the shown track of this playlist; otherwise the
            	// seek bar is left alone because it shows another track's saved position.
            	boolean newTrack = samePlaylist && (audioService.trackIndex == currentTrackIndex);

            	if (newTrack)
                {
            		int seekPosition = audioService.getPosition();

               		// A position of 0 or below shows the bar at the start with "0:00".
               		if (seekPosition > 0)
               		{
               			seekBar.setProgress(seekPosition);
               			setCurrentTimeText(TimeFormatter.format(seekPosition));
               		}
            		else
            		{
            			seekBar.setProgress(0);
						setCurrentTimeText("0:00");
            		}
                }

            	// Reposts on the seek bar itself, so the next tick comes about 1000 ms later; e.g.
            	// a track playing for 5 s produces about five updates.
            	if (audioService.isPlaying())
            	{
            		seekBar.postDelayed(this, 1000L);
            	}
            }
        }
    };

    /**
     * Gives the cache's status for the file unless it is NONE or the cache is unbound, in which
     * case the fallback is returned; e.g. DOWNLOADED stays DOWNLOADED, while NONE with fallback
     * PLAYING yields PLAYING.
     */
    private CacheStatus resolveCacheState(String file, CacheStatus fallback) {
        CacheStatus state = (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheStatus.NONE;
        return (state != CacheStatus.NONE) ? state : fallback;
    }

    /**
     * Adds the entry in group 0 with order 0, skipping an id that is already present so repeated
     * calls do not duplicate it.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int stringId)
    {
        if (contextMenu.findItem(itemId) == null)
        {
            contextMenu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * A value of -1 means "take the colour from the toolbar theme"; if that attribute resolves to
     * 0, statusColor keeps its previous value. The colour then tints the play and pause icons with
     * SRC_IN and colours five text views.
     */
    private void applyThemeColors(int statusCol) {
		if (statusCol == -1) {
			int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			if (resourceId != 0) {
				statusCol = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
				statusColor = statusCol;
			}			
		} else {
			statusColor = statusCol;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		
		if (playImage != null) {
			playImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		
		if (pauseImage != null) {
			pauseImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);

		if (currentText != null) {
			currentText.setTextColor(statusColor);
		}
		
		TextView statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setTextColor(statusColor);
		}
		
		TextView totalText = (TextView) findViewById(R.id.time_total);

		if (totalText != null) {
			totalText.setTextColor(statusColor);
		}
		
		TextView titleText = (TextView) findViewById(R.id.track_text);

		if (titleText != null) {
			titleText.setTextColor(statusColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);

		if (dateText != null) {
			dateText.setTextColor(statusColor);
		}
	}

    /**
     * Falls back to 0 when no seek bar exists, so a play request then starts at the beginning.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null)? seekBar.getProgress() : 0;
    }

    /**
     * Looked up lazily because onStop clears the field; the next call after a restart finds the
     * view again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the shown track's URI, or an empty string when there is no playlist or
     * currentTrackIndex resolves to no item.
     */
    private String getCurrentTrackUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrackIndex);

            if (item != null)
            {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Rejects null and empty input, so an event without a file never matches even while
     * getCurrentTrackUri returns an empty string.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentTrackUri());
    }

    /**
     * True when the playlist's current index, the one the service plays from, equals the shown
     * track's index.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * False without the cache service; otherwise true for any status outside QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, e.g. NONE, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String file)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus state = audioCacheService.getStatus(file);
        return (state != CacheStatus.QUEUED) && (state != CacheStatus.DOWNLOADING) && (state != CacheStatus.DOWNLOADED) && (state != CacheStatus.PLAYING);
    }

    /**
     * False without the cache service; QUEUED does not count here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String file)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus state = audioCacheService.getStatus(file);

        if (state == CacheStatus.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * True when the service is bound and its playlist is the same one this screen shows, whichever
     * track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds to isPlaylistActive the check that the service's track index is the shown one; it does
     * not test whether the service is playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex);
    }

    /**
     * False without the cache service; true for QUEUED or DOWNLOADING, which is when a download
     * can still be cancelled.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus state = audioCacheService.getStatus(file);

        if ((state == CacheStatus.QUEUED) || (state == CacheStatus.DOWNLOADING))
            return true;

        return false;

    }

    /**
     * Acts only while the service is on the shown track of this playlist, so pausing from here
     * cannot pause another podcast.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex))
        {
            if (audioCacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent goes out, so the label
                // is right even before the service broadcasts its new state.
                CacheStatus status = CacheStatus.PAUSED;
                audioCacheService.setStatus(getCurrentTrackUri(), status);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }
	
	/**
	 * Starts playback of the shown track, choosing between a local file, the cached copy, a remote
	 * stream or a download. Each play path sends the PLAY intent with the track index, player type
	 * 2 and the seek bar position, and stores that position as the cache progress.
	 */
	private void playWithMode(PlayMode playMode)
	{
		// Nothing happens without a playlist or when currentTrackIndex is outside it.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				AudioService service = audioService;

				// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
				// refers to this list.
				service.setPlaylist(playlist);
				service.playerType = 2;
				service.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrackIndex);

			if (item != null)
			{
				// Local files and assets play directly without consulting the cache.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					// The play position comes from the seek bar, so a position dragged while
					// stopped or restored from the cache becomes the start point.
					int seekTo = getSeekPosition();

					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}

					setStatusState(CacheStatus.PLAYING);
					startAndBindService(intent);
					return;
				}

				// Live streams and non-downloadable items fall through here and no intent is sent
				// for them.
				if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService != null)
					{
						// A cached copy is played even in stream mode.
						if (audioCacheService.hasLocalFile(item.uri))
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

							audioCacheService.setProgress(item.uri, seekTo);

							// The label reads STREAMING only if the service is already streaming
							// this very file; otherwise PLAYING.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()?
									CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAndBindService(intent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	
							int seekTo = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
	
							audioCacheService.setProgress(item.uri, seekTo);
							
							// The label reads PLAYING only if the service already plays a local
							// copy of this file; otherwise STREAMING.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()?
									CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAndBindService(intent);
						}
						else if (this.isDownloadable(item.uri))
						{
							String fromUri = item.uri;
		
							if ((fromUri != null) && (fromUri.length() > 0))
							{
								// Downloads need external storage; without it the user gets a
								// toast and no download is started.
								if (StorageUtils.isExternalStorageAvailable())
								{	
									int seekTo = getSeekPosition();
									audioCacheService.setProgress(item.uri, seekTo);
									
									// A false result from startDownload means the download did not
									// start, which is reported with a toast.
									if (!this.audioCacheService.startDownload(fromUri, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						// Cache service not bound: the cached copy cannot be checked, so only the
						// error toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * A true argument means the shown track is playing: the pause button shows, the play button
	 * hides and a tap on the container pauses; false gives the opposite.
	 */
	private void updatePlayControls(boolean playEnabled)
	{
		// Each view is looked up once and kept, so later calls only change visibility and the
		// click listener.
		if (this.playImageButton == null)
		{
			playImageButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseImageButton == null)
		{
			pauseImageButton = (ImageButton) findViewById(R.id.pause);
		}

		if (contentButtons == null)
		{
			contentButtons = findViewById(R.id.buttons);
		}

		if (contentButtons != null)
		{
			contentButtons.setOnClickListener(playEnabled? pauseListener : playListener);
		}

		if (playImageButton != null)
		{
			playImageButton.setVisibility(playEnabled? View.GONE : View.VISIBLE);
		}

        if (pauseImageButton != null)
        {
            pauseImageButton.setVisibility(playEnabled? View.VISIBLE : View.GONE);
        }
	}

    /**
     * Moves the seek bar, if one exists, and the current-time text back to the start.
     */
    private void resetProgress()
    {
    	if (seekBar == null)
    	{
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Only a positive saved progress is applied. Zero or missing progress resets the bar to the
     * start.
     */
    private void restoreProgress(String file)
    {
        // Without the cache service neither branch runs, so the bar keeps whatever value it had.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);

            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Lazily finds the download bar and hides it; the progress broadcast shows it again while
     * bytes arrive.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cache's status for the URI; without the cache service the label is left unchanged.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            setStatusState(status);
        }
    }

    /**
     * STOPPED and READY leave the status line blank; any other status shows its own label.
     */
    private void setStatusState(CacheStatus status) {
        if (this.statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Used for free text such as byte counts, buffering and error messages that no CacheStatus
     * label covers.
     */
    private void setStatusText(String text)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            statusTextView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeTextView == null)
        {
            this.totalTimeTextView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeTextView != null)
        {
            this.totalTimeTextView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeTextView == null)
        {
            currentTimeTextView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeTextView != null)
        {
            currentTimeTextView.setText(text);
        }
    }

    /**
     * Renders the track at trackIndex and makes it the shown track; an index with no item leaves
     * everything, including currentTrackIndex, unchanged. After the text fields it refreshes
     * status, duration and progress, the menu items and the play controls.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem playItem = this.playlist.getItem(trackIndex);

            if (playItem != null) {
                this.currentTrackIndex = trackIndex;

                String title = playItem.title;
                String description = playItem.description;
                String date = "";

                // A parsable date becomes a relative span from now with abbreviated units; an
                // unparsable one is shown as the raw string, and an empty one hides the date view.
                if ((playItem.date != null) && (playItem.date.length() > 0)) {
                    Date dateValue = DateParser.parse(playItem.date);
                    Date now = new Date();

                    if (dateValue != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = playItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);

                if ((currentTrackIndex != -1) && (playlist != null)) {
                    // The counter is one-based; e.g. index 0 in a 12-item playlist is formatted
                    // with 1 and 12.
                    String trackString = getString(R.string.x_of_y, (currentTrackIndex + 1), playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);

                if ((date != null) && (date.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);

                if (descriptionText != null) {
                    // A missing description is replaced by the no_description text rather than
                    // leaving the view empty.
                    descriptionText.setText((description != null) ? description : getString(R.string.no_description));
                }

                String artist = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                refreshCacheStatus(playItem.uri);

                // The download bar is hidden unless this track is downloading, so a bar left over
                // from the previous track disappears.
                CacheStatus cacheState = getCacheState(playItem.uri);

                if (cacheState != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds while the seek bar works in milliseconds; e.g. 90 s sets
                // a maximum of 90000. A duration of 0 or below leaves the previous maximum and
                // total time.
                if (playItem.duration > 0) {
                    String totalTime = TimeFormatter.formatSeconds(playItem.duration);
                    setTotalTimeText(totalTime);

                    if (getSeekBar() != null) {
                        seekBar.setMax(playItem.duration * 1000);
                    }
                }

                // Runs after the maximum is set because the seek bar caps progress at its maximum,
                // so a saved position beyond an older maximum would be cut short.
                restoreProgress(playItem.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Brings the play controls, blinking and status in line with the service once the
                // track is on screen.
                syncWithService();

                Analytics.logEvent(
                        "Podcast (" + AppUtils.getActivityName(this, notificationId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * The service is started as well as bound so playback continues after this screen unbinds.
     * When it is already bound, onServiceConnected will not run again, so progress is refreshed
     * here.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(
                    serviceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateProgressFromService();
        }
    }

    /**
     * Requires the current-time view to have been found already by setCurrentTimeText; the label
     * is made visible as blinking starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeTextView != null) {
            blinkTimer.start();
            currentTimeTextView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Like resolveCacheState without a fallback: NONE when the cache is unbound.
     */
    private CacheStatus getCacheState(String file)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(file);
        }

        return CacheStatus.NONE;
    }

    /**
     * Brings the play controls, blinking and status line in line with the service's playback
     * state; does nothing while the service is unbound.
     */
    private void syncWithService()
    {
        if (this.audioService != null)
        {
            AudioService service = this.audioService;
            this.updatePlayControls(service.isPlaying());

            PlaybackState state = this.audioService.getState();

            // Playing: progress polling starts again and the label prefers a cache status such as
            // DOWNLOADED over PLAYING.
            if (state == PlaybackState.Playing)
            {
                this.updateProgressFromService();
                this.startBlinking();

                CacheStatus status = resolveCacheState(this.getCurrentTrackUri(), CacheStatus.PLAYING);
                setStatusState(status);
                return;
            }

            // Paused: blinking stops so the current time stays visible.
            if (state == PlaybackState.Paused)
            {
                this.stopBlinking();

                CacheStatus status = CacheStatus.PAUSED;
                setStatusState(status);
                return;
            }

            // Stopped: the bar goes back to 0 and the label blinks; the cache status is shown,
            // with STOPPED (a blank label) as the fallback.
            if (state == PlaybackState.Stopped) {
                this.resetProgress();
                this.startBlinking();

                CacheStatus status = resolveCacheState(this.getCurrentTrackUri(), CacheStatus.STOPPED);
                setStatusState(status);
            } else if (state == PlaybackState.Preparing) {
                this.startBlinking();

                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(this.currentTrackIndex);

                    if (track != null) {
                        boolean downloadable = track.isDownloadable();

                        if (downloadable) {
                            if ((this.audioCacheService == null) || !this.audioCacheService.hasLocalFile(track.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * The goto-current-track item is visible only while the service plays this playlist on a
	 * different track than the one shown; the menu is rebuilt only when the visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean showItem = (audioService != null)
				&& (currentTrackIndex != -1)
				&& (isPlaylistActive())
				&& (!isCurrentTrack());

			boolean itemVisible = gotoCurrentTrackItem.isVisible();
	
			if (itemVisible != showItem) {
				gotoCurrentTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Sets download, cancel and delete visibility from the cache state of the shown track and
     * rebuilds the menu only when one of them changed.
     */
    private void updateMenuItems()
    {
    	boolean invalidateMenu = false;

    	if ((audioCacheService != null) && (this.playlist != null))
    	{
	        String uri = getCurrentTrackUri();
	        AudioItem playItem = this.playlist.getItem(this.currentTrackIndex);
	        // Download and cancel apply only to downloadable items that have no local copy yet.
	        boolean isDownloadEnabled = (playItem != null)? (playItem.isDownloadable() && !audioCacheService.hasLocalFile(uri)) : false;
	
	        if (downloadItem != null)
	        {
	        	boolean itemVisible = downloadItem.isVisible();
	        	// Download shows only when the item can be downloaded, has no local copy and is in
	        	// a status that allows starting.
	        	boolean showItem = isDownloadEnabled && isDownloadable(uri);
	        	
	        	if (itemVisible != showItem)
	        	{
	        		invalidateMenu = true;        	
	        		downloadItem.setVisible(showItem);
	        	}
	        }
	        
	        if (cancelDownloadItem != null)
	        {
	        	boolean itemVisible = cancelDownloadItem.isVisible();
	        	// Cancel shows here only for DOWNLOADING; onPrepareOptionsMenu also counts QUEUED.
	        	boolean showItem = isDownloadEnabled && isDownloading(uri);
	        	
	        	if (itemVisible != showItem)
	        	{
	        		invalidateMenu = true;        	
	        		cancelDownloadItem.setVisible(showItem);
	        	}
	        }
	        
	        if (deleteItem != null)
	        {
	        	boolean itemVisible = deleteItem.isVisible();
	        	// Delete shows only when a local copy of a downloadable item exists.
	        	boolean showItem = playItem != null && playItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentTrackUri());
	        	
	        	if (itemVisible != showItem)
	        	{
	        		invalidateMenu = true;
	        		deleteItem.setVisible(showItem);
	        	}
	        }
    	}
    	else
    	{
	        // No cache service or no playlist: each of the three items is hidden if it is visible.
	        if (downloadItem != null)
	        {
	        	if (downloadItem.isVisible())
	        	{
	        		invalidateMenu = true;        	
	        		downloadItem.setVisible(false);
	        	}
	        }
	        
	        if (cancelDownloadItem != null)
	        {
	        	if (cancelDownloadItem.isVisible())
	        	{
	        		invalidateMenu = true;        	
	        		cancelDownloadItem.setVisible(false);
	        	}
	        }
	        
	        if (deleteItem != null)
	        {
	        	if (deleteItem.isVisible())
	        	{
	        		invalidateMenu = true;
	        		deleteItem.setVisible(false);
	        	}
	        }    		
    	}

    	if (invalidateMenu)
    	{
    		supportInvalidateOptionsMenu();
    	}
	}

	/**
	 * Fills the seek bar and time labels either from the service's live position or from the
	 * cache's saved position, installs the seek listener and updates the play controls.
	 */
	private void updateProgressFromService()
    {
		// Looked up again on each call rather than lazily, so the field holds the current view
		// after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean newTrack = samePlaylist && (audioService.trackIndex == currentTrackIndex);

            // Either the service has not prepared its player or it is on another track: the saved
            // cache position is shown instead of the service's.
            if (!audioService.isPrepared() || !newTrack)
            {
        		AudioItem playItem = (playlist != null)? playlist.getItem(this.currentTrackIndex) : null;

                if (audioCacheService != null && playItem != null) {
                    int progress = audioCacheService.getProgress(playItem.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache service or a track, the bar is reset but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }
            else
            {
            	// The service reports duration in milliseconds, the same unit as its position, so
            	// the bar maximum matches the positions it receives.
            	seekBar.setMax(audioService.getDuration());

            	int seekPosition = audioService.getPosition();

            	if (seekPosition > 0)
            	{
            		seekBar.setProgress(seekPosition);
            		setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
            	else
            	{
            		seekBar.setProgress(0);
            		setCurrentTimeText("0:00");
            	}

            	int duration = audioService.getDuration();
            	// A duration of 0 or below shows "0:00" as the total.
            	String totalTime = (duration > 0)? TimeFormatter.format(duration) : "0:00";
            	setTotalTimeText(totalTime);

            	// Starts the once-per-second polling loop; it stops by itself once the service is
            	// no longer playing.
            	if (audioService.isPlaying())
            	{
            		seekBar.postDelayed(this.progressUpdater, 1000L);
            	}
            }

            // A new listener replaces the old one on every call; only moves made by the user act.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
                {
                    if (fromTouch)
                    {
                    	if (audioService != null)
                    	{	
                    		boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    		boolean newTrack = samePlaylist && (audioService.trackIndex == currentTrackIndex);

                    		// The service seeks only when it is on the shown track; otherwise the
                    		// drag only changes the stored progress, which the next play request
                    		// uses as its start position.
                    		if (newTrack)
	                        {
                    			audioService.seekTo(progress);
                			}

                    		// The time text and cache progress update only while the audio service
                    		// is bound; with it unbound a drag moves the bar alone.
                    		setCurrentTimeText(TimeFormatter.format(progress));

                    		if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentTrackUri(), progress);
                            }
                    	}
                    }
                }

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
            });

        	// Play controls show "pause" only when the service is playing the shown track of this
        	// playlist.
        	updatePlayControls(
        		(audioService.isPlaying() && newTrack));
        }
    }

	@Override
	protected final void applyThemeColors(int headerColor, int statusColor)
	{
		// A header colour of -1 leaves the control and header backgrounds untouched; the status
		// colour is applied either way.
		if (headerColor != -1)
		{
			this.headerColor = headerColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.headerColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.headerColor);
			}
		}

		this.applyThemeColors(statusColor);
	}

	@Override
	protected final boolean isHomeActivity() {
		// Always true for this screen; the base activity decides what that means.
		return true;
	}

	@Override
	public final String[] getActivityClasses()
	{
		String[] classNames;
		// Class names come from a string-array resource.
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		
		return classNames;
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast39690_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		// Asks the shared ad gate with the key "none".
		return adPolicy.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}
	
    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class loads its ads, a banner is placed in the content ad layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } 
    
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
    /**
     * Handles the context menu built by onCreateContextMenu; each branch acts on the shown track,
     * and cache actions go through the bound service or, when unbound, through an intent to
     * AudioCacheService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
            {
                int requestId;
                PendingIntent intent;

                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(currentTrackIndex);

                    if (playItem != null) {
                        // Each download-and-play request gets a request code from
                        // RequestCodes.next() for the pending intent that plays the track once the
                        // download finishes.
                        requestId = RequestCodes.next();
                        intent = Podcast39690.buildPlayPendingIntent(Podcast39690_Episode.this, playlist, currentTrackIndex, playItem.title, requestId);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(), false, true, intent);
                        } else {
                            // Cache service not bound: the same request is sent as a DOWNLOAD
                            // intent with autoplay and the pending intent as extras.
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast39690");
                    }
                }
            }
            return true;

            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // item does nothing while it is unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }

                return true;

            case MENU_DELETE: {
                String uri = getCurrentTrackUri();

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", uri);
                    startService(deleteIntent);
                }
            }
            return true;

            case MENU_STREAM:
                // MENU_STREAM forces streaming, while MENU_PLAY uses the mode read from the
                // preferences.
                playWithMode(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast39690");
                return true;

            case MENU_PLAY:
                playWithMode(this.playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast39690");
                return true;

            case MENU_PAUSE:
                // Pause is sent only when the service is on the shown track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;

            case MENU_REWIND: {
                // Rewind applies while this playlist is active even if the service is on another
                // track; the saved progress reset is the playlist's current item, while the seek
                // bar moves only when that item is the shown one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;

            case MENU_STOP:
                // Stop is sent only while the service holds this playlist, so another podcast's
                // playback is left running.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * Builds the controls, wires play and pause listeners and context menus, and tries to show a
	 * track from the saved state or the launch intent; onStart shows the track again once a
	 * playlist is available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39690_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // The stub is filled with the episode controls; an inflated id of -1 is View.NO_ID, so
            // the inflated layout keeps its own root id.
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(-1);

            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playImageButton == null) {
            playImageButton = (ImageButton) findViewById(R.id.play);
        }

        if (playImageButton != null) {
            playImageButton.setOnClickListener(playListener);
            // Long-pressing play, pause or the button container opens the context menu assembled
            // in onCreateContextMenu.
            registerForContextMenu(playImageButton);
        }

        if (pauseImageButton == null) {
            pauseImageButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseImageButton != null) {
            pauseImageButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseImageButton);
        }

		if (contentButtons == null) {
			contentButtons = findViewById(R.id.buttons);
		}

		if (contentButtons != null) {
			registerForContextMenu(contentButtons);
		}

        if (notificationId == -1) {
            // Looks up the index once, since the field persists for the activity's life.
            notificationId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690");
        }

        if (savedInstanceState != null) {
            // The saved index is restored before onStart, which shows that track instead of the
            // intent's track.
            currentTrackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (currentTrackIndex != -1)) {
                this.showTrack(currentTrackIndex);
            }
        }

        // Only runs when no track index came from the saved state; the playlist is reloaded from
        // the manager and the intent's TRACK_INDEX, -1 if absent, goes to showTrack.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39690_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the status colour come from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Builds the context menu from the current cache and playback state; with no cache service or
     * no playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem playItem = playlist.getItem(currentTrackIndex);

            // Downloadable item with no local copy: download, cancel, stream and playback entries
            // depend on the cache status.
            if ((playItem != null) && (playItem.isDownloadable()) && (!audioCacheService.hasLocalFile(getCurrentTrackUri()))) {
                if (downloadEnabled) {
                    if (isDownloadable(getCurrentTrackUri())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentTrackUri();
                boolean showStream = false;

                if (audioCacheService != null) {
                    CacheStatus state = audioCacheService.getStatus(uri);

                    // Stream is offered only for a status outside STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING and PAUSED, e.g. NONE or CANCELLED.
                    showStream = ((state != CacheStatus.STREAMING)
                            && (state != CacheStatus.DOWNLOADING)
                            && (state != CacheStatus.DOWNLOADED)
                            && (state != CacheStatus.PLAYING)
                            && (state != CacheStatus.PAUSED));
                }

                if (showStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause requires the service to be playing the shown track; Stop also allows the
                // paused case.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Otherwise (local copy, or not downloadable): Play unless the shown track is
                // already playing, plus Pause and Stop as above.
                if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            SeekBar position = seekBar;
            // Rewind is offered only when the bar is past 0; a missing bar counts as -1.
            int seekPosition = (position != null) ? position.getProgress() : -1;

            if (seekPosition > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any item that has a local copy.
            if (audioCacheService.hasLocalFile(getCurrentTrackUri())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

	/**
	 * Keeps references to the goto, download, cancel and delete items so updateMenuItems and
	 * onPrepareOptionsMenu can toggle them without searching the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

	/**
	 * The blink timer is stopped before the activity goes away so it stops toggling the label.
	 */
	@Override
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}
	
    /**
     * Stores the new intent so onStart reads its TRACK_INDEX, refreshes the playlist when the
     * manager has one and shows the requested track when one is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist musicPlaylist = Podcast39690_PlaylistManager.getCurrentPlaylist();

			if (musicPlaylist != null) {
				this.playlist = musicPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
    /**
     * Handles the options menu; share, download, delete and cancel act on the shown track, and
     * stop and rewind only while the service holds this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text starts as the title, then appends "(artist, album, date)" with
                // whichever parts exist and the URI; e.g. artist and date only give "Title
                // (Artist, date) uri". A shown index without an item shares an empty title.
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(currentTrackIndex);

                    if (playItem != null) {
                        title = playItem.title;

                        String artist = playItem.artist;
                        String album = playItem.album;
                        String date = playItem.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";

                            if (hasArtist) {
                                title = title + artist;

                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }

                                if (hasDate) {
                                    // A date that fails to parse is left out without a separator.
                                    Date dateValue = DateParser.parse(date);

                                    if (dateValue != null) {
                                        title = title + ", " + DateUtils.formatDateTime(
                                                this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;

                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);

                                    if (dateValue != null) {
                                        title = title + ", " + DateUtils.formatDateTime(
                                                this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);

                                if (dateValue != null) {
                                    title = title + DateUtils.formatDateTime(
                                            this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = title + ")";
                        }

                        title = title + " ";
                        title = title + playItem.uri;
                    } else {
                        title = "";
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text goes into the listening_to string and is sent as plain text
                // through a chooser-less ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                startActivity(intent);

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

            case R.id.goto_current_track:
                // Shows the playlist's current track; without a playlist or a current index, a
                // toast explains which of the two is missing.
                int currentTrackIndex = -1;

                if (this.playlist != null) {
                    currentTrackIndex = this.playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                }

                String message = getString(
                        (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist);

                Toast.makeText(Podcast39690_Episode.this, message, Toast.LENGTH_LONG).show();
                return true;

            case R.id.delete:
                // Deleting goes through the bound service or, when unbound, a DELETE intent to
                // AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(deleteIntent);
                }

                return true;

            case R.id.download:
                // Same download path as MENU_DOWNLOAD, without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;

            case R.id.cancel_download:
                // Cancel needs the bound cache service; without it nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            case R.id.rewind:
                // Same rewind as MENU_REWIND.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Sets goto, download, cancel and delete visibility each time the menu is prepared, since
	 * those items are not kept in sync elsewhere between rebuilds.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean useCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// Goto is visible when the service holds this playlist, it has a current index,
				// and that index differs from the shown one.
				gotoCurrentTrackItem.setVisible(useCurrentPlaylist
						&& (currentIndex != -1)
						&& (currentIndex != currentTrackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentTrackUri();
            AudioItem playItem = playlist.getItem(currentTrackIndex);
            boolean isDownloadEnabled = (playItem != null) ? (playItem.isDownloadable() && (!audioCacheService.hasLocalFile(uri))) : false;

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadEnabled && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                // Cancel here also covers QUEUED downloads.
                cancelDownloadItem.setVisible(isDownloadEnabled && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(playItem != null && playItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentTrackUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the track index is saved; onCreate restores it and onStart shows it again.
		outState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Loads the playlist if needed, shows the track, reads the play mode, binds both services,
	 * registers the receivers and refreshes progress, in that order.
	 */
	@Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null)
        {
        	this.playlist = Podcast39690_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
			int trackIndex = 0;

			// A track already shown (or restored) is shown again to refresh its views; otherwise
			// the intent's TRACK_INDEX is used, and -1 shows nothing.
			if (this.currentTrackIndex != -1) {
				trackIndex = this.currentTrackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
        }

		playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound without being started here; it is started only when playback
        // begins in startAndBindService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(
                    intent,
                    this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started and then bound with BIND_IMPORTANT, so it keeps running
            // after onStop unbinds.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(
                    intent,
                    this.audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(PLAYLIST_FILE);
        }

        // Each receiver field is null after onStop, so every start registers the three receivers
        // once and every stop unregisters them.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs last so a service still bound from before has its position shown immediately; a new
        // bind triggers the same refresh in onServiceConnected.
        updateProgressFromService();
    }

	/**
	 * Saves the cache, unbinds whatever is bound and unregisters the receivers; onStart rebinds
	 * and re-registers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

        // Called even when the cache service reference is null; the static helper receives
        // whatever reference is held.
        AudioCacheService.requestSaveCache(this, audioCacheService);

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
		}

		if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        // These view fields are cleared so the lazy lookups find the views again after a restart.
        statusTextView = null;
        seekBar = null;
	}

    /**
     * Pause click; pausePlayback itself ignores the tap unless the service is on the shown track.
     */
    final class PauseListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Play click uses the preference mode and logs a play event.
     */
    final class PlayListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast39690");
        }
    }

	// toggles the current-time label on each tick of the blink timer
	private Runnable blinkTask() {
        return new Runnable() {
            @Override
            public final void run() {
                if (currentTimeTextView != null)
                {
                    currentTimeTextView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                    // The flag flips after each tick; starting from false, the first tick hides
                    // the label and the second shows it.
                    blinkVisible = !blinkVisible;
                }
            }
        };
    }

    /**
     * Reacts to cache service broadcasts; every branch acts only when the broadcast's URI equals
     * the shown track's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // A load of either cache file can change which items are cached, so the menu items
                // are recomputed.
                if ((filename != null) && (filename.equals("audio_cache.dat")
                    || filename.equals(PLAYLIST_FILE)) ) {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean isCurrentTrack = uri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean isCurrentTrack = uri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        hideDownloadProgress();
                        updateMenuItems();

                        // The status line is set to DOWNLOADED here directly; the cache entry is
                        // then updated to match.
                        setStatusState(CacheStatus.DOWNLOADED);

                        // The service position is stored together with DOWNLOADED. With no audio
                        // service on this track, -1 stands for "no position" and only the status is
                        // written.
                        if ((audioCacheService != null) && (playlist != null)) {
                            int seekPosition = (isPlayingCurrentTrack())? audioService.getPosition() : -1;

                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(uri, seekPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean isCurrentTrack = uri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        setStatusState(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean isCurrentTrack = uri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        setStatusText(context.getString(R.string.status_deleted));

                        // The "deleted" text stays 4.5 s; after that the status returns to
                        // PLAYING, PAUSED or the cache status of the shown track, and the menu
                        // items are recomputed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentTrackUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentTrackUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast39690_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean isCurrentTrack = uri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        // A non-empty error message is shown in the status line; otherwise the
                        // generic ERROR label.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                boolean isSelf = ((filePath != null)&& (filePath.length() > 0) && filePath.equals(getCurrentTrackUri()));

                if (isSelf) {
                    String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusStr != null) {
                        // The status extra must be the exact name of a CacheStatus constant;
                        // valueOf throws IllegalArgumentException for any other string.
                        CacheStatus status = CacheStatus.valueOf(statusStr);

                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts about state, position, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                boolean isSuppressed = false;
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // isSuppressed is true only for player type 2 when the playlist's current track is
                // the shown one and the broadcast item is that same item; only then is the
                // service's state mirrored.
                if (playerType == 2 && playlist != null && item != null) {
                    if (playlist.getCurrentIndex() == currentTrackIndex) {
                        isSuppressed = (item.isSameAs(playlist.getCurrentItem()));
                    }
                }

                if (isSuppressed) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    updatePlayControls(PlaybackState.valueOf(state) == PlaybackState.Playing);

                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    if (playbackState == PlaybackState.Playing) {
                        updateProgressFromService();
                        startBlinking();

                        CacheStatus status = resolveCacheState(getCurrentTrackUri(), CacheStatus.PLAYING);
                        setStatusState(status);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();

                        CacheStatus status = CacheStatus.PAUSED;
                        setStatusState(status);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();

                        CacheStatus status = resolveCacheState(getCurrentTrackUri(), CacheStatus.STOPPED);
                        setStatusState(status);
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(currentTrackIndex);

                            if (track != null) {
                                boolean downloadable = track.isDownloadable();

                                if (downloadable) {
                                    if ((audioCacheService == null) || !audioCacheService.hasLocalFile(track.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Goto visibility is rechecked only when playback starts.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // The broadcast is about another track or playlist: this screen shows its
                    // track as not playing, with the bar at 0.
                    resetProgress();

                    updatePlayControls(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // isCurrentFile rejects a missing file, so a position without a file name is
                // ignored.
                boolean isSelf = isCurrentFile(file);

                if (isSelf) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    if (audioCacheService != null) {
                        // Each reported position is stored, so the track resumes there when the
                        // screen is reopened.
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the episode screen does not show now-playing text
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // The screen follows the service to the new track only while it plays this
                // playlist; -1 shows nothing because showTrack ignores an index with no item.
                if (isPlaylistActive() && trackIndex != currentTrackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error label is set only while the audio service is bound.
                    setStatusState(CacheStatus.ERROR);
                }
            }
        }
    }
	
    /**
     * Reacts to downloader broadcasts with byte progress, cancellation and errors for the shown
     * track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean isCurrentTrack = fromUri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                        // With a known total, the text shows "x of y" and the bar is scaled with
                        // TimeFormatter.toProgressUnits; the bar is hidden once progress reaches
                        // the total.
                        if (total > 0) {
                            String status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(status);

                            int progressInt = TimeFormatter.toProgressUnits(progress);
                            int totalInt = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);

                            	downloadProgress.setVisibility((progressInt < totalInt)? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total, 0 or below, shows only the bytes received so far,
                            // and the bar is left untouched.
                            String status = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(status);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean isCurrentTrack = fromUri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        CacheStatus status = CacheStatus.CANCELLED;
                        setStatusState(status);

                        // A cancelled download also removes the bar, and the menu drops Cancel and
                        // offers Download again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean isCurrentTrack = fromUri.equals(getCurrentTrackUri());

                    if (isCurrentTrack) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheStatus.ERROR);
                        }

                        // On error the bar is hidden and the menu recomputed so Download can be
                        // chosen again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
