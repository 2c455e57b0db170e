/*
 * Shows one podcast episode: title, track number, date and description, play and pause buttons, a
 * seek bar, a status line and menus to download, cancel, delete, stream, rewind, stop and share.
 * onStart binds an audio player service and an audio cache service and registers three local
 * broadcast receivers, and onStop undoes all of it. The receivers keep the screen in step with
 * playback state, download progress and cache changes, and each drops events whose uri is not the
 * shown track's. The shown track is trackIndex within playlist. The cache service stores each
 * episode's position, and the seek bar, play requests and menu actions read and write it.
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

public class Podcast24918_Episode extends AndromoActivity {

    /**
     * Handles cache-service broadcasts. Every branch except LOADED compares the broadcast's uri
     * with getCurrentFileUri, so events for other episodes are dropped. A missing or empty uri
     * never matches, because the length check rejects the "" that getCurrentFileUri returns when
     * no track is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            // LOADED names a cache file instead of a uri. Only the two files that cacheConnection
            // and onStart select for this screen cause the menu to be refreshed.
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(broadcastAction))
            {
                String loadedFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if(loadedFileName != null && (loadedFileName.equals("audio_cache.dat") || loadedFileName.equals("Podcast24918_cache.dat")))
                {
                    updateCacheMenuItems();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction))
            {
                String downloadingUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A download starting for the shown episode changes which menu entries apply:
                // Download hides and Cancel can appear.
                if(downloadingUri != null && downloadingUri.length() > 0 && downloadingUri.equals(getCurrentFileUri()))
                {
                    updateCacheMenuItems();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction))
            {
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFileUri()))
                {
                    // The download finished, or the file was already cached. The progress bar is
                    // hidden and the status shows DOWNLOADED before the cache entry itself is
                    // updated below.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusIndicator(CacheStatus.DOWNLOADED);
                    // The cache entry is marked DOWNLOADED together with the player's position, so
                    // the resume point survives the status change. A position of -1, which is also
                    // what remains when no player is on this track, sets only the status.
                    if(audioCacheService != null && playlist != null)
                    {
                        int resumePosition = -1;
                        // isCurrentTrackPlaying only checks that the player holds this playlist at
                        // this index, not that audio is sounding, so a paused player on this track
                        // also supplies its position.
                        if(isCurrentTrackPlaying())
                        {
                            resumePosition = audioService.getPosition();
                        }
                        if(resumePosition != -1)
                        {
                            audioCacheService.setProgressWithStatus(downloadedUri, resumePosition, CacheStatus.DOWNLOADED);
                        } else
                        {
                            audioCacheService.setStatus(downloadedUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(broadcastAction))
            {
                String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(getCurrentFileUri()))
                {
                    // The deleted message stays up for 4500 ms. The runnable then restores the
                    // status from the player if it is playing or paused, otherwise from the cache
                    // entry. It reads the services when it runs, so it sees whatever is bound at
                    // that moment, and if neither source applies only the menu is refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if(uiHandler != null)
                    {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public final void run()
                            {
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                        setStatusIndicator(CacheStatus.PLAYING);
                                    } else
                                    if(audioService.isPaused())
                                    {
                                        setStatusIndicator(CacheStatus.PAUSED);
                                    } else
                                    if(audioCacheService != null)
                                    {
                                        setStatusIndicator(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else
                                if(audioCacheService != null)
                                {
                                    setStatusIndicator(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateCacheMenuItems();
                            }

                        }
, 4500L);
                    }
                    // The toast is shown at once, independent of the delayed status reset.
                    Toast.makeText(Podcast24918_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(broadcastAction))
            {
                String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentFileUri()))
                {
                    // A cancelled download leaves the episode uncached, so the refresh below can
                    // bring Download back.
                    setStatusIndicator(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(broadcastAction))
            {
                String failedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(failedUri != null && failedUri.length() > 0 && failedUri.equals(getCurrentFileUri()))
                {
                    // A non-empty message from the service is shown through the error_message
                    // format. A missing or empty one falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else
                    {
                        setStatusIndicator(CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction))
            {
                // STATUS_CHANGE carries its uri in the FILE extra rather than FROM_URI. A null
                // status name leaves the screen as it is.
                String changedFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if(changedFileUri != null && changedFileUri.length() > 0 && changedFileUri.equals(getCurrentFileUri()))
                {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if(statusName != null)
                    {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // CacheStatus constant, so the service must send exact constant names.
                        CacheStatus newStatus = CacheStatus.valueOf(statusName);
                        setStatusIndicator(newStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Receives byte progress from the file downloader. As in the cache receiver, events for any
     * uri other than the shown track are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(broadcastAction))
            {
                String progressUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(progressUri != null && progressUri.length() > 0 && progressUri.equals(getCurrentFileUri()))
                {
                    long receivedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    // A total of 0, which is also the default when the extra is missing, means the
                    // size is unknown. In that case only the received bytes are shown and the
                    // progress bar is left untouched.
                    if(totalBytes > 0L)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, receivedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values pass through the same TimeFormatter.toProgressUnits
                        // conversion, so the bar's max and progress share one unit. Once progress
                        // reaches max the bar is hidden: for example, equal received and total
                        // bytes give equal units and GONE.
                        int progressUnits = TimeFormatter.toProgressUnits(receivedBytes);
                        int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                        if(downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(totalUnits);
                            downloadProgressBar.setProgress(progressUnits);
                            downloadProgressBar.setVisibility(progressUnits >= totalUnits ? View.GONE : View.VISIBLE);
                        }
                    } else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, receivedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu is refreshed on every progress event, so Cancel appears as soon as
                    // bytes start to arrive.
                    updateCacheMenuItems();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(broadcastAction))
            {
                String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentFileUri()))
                {
                    setStatusIndicator(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(broadcastAction))
            {
                String failedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(failedUri != null && failedUri.length() > 0 && failedUri.equals(getCurrentFileUri()))
                {
                    // Same error handling as in the cache receiver. A downloader error also hides
                    // the progress bar, because the download has stopped.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else
                    {
                        setStatusIndicator(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }

    }

    /**
     * Receives player broadcasts: state changes, position ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int senderPlayerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Acts only when three things hold. The sender used player type 2, the value this
                // screen puts in every PLAY and START intent. The local playlist's current index
                // is the shown track. The broadcast item is that playlist's current item. Any
                // other state change, such as another screen's player starting, goes to the else
                // branch and gives this screen its stopped look.
                if(senderPlayerType == 2 && playlist != null && broadcastItem != null && playlist.getCurrentIndex() == trackIndex && broadcastItem.isSameAs(playlist.getCurrentItem()))
                {
                    PlaybackState playbackstate = PlaybackState.valueOf(stateName);
                    // The pause button is shown only for Playing. Every other state shows the play
                    // button.
                    updatePlayPauseButtons(playbackstate == PlaybackState.Playing);
                    // The elapsed time blinks while playing, stopped or preparing, and blinking
                    // stops on Paused.
                    if(playbackstate == PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startTimeBlink();
                        String shownUri = getCurrentFileUri();
                        // A stored cache status other than NONE, such as DOWNLOADED, is shown in
                        // place of PLAYING. See resolveCacheStatus.
                        CacheStatus playingStatus = resolveCacheStatus(shownUri, CacheStatus.PLAYING);
                        setStatusIndicator(playingStatus);
                    } else
                    if(playbackstate == PlaybackState.Paused)
                    {
                        stopTimeBlink();
                        setStatusIndicator(CacheStatus.PAUSED);
                    } else
                    if(playbackstate == PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startTimeBlink();
                        String shownUri = getCurrentFileUri();
                        CacheStatus stoppedStatus = resolveCacheStatus(shownUri, CacheStatus.STOPPED);
                        setStatusIndicator(stoppedStatus);
                    } else
                    if(playbackstate == PlaybackState.Preparing)
                    {
                        startTimeBlink();
                        if(playlist != null)
                        {
                            AudioItem shownItem = playlist.getItem(trackIndex);
                            // "Buffering" is shown only for a downloadable item with no local
                            // copy. Local and non-downloadable items keep their current status
                            // text.
                            if(shownItem != null && shownItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(shownItem.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to-track item is re-evaluated only when playback starts.
                    if(PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                    {
                        updateGoToTrackItem();
                    }
                } else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            } else
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
                String positionFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // The position is copied to the seek bar and into the cache for the shown file.
                // The cache value is what restoreDownloadProgress and setupSeekBar read when this
                // episode is shown again.
                if(isCurrentFile(positionFileUri))
                {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setElapsedTimeText(TimeFormatter.format(seekPosition));
                    }
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(positionFileUri, seekPosition);
                    }
                }
            } else
            if(!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(broadcastAction))
                {
                    // A missing extra gives -1; any index other than the shown one switches the
                    // screen to that track while the service plays this playlist.
                    int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                    if(isPlayingThisPlaylist() && newTrackIndex != trackIndex)
                    {
                        showTrack(newTrackIndex);
                    }
                } else
                if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(broadcastAction) && audioService != null)
                {
                    setStatusIndicator(CacheStatus.ERROR);
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Plays in the mode that onStart reads from preferences, then logs a Play event.
     */
    final class PlayClickListener
        implements View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            playTrack(playbackMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24918");
        }

        private PlayClickListener()
        {
        }

        PlayClickListener(byte unused)
        {
            this();
        }
    }

    /**
     * Pauses only if the player is on the shown track. See pausePlayback.
     */
    final class PauseClickListener
        implements View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }

        private PauseClickListener()
        {
        }

        PauseClickListener(byte unused)
        {
            this();
        }
    }


    /**
     * Creates the listeners, both service connections, the blink timer and the progress updater
     * once per instance. bindService and unbindService must be given the same ServiceConnection
     * object, so playerConnection and cacheConnection are never replaced after this. A trackIndex
     * of -1 means no track is shown yet.
     */
    public Podcast24918_Episode()
    {
        trackSourceId = -1;
        trackIndex = -1;
        shareEnabled = true;
        // STREAM is only the default. onStart overwrites it with the preferred mode before any
        // play button can be used.
        playbackMode = PlayMode.STREAM;
        uiHandler = new Handler();
        // Starting tint. applyTintColor(-1) in onCreate replaces it when the theme supplies a
        // toolbar theme.
        tintColor = 0xdfffffff;
        playClickListener = new PlayClickListener((byte)0);
        pauseClickListener = new PauseClickListener((byte)0);
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder exposes the service through serviceRef. A null result returns before
                // playerConnected is set, so the rest of the screen keeps treating the player as
                // unbound.
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioService = (AudioService)servicebinder.serviceRef.get();
                if(audioService == null)
                {
                    return;
                }
                playerConnected = true;
                // The seek bar is set up as soon as the player is known, so a track already
                // playing shows its live position.
                setupSeekBar();
                if(playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // How the two playlists are reconciled. If the service has none or an empty
                    // one, it gets ours. If it holds the same playlist, we adopt the service's
                    // instance. If it holds a different one while idle, it is replaced. If it is
                    // preparing, playing or paused on another playlist, it keeps that playlist
                    // until the user presses play here.
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 2 marks the service as driven by this kind of screen. The
                        // receiver's STATE_CHANGED check and the no-playlist branch below both
                        // test for it.
                        audioService.playerType = 2;
                    } else
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // With the service's instance adopted, getCurrentIndex and playbackState
                        // here follow the service. The receiver's STATE_CHANGED test compares that
                        // current index with trackIndex.
                        playlist = servicePlaylist;
                    } else
                    if(servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu recompute the go-to-track
                    // item now that the service's playlist is known.
                    supportInvalidateOptionsMenu();
                    // A paused player on the shown track should show a steady time, so blinking is
                    // stopped. The STATE_CHANGED broadcast for Paused has already gone out before
                    // this screen bound.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopTimeBlink();
                        }
                    }
                } else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no local playlist yet, the service's playlist is adopted only if it is
                    // non-empty, was set by a type 2 player, and was started by this class. That
                    // last test holds when the class name equals activityClassName or contains
                    // ownerName. The screen then jumps to the service's current track.
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String ownClassName = getClass().getName();
                        if(ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // playerBindRequested stays set here. onStop resets it when it unbinds.
                playerConnected = false;
                audioService = null;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                // cacheBound is set even when serviceRef yields null. All later uses check
                // audioCacheService itself.
                audioCacheService = (AudioCacheService)servicebinder.serviceRef.get();
                cacheBound = true;
                if(audioCacheService != null)
                {
                    // The shared cache file is selected first and this podcast's own file is
                    // merged into it. onStart repeats the same pair when the service is already
                    // bound.
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24918_cache.dat");
                    if(playlist != null)
                    {
                        boolean playerOnThisTrack = false;
                        AudioItem shownItem = playlist.getItem(trackIndex);
                        if(shownItem != null)
                        {
                            // The status line shows the shown track's cache status as soon as the
                            // cache is available.
                            refreshCacheStatus(shownItem.uri);
                            if(audioService != null)
                            {
                                playerOnThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                            }
                            // When the player is on this track, setupSeekBar already shows the
                            // live position. The stored progress is restored only for other
                            // tracks, so a stale value never overwrites it.
                            if(!playerOnThisTrack)
                            {
                                restoreDownloadProgress(shownItem.uri);
                            }
                        }
                        updateCacheMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                audioCacheService = null;
            }

        };
        // Toggles the elapsed time text on each tick so it blinks
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    byte timeVisibility = View.INVISIBLE;
                    // timeTextVisible gives the visibility for this tick and is flipped
                    // afterwards. Starting from false, the ticks go INVISIBLE, VISIBLE, INVISIBLE
                    // and so on.
                    if(timeTextVisible)
                    {
                        timeVisibility = View.VISIBLE;
                    }
                    currentTimeView.setVisibility(timeVisibility);
                    timeTextVisible = !timeTextVisible;
                }
            }

        });
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // Stops without reposting if there is no seek bar or no player, or if the player
                // is neither playing nor paused. This ends the once-a-second chain.
                if(seekBar == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused())
                {
                    return;
                }
                boolean playerOnThisTrack = false;
                if(playlist != null)
                {
                    playerOnThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                }
                // The bar moves only when the player is on this playlist and track. On another
                // track the chain keeps going while the player plays, but the bar is left alone.
                if(playerOnThisTrack)
                {
                    int playerPosition = audioService.getPosition();
                    if(playerPosition > 0)
                    {
                        seekBar.setProgress(playerPosition);
                        setElapsedTimeText(TimeFormatter.format(playerPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }
                }
                // Reposting only while playing ends the chain on pause. setupSeekBar starts a new
                // chain when it finds the player playing again.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    /**
     * Returns the cache's status for the uri unless it is NONE or no cache is bound; in those
     * cases the fallback is returned. Example: stored DOWNLOADED with fallback PLAYING gives
     * DOWNLOADED, and stored NONE with fallback STOPPED gives STOPPED.
     */
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallbackStatus)
    {
        CacheStatus cachedStatus = CacheStatus.NONE;
        if(audioCacheService != null)
        {
            cachedStatus = audioCacheService.getStatus(fileUri);
        }
        if(cachedStatus != CacheStatus.NONE)
        {
            fallbackStatus = cachedStatus;
        }
        return fallbackStatus;
    }

    /**
     * A colour of -1 asks for the theme's text colour from the toolbar_theme attribute. If that
     * attribute resolves to 0, tintColor keeps its previous value. The colour then goes to the
     * play and pause icons through PorterDuff SRC_IN, which recolours each icon while keeping its
     * shape, and to the time, status, track and date texts.
     */
    private void applyTintColor(int requestedColor)
    {
        if(requestedColor == -1)
        {
            int themeResId = uk.dralarix.gospel.sermons.christian.podcasts.ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                Context context = uk.dralarix.gospel.sermons.christian.podcasts.ThemeUtils.getThemedContext(this, themeResId);
                requestedColor = uk.dralarix.gospel.sermons.christian.podcasts.ThemeUtils.getTextColor(context);
                tintColor = requestedColor;
            }
        } else
        {
            tintColor = requestedColor;
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {
            statusTextView.setTextColor(tintColor);
        }
        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if(timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(trackTextView != null)
        {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if(dateTextView != null)
        {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * startService runs first, so the player keeps running after onStop unbinds. Binding happens
     * only when no connection exists yet, and playerBindRequested stops onStart from binding a
     * second time. Either path ends with the seek bar set up: directly here, or through
     * playerConnection once binding completes.
     */
    private void startPlayerService(Intent intent)
    {
        startService(intent);
        if(!playerConnected)
        {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        } else
        {
            setupSeekBar();
            return;
        }
    }

    /**
     * Adds the item only when no item with that id is present yet, so an id is never listed twice.
     */
    private static void addContextMenuItem(ContextMenu contextmenu, int itemId, int titleRes)
    {
        if(contextmenu.findItem(itemId) == null)
        {
            contextmenu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other status shows its label. statusView is
     * looked up lazily because onStop clears it.
     */
    private void setStatusIndicator(CacheStatus cachestatus)
    {
        if(statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null)
        {
            if(cachestatus == CacheStatus.STOPPED || cachestatus == CacheStatus.READY)
            {
                statusView.setText("");
                return;
            } else
            {
                statusView.setText(cachestatus.getLabel(this));
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Decides how to play the shown item, in this order. Local or asset files play directly. Live
     * streams and non-downloadable items are not started. Without a cache a toast is shown. A
     * cached copy plays locally. STREAM mode streams. Any other mode starts a download. An invalid
     * trackIndex or a missing playlist does nothing.
     */
    private void playTrack(PlayMode playmode)
    {
        if(playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        // The service gets this playlist, player type 2 and autoplay before the item's kind is
        // examined.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem audioitem = playlist.getItem(trackIndex);
        if(audioitem == null)
        {
            return;
        }
        if(audioitem.isLocalFile() || audioitem.isAsset())
        {
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // SEEK_TO comes from the seek bar, so playback starts where the bar shows, and the
            // same value is stored in the cache. Example: a bar at 45000 sends SEEK_TO 45000 and
            // stores 45000 for this uri.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null)
            {
                audioCacheService.setProgress(audioitem.uri, seekPosition);
            }
            setStatusIndicator(CacheStatus.PLAYING);
            startPlayerService(playIntent);
            return;
        }
        if(audioitem.isLiveStream() || !audioitem.isDownloadable())
        {
            return;
        }
        // The items left are remote downloadable files. The cache is needed to choose between a
        // local copy, a stream and a download.
        if(audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioCacheService.hasLocalFile(audioitem.uri))
        {
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioitem.uri, seekPosition);
            // The status for a cached file reads STREAMING only while the player is already
            // streaming this same file. Otherwise it reads PLAYING.
            boolean streamingThisFile = false;
            if(audioService != null)
            {
                streamingThisFile = isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
            }
            CacheStatus playStatus;
            if(streamingThisFile)
            {
                playStatus = CacheStatus.STREAMING;
            } else
            {
                playStatus = CacheStatus.PLAYING;
            }
            setStatusIndicator(playStatus);
            startPlayerService(playIntent);
            return;
        }
        // In STREAM mode an uncached file plays from its remote uri. The status reads PLAYING only
        // if the player is already playing this file from a local copy.
        if(playmode == PlayMode.STREAM)
        {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioitem.uri, seekPosition);
            boolean playingThisFileLocally = false;
            if(audioService != null)
            {
                playingThisFileLocally = isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
            }
            CacheStatus playStatus;
            if(playingThisFileLocally)
            {
                playStatus = CacheStatus.PLAYING;
            } else
            {
                playStatus = CacheStatus.STREAMING;
            }
            setStatusIndicator(playStatus);
            startPlayerService(intent);
            return;
        }
        // Any other mode downloads the file instead of playing it. isDownloadable refuses an item
        // that is queued, downloading, downloaded or playing, so repeated presses do not queue it
        // twice. The current seek position is stored first, so it can be used when the file is
        // played later.
        boolean downloadAllowed = isDownloadable(audioitem.uri);
        if(downloadAllowed)
        {
            String downloadUri = audioitem.uri;
            if(downloadUri != null && downloadUri.length() > 0)
            {
                // A download needs external storage. Without it a toast is shown and nothing is
                // queued.
                if(StorageUtils.isExternalStorageAvailable())
                {
                    audioCacheService.setProgress(audioitem.uri, getSeekPosition());
                    boolean downloadStarted = audioCacheService.startDownload(downloadUri, true);
                    if(!downloadStarted)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When trackPlaying is true, only the pause button is visible and the buttons container pauses
     * on click. When it is false, only the play button is visible and the container plays on
     * click. Views are looked up lazily and any that are missing are skipped.
     */
    private void updatePlayPauseButtons(boolean trackPlaying)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            View.OnClickListener clicklistener;
            if(trackPlaying)
            {
                clicklistener = pauseClickListener;
            } else
            {
                clicklistener = playClickListener;
            }
            buttonsView.setOnClickListener(clicklistener);
        }
        if(playButton != null)
        {
            byte playVisibility;
            if(trackPlaying)
            {
                playVisibility = View.GONE;
            } else
            {
                playVisibility = View.VISIBLE;
            }
            playButton.setVisibility(playVisibility);
        }
        if(pauseButton != null)
        {
            byte pauseVisibility = View.VISIBLE;
            if(!trackPlaying)
            {
                pauseVisibility = View.GONE;
            }
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * False without a cache. Otherwise true for any status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, so NONE, ERROR and CANCELLED allow a new download.
     */
    private boolean isDownloadable(String fileUri)
    {
        if(audioCacheService == null)
        {
            return false;
        } else
        {
            CacheStatus cachestatus = audioCacheService.getStatus(fileUri);
            return cachestatus != CacheStatus.QUEUED && cachestatus != CacheStatus.DOWNLOADING && cachestatus != CacheStatus.DOWNLOADED && cachestatus != CacheStatus.PLAYING;
        }
    }

    /**
     * Moves the screen to a new track. An index with no item, or no playlist, leaves everything
     * unchanged, including trackIndex. Text fields are filled first, then cache status, download
     * bar, duration, stored position, menu items and finally the player state. That final step
     * lets the live player state override the cache status text.
     */
    private void showTrack(int newIndex)
    {
        if(playlist != null)
        {
            AudioItem audioitem = playlist.getItem(newIndex);
            if(audioitem != null)
            {
                trackIndex = newIndex;
                String trackTitle = audioitem.title;
                String trackDescription = audioitem.description;
                String dateText = "";
                if(audioitem.date != null && audioitem.date.length() > 0)
                {
                    // A parseable date becomes an abbreviated relative span measured against now,
                    // at minute resolution. An unparseable one is shown as stored, and an empty
                    // one hides the date view.
                    Date publishedDate = DateParser.parse(audioitem.date);
                    Date currentDate = new Date();
                    if(publishedDate != null)
                    {
                        dateText = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else
                    {
                        dateText = audioitem.date;
                    }
                }
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    titleTextView.setText(trackTitle);
                }
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null)
                {
                    // The number is 1-based: index 0 of a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    String trackNumberText = getString(R.string.x_of_y, 1 + trackIndex, playlist.size());
                    if(trackTextView != null)
                    {
                        trackTextView.setText(trackNumberText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else
                if(trackTextView != null)
                {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if(dateText != null && dateText.length() > 0)
                {
                    if(dateTextView != null)
                    {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else
                if(dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if(descriptionTextView != null)
                {
                    String descriptionText;
                    // A null description shows the no_description text. An empty one is shown as
                    // empty.
                    if(trackDescription == null)
                    {
                        descriptionText = getString(R.string.no_description);
                    } else
                    {
                        descriptionText = trackDescription;
                    }
                    descriptionTextView.setText(descriptionText);
                }
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if("".length() > 0)
                {
                    if(artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                String shownUri = audioitem.uri;
                refreshCacheStatus(shownUri);
                // The download progress bar stays visible only while this track is downloading, so
                // a bar left over from another track is cleared.
                if(getCacheStatus(shownUri) != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // The duration is in seconds and the seek bar counts in thousandths, so 1800 gives
                // a max of 1,800,000. A zero or negative duration leaves the previous total text
                // and max in place.
                if(audioitem.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioitem.duration));
                    if(getSeekBar() != null)
                    {
                        seekBar.setMax(audioitem.duration * 1000);
                    }
                }
                // Restores the stored position for the new track. If the player then reports
                // Stopped, syncPlayerState resets the bar to 0:00 on top of it.
                restoreDownloadProgress(shownUri);
                updateGoToTrackItem();
                updateCacheMenuItems();
                syncPlayerState();
                // The analytics category includes the source activity's name, looked up with
                // trackSourceId, which onCreate resolves.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, trackSourceId) + ")", "Show Track", trackTitle);
                return;
            }
        }
    }

    /**
     * True only for DOWNLOADING. Unlike isQueuedOrDownloading, a queued item does not count.
     */
    private boolean isDownloading(String fileUri)
    {
        if(audioCacheService == null)
        {
            return false;
        } else
        {
            return audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Counts QUEUED and DOWNLOADING as active. Without a cache it returns false.
     */
    private boolean isQueuedOrDownloading(String fileUri)
    {
        if(audioCacheService == null)
        {
            return false;
        } else
        {
            CacheStatus cachestatus = audioCacheService.getStatus(fileUri);
            return cachestatus == CacheStatus.QUEUED || cachestatus == CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Null, empty or non-matching uris give false. An empty uri cannot match the "" that
     * getCurrentFileUri returns when no track is shown.
     */
    private boolean isCurrentFile(String fileUri)
    {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * NONE stands for an unknown status while no cache is bound.
     */
    private CacheStatus getCacheStatus(String fileUri)
    {
        if(audioCacheService != null)
        {
            return audioCacheService.getStatus(fileUri);
        } else
        {
            return CacheStatus.NONE;
        }
    }

    /**
     * Writes free text to the same view that setStatusIndicator uses, so whichever is called last
     * is shown.
     */
    private void setStatusText(String statusText)
    {
        if(statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null)
        {
            statusView.setText(statusText);
        }
    }

    /**
     * Does nothing without a cache, so the status line keeps its previous text.
     */
    private void refreshCacheStatus(String fileUri)
    {
        if(audioCacheService != null)
        {
            setStatusIndicator(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Puts the cache service's stored progress for the uri on the seek bar; 0 or less resets the
     * bar to the start.
     */
    private void restoreDownloadProgress(String fileUri)
    {
        if(audioCacheService == null)
        {
            return;
        }
        int storedProgress = audioCacheService.getProgress(fileUri);
        if(storedProgress > 0 && getSeekBar() != null)
        {
            seekBar.setProgress(storedProgress);
            setElapsedTimeText(TimeFormatter.format(storedProgress));
        }
        else
        {
            resetSeekBar();
        }
    }

    /**
     * Lazy lookup of the total-time view. A missing view makes the call a no-op.
     */
    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Besides the lookup for this call, this caches currentTimeView. startTimeBlink and the blink
     * runnable need that field, so blinking starts only after this method has found the view once.
     */
    private void setElapsedTimeText(String timeText)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Callers use the seekBar field directly after a non-null return from here.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the player holds this playlist, whichever track it is on.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track. It does not consult the
     * player.
     */
    private boolean isCurrentTrackSelected()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlayingThisPlaylist: the player's trackIndex must also equal the shown
     * track.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Acts only when the player holds this playlist on the shown track. It marks the cache entry
     * PAUSED before sending the PAUSE action to the service. Any other case does nothing.
     */
    private void pausePlayback()
    {
        if(audioService == null || playlist == null)
        {
            return;
        }
        boolean playerOnThisTrack = false;
        if(playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            playerOnThisTrack = false;
            if(audioService.trackIndex == trackIndex)
            {
                playerOnThisTrack = true;
            }
        }
        if(playerOnThisTrack)
        {
            if(audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            return;
        }
    }

    /**
     * Falls back to 0 when the bar cannot be found, so a play request then starts from the
     * beginning.
     */
    private int getSeekPosition()
    {
        if(getSeekBar() != null)
        {
            return seekBar.getProgress();
        } else
        {
            return 0;
        }
    }

    /**
     * Returns "" with no playlist or an index that has no item. Every broadcast filter in this
     * screen rejects the empty value.
     */
    private String getCurrentFileUri()
    {
        if(playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem != null)
            {
                return audioitem.uri;
            }
        }
        return "";
    }

    /**
     * Hides the download bar if the layout has one. Later PROGRESS events make it visible again.
     */
    private void hideDownloadProgress()
    {
        if(downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The go-to-track item is visible only when a player is bound, a track is shown, the player
     * holds this playlist, and the playlist's current index is not the shown track. The menu is
     * invalidated only when that visibility actually changes.
     */
    private void updateGoToTrackItem()
    {
        boolean showGotoTrack;
        if(gotoTrackItem != null)
        {
            boolean gotoTrackShown = gotoTrackItem.isVisible();
            showGotoTrack = false;
            if(audioService != null)
            {
                showGotoTrack = false;
                if(trackIndex != -1)
                {
                    boolean playingThisPlaylist = isPlayingThisPlaylist();
                    showGotoTrack = false;
                    if(playingThisPlaylist)
                    {
                        boolean currentTrackSelected = isCurrentTrackSelected();
                        showGotoTrack = false;
                        if(!currentTrackSelected)
                        {
                            showGotoTrack = true;
                        }
                    }
                }
            }
            if(gotoTrackShown != showGotoTrack)
            {
                gotoTrackItem.setVisible(showGotoTrack);
                supportInvalidateOptionsMenu();
                return;
            }
        }
    }

    /**
     * Shows Download for a downloadable, uncached item that isDownloadable allows. Shows Cancel
     * while it is downloading, and Delete when a local copy exists. Without a cache or playlist
     * all three are hidden. The menu is invalidated only when something changed, and
     * onPrepareOptionsMenu then recomputes the final visibilities.
     */
    private void updateCacheMenuItems()
    {
        boolean invalidateMenu = true;
        boolean itemsChanged;
        if(audioCacheService == null || playlist == null)
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                itemsChanged = true;
            } else
            {
                itemsChanged = false;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
            } else
            {
                invalidateMenu = itemsChanged;
            }
        } else
        {
            String shownUri = getCurrentFileUri();
            AudioItem audioitem = playlist.getItem(trackIndex);
            // A null item counts as not downloadable, so Download and Cancel stay hidden for a
            // missing track.
            boolean downloadableNotCached =  audioitem != null ? audioitem.isDownloadable() && !audioCacheService.hasLocalFile(shownUri) : false;
            if(downloadItem != null)
            {
                boolean downloadWasVisible = downloadItem.isVisible();
                boolean showDownload = false;
                if(downloadableNotCached)
                {
                    boolean downloadAllowed = isDownloadable(shownUri);
                    showDownload = false;
                    if(downloadAllowed)
                    {
                        showDownload = true;
                    }
                }
                if(downloadWasVisible != showDownload)
                {
                    downloadItem.setVisible(showDownload);
                    itemsChanged = true;
                } else
                {
                    itemsChanged = false;
                }
            } else
            {
                itemsChanged = false;
            }
            if(cancelDownloadItem != null)
            {
                boolean cancelWasVisible = cancelDownloadItem.isVisible();
                boolean showCancel = false;
                if(downloadableNotCached)
                {
                    boolean downloadRunning = isDownloading(shownUri);
                    showCancel = false;
                    if(downloadRunning)
                    {
                        showCancel = true;
                    }
                }
                if(cancelWasVisible != showCancel)
                {
                    cancelDownloadItem.setVisible(showCancel);
                    itemsChanged = true;
                }
            }
            if(deleteItem != null)
            {
                boolean deleteWasVisible = deleteItem.isVisible();
                boolean showDelete = false;
                if(audioitem != null && audioitem.isDownloadable())
                {
                    boolean fileCached = audioCacheService.hasLocalFile(getCurrentFileUri());
                    showDelete = false;
                    if(fileCached)
                    {
                        showDelete = true;
                    }
                }
                if(deleteWasVisible != showDelete)
                {
                    deleteItem.setVisible(showDelete);
                    itemsChanged = true;
                }
            }
            invalidateMenu = itemsChanged;
        }
        if(invalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
        return;
    }

    /**
     * Sets the buttons and status from the player's current state, following the same steps as the
     * STATE_CHANGED receiver. Here the state is read directly from the service. Without a player
     * it does nothing.
     */
    private void syncPlayerState()
    {
        if(audioService == null)
        {
            return;
        }
        // The buttons follow isPlaying on its own, so a player active on another track also shows
        // pause here.
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState playbackstate = audioService.getState();
        if(playbackstate == PlaybackState.Playing)
        {
            setupSeekBar();
            startTimeBlink();
            String shownUri = getCurrentFileUri();
            CacheStatus playingStatus = resolveCacheStatus(shownUri, CacheStatus.PLAYING);
            setStatusIndicator(playingStatus);
        } else
        if(playbackstate == PlaybackState.Paused)
        {
            stopTimeBlink();
            setStatusIndicator(CacheStatus.PAUSED);
        } else
        if(playbackstate == PlaybackState.Stopped)
        {
            resetSeekBar();
            startTimeBlink();
            String shownUri = getCurrentFileUri();
            CacheStatus stoppedStatus = resolveCacheStatus(shownUri, CacheStatus.STOPPED);
            setStatusIndicator(stoppedStatus);
        } else
        if(playbackstate == PlaybackState.Preparing)
        {
            startTimeBlink();
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if(audioitem != null && audioitem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(audioitem.uri)))
                {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Clears the position and elapsed time but keeps the bar's max. The track duration set by
     * showTrack stays in place.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setElapsedTimeText("0:00");
    }

    /**
     * Always looks the bar up again, since onStop clears the field. If the player is unprepared or
     * on another track, the bar shows the stored cache position. Otherwise it takes the live
     * duration and position and starts the once-a-second progress chain. It then attaches the drag
     * listener and sets the buttons. Without a bar or player it returns early.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null)
        {
            return;
        }
        boolean playerOnThisTrack = false;
        if(playlist != null)
        {
            playerOnThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        }
        if(!audioService.isPrepared() || !playerOnThisTrack)
        {
            AudioItem audioitem = null;
            if(playlist != null)
            {
                audioitem = playlist.getItem(trackIndex);
            }
            if(audioCacheService != null && audioitem != null)
            {
                int storedProgress = audioCacheService.getProgress(audioitem.uri);
                if(storedProgress > 0)
                {
                    seekBar.setProgress(storedProgress);
                    setElapsedTimeText(TimeFormatter.format(storedProgress));
                } else
                {
                    seekBar.setProgress(0);
                    setElapsedTimeText("0:00");
                }
            } else
            {
                // Without a cache or item the bar goes to 0, but the elapsed text is left as it
                // was.
                seekBar.setProgress(0);
            }
        } else
        {
            // The live duration replaces the max that showTrack derived from the feed, so the bar
            // matches the actual media.
            seekBar.setMax(audioService.getDuration());
            int playerPosition = audioService.getPosition();
            if(playerPosition > 0)
            {
                seekBar.setProgress(playerPosition);
                setElapsedTimeText(TimeFormatter.format(playerPosition));
            } else
            {
                seekBar.setProgress(0);
                setElapsedTimeText("0:00");
            }
            int playerDuration = audioService.getDuration();
            String totalTimeText;
            if(playerDuration > 0)
            {
                totalTimeText = TimeFormatter.format(playerDuration);
            } else
            {
                totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);
            if(audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekbar, int newProgress, boolean fromUser)
            {
                // Only user drags count. The player seeks only when it is on this track, but the
                // position is always stored for the shown file. Example: dragging to 30000 while
                // another track plays stores 30000, and the next play sends SEEK_TO 30000.
                if(fromUser && audioService != null)
                {
                    boolean seekPlayer = false;
                    if(playlist != null)
                    {
                        seekPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    }
                    if(seekPlayer)
                    {
                        audioService.seekTo(newProgress);
                    }
                    setElapsedTimeText(TimeFormatter.format(newProgress));
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentFileUri(), newProgress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }

        });
        boolean playingThisTrack;
        // The pause button appears only when the player is playing and on this track.
        if(audioService.isPlaying() && playerOnThisTrack)
        {
            playingThisTrack = true;
        } else
        {
            playingThisTrack = false;
        }
        updatePlayPauseButtons(playingThisTrack);
    }

    /**
     * Stopping the timer does not reset visibility, so the time stays as the last tick left it.
     */
    private void stopTimeBlink()
    {
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Makes the time visible when blinking starts, so it never begins hidden. Does nothing until
     * currentTimeView has been found.
     */
    private void startTimeBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 keeps the current backgrounds. Any other value is stored and painted on
     * the controls and header layouts. The tint is applied in every case, and -1 there means the
     * theme colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int requestedTintColor)
    {
        if(backgroundColor != -1)
        {
            layoutBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(layoutBackgroundColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(headerLayout != null)
            {
                headerLayout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyTintColor(requestedTintColor);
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
        return getString(R.string.Podcast24918_activity_title);
    }

    /**
     * The gate decides whether ads show, using the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, linearlayout);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match the entries that onCreateContextMenu adds. Cases 11, 14 and 15 break out
     * to log a Play event. Every other case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        switch(menuitem.getItemId())
        {
        case 11:
        {
            if(playlist == null)
            {
                return true;
            }
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem == null)
            {
                return true;
            }
            // A fresh request code for each call keeps this PendingIntent from being matched with
            // an earlier one. Android reuses a PendingIntent when the request code and intent are
            // equal.
            int requestCode = uk.dralarix.gospel.sermons.christian.podcasts.RequestCodes.next();
            PendingIntent pendingintent = Podcast24918.createPlayPendingIntent(this, playlist, trackIndex, audioitem.title, requestCode);
            // With the cache bound, the download starts through the service object. Otherwise a
            // DOWNLOAD action is sent to the service, so the request still goes out; the autoplay
            // intent is passed in both cases.
            if(audioCacheService != null)
            {
                audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingintent);
            } else
            {
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingintent);
                startService(downloadIntent);
            }
            break;
        }

        case 12:
            if(audioCacheService != null)
            {
                audioCacheService.startDownload(getCurrentFileUri(), false);
            } else
            {
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        case 13:
            if(audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        case 14:
            playTrack(PlayMode.STREAM);
            break;

        case 15:
            playTrack(playbackMode);
            break;

        case 16:
            if(isCurrentTrackPlaying())
            {
                pausePlayback();
            }
            return true;

        case 17:
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // Rewind seeks the player to 0 and clears the stored progress of the playlist's current
        // item. The seek bar is reset only when the player is on the shown track.
        case 18:
            if(isPlayingThisPlaylist())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null)
                    {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if(getSeekBar() != null && isCurrentTrackPlaying())
                {
                    seekBar.setProgress(0);
                    setElapsedTimeText("0:00");
                }
            }
            return true;

        case 19:
            if(audioCacheService != null)
            {
                audioCacheService.deleteItem(getCurrentFileUri());
            } else
            {
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
        // Reached only from cases 11, 14 and 15, the entries that start playback or a download
        // with autoplay.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24918");
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and registers them for context menus. It also
     * resolves trackSourceId and reads the saved track index, loads the banner and applies the
     * theme tint. Showing the track itself normally happens in onStart, once the playlist is
     * loaded.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24918_activity_title);
        // The controls layout is inflated from a stub. If inflation yields no view, the stub is
        // hidden.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.episode_controls);
            viewstub.setInflatedId(-1);
            View controlsView = viewstub.inflate();
            if(controlsView == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        // The source activity's index is looked up only once. showTrack uses it for the analytics
        // category.
        if(trackSourceId == -1)
        {
            trackSourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918");
        }
        if(bundle != null)
        {
            // Bundle.getInt returns 0 when the key is missing. The restored index is shown by
            // onStart once the playlist is loaded.
            trackIndex = bundle.getInt("Track");
            if(playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
        if(playlist != null && trackIndex == -1)
        {
            Intent launchIntent = getIntent();
            if(launchIntent != null)
            {
                // TRACK_INDEX defaults to -1 when the launch intent has none. showTrack ignores
                // indexes with no item.
                int launchTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918_PlaylistManager.getCurrentPlaylist();
                showTrack(launchTrackIndex);
            }
        }
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, linearlayout);
        setVolumeControlStream(3);
        applyTintColor(-1);
    }

    /**
     * Always sets the header. The entries need both a cache and a playlist. A downloadable,
     * uncached item offers download, cancel, stream, pause and stop as they apply. Any other item
     * offers play, pause and stop. Rewind and delete are then added for every item. Example: a
     * cached track paused on this screen gets Play, Stop, Rewind if its position is above zero,
     * and Delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if(contextmenu == null)
        {
            return;
        }
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService == null || playlist == null)
        {
            return;
        }
        AudioItem audioitem = playlist.getItem(trackIndex);
        if(audioitem != null && audioitem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri()))
        {
            // downloadEnabled is a static switch. Together with isDownloadable, it keeps download
            // entries off items that are already queued, downloading, downloaded or playing.
            if(downloadEnabled && isDownloadable(getCurrentFileUri()))
            {
                addContextMenuItem(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                addContextMenuItem(contextmenu, 12, R.string.audio_context_menu_download);
            }
            if(isQueuedOrDownloading(getCurrentFileUri()))
            {
                addContextMenuItem(contextmenu, 13, R.string.audio_context_menu_cancel_download);
            }
            String shownUri = getCurrentFileUri();
            boolean offerStream = false;
            if(audioCacheService != null)
            {
                CacheStatus cachestatus = audioCacheService.getStatus(shownUri);
                offerStream = false;
                // Stream is offered only when the status is not STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, for example NONE or ERROR.
                if(cachestatus != CacheStatus.STREAMING)
                {
                    if(cachestatus != CacheStatus.DOWNLOADING)
                    {
                        offerStream = false;
                        if(cachestatus != CacheStatus.DOWNLOADED)
                        {
                            offerStream = false;
                            if(cachestatus != CacheStatus.PLAYING)
                            {
                                boolean notPaused = cachestatus != CacheStatus.PAUSED;
                                offerStream = false;
                                if(notPaused)
                                {
                                    offerStream = true;
                                }
                            }
                        }
                    }
                }
            }
            if(offerStream)
            {
                addContextMenuItem(contextmenu, 14, R.string.audio_context_menu_stream);
            }
            if(isCurrentTrackPlaying() && audioService.isPlaying())
            {
                addContextMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
            }
            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addContextMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
            }
        } else
        if(audioService == null)
        {
            // With no player bound, isCurrentTrackPlaying is false and the condition
            // short-circuits, so Play is added for any cached or non-downloadable item.
            if(!isCurrentTrackPlaying() || !audioService.isPlaying())
            {
                addContextMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
            }
        } else
        {
            if(!isCurrentTrackPlaying() || !audioService.isPlaying())
            {
                addContextMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
            }
            if(isCurrentTrackPlaying() && audioService.isPlaying())
            {
                addContextMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
            }
            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addContextMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
            }
        }
        // The rewind entry appears only when the bar shows a position past the start.
        if(seekBar != null && seekBar.getProgress() > 0)
        {
            addContextMenuItem(contextmenu, 18, R.string.audio_context_menu_rewind);
        }
        if(audioCacheService.hasLocalFile(getCurrentFileUri()))
        {
            addContextMenuItem(contextmenu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the go-to-track, download, cancel and delete items, because
     * updateGoToTrackItem and updateCacheMenuItems change their visibility between menu rebuilds.
     * Share goes into the action bar with its icon when enabled, and is removed from the menu
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
            }
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    /**
     * The blink timer is stopped before teardown, so it no longer touches the time view.
     */
    @Override
    public void onDestroy()
    {
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * setIntent makes the new extras what a later onStart reads. The playlist is replaced only
     * when the manager has one, and a TRACK_INDEX of -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);
            Playlist managerPlaylist = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918_PlaylistManager.getCurrentPlaylist();
            if(managerPlaylist != null)
            {
                playlist = managerPlaylist;
            }
            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if(requestedTrack != -1)
            {
                showTrack(requestedTrack);
            }
        }
    }

    /**
     * Preferences and share break out of the switch to start the activity they built. Every other
     * case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        Intent intent;
        switch(menuitem.getItemId())
        {
        case R.id.cancel_download:
            if(audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        case R.id.delete:
            if(audioCacheService != null)
            {
                audioCacheService.deleteItem(getCurrentFileUri());
                return true;
            } else
            {
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
                return true;
            }

        case R.id.download:
            if(audioCacheService != null)
            {
                audioCacheService.startDownload(getCurrentFileUri(), false);
                return true;
            } else
            {
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }

        // A current index of -1 means the playlist has no current track yet, so a toast is shown
        // instead of moving.
        case R.id.goto_current_track:
            if(playlist != null)
            {
                int currentIndex = playlist.getCurrentIndex();
                if(currentIndex == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                } else
                {
                    showTrack(currentIndex);
                    return true;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }

        case R.id.preferences:
            intent = new Intent(this, uk.dralarix.gospel.sermons.christian.podcasts.PodcastPreferences.class);
            break;

        // Same rewind as the context menu's entry 18. It does nothing unless the player holds this
        // playlist.
        case R.id.rewind:
            if(!isPlayingThisPlaylist())
            {
                return true;
            }
            audioService.seekTo(0);
            if(audioCacheService != null && playlist != null)
            {
                AudioItem audioitem = playlist.getCurrentItem();
                if(audioitem != null)
                {
                    audioCacheService.setProgress(audioitem.uri, 0);
                }
            }
            if(getSeekBar() == null || !isCurrentTrackPlaying())
            {
                return true;
            }
            seekBar.setProgress(0);
            setElapsedTimeText("0:00");
            return true;

        case R.id.share:
        {
            // Without a playlist the activity title is shared. With a playlist but no item at
            // trackIndex an empty text is shared, and with an item its details and uri are used.
            String shareText = getTitle().toString();
            if(playlist != null)
            {
                AudioItem sharedItem = playlist.getItem(trackIndex);
                if(sharedItem == null)
                {
                    shareText = "";
                }
                if(sharedItem != null)
                {
                    String itemTitle = sharedItem.title;
                    String itemArtist = sharedItem.artist;
                    String itemAlbum = sharedItem.album;
                    String itemDate = sharedItem.date;
                    boolean hasArtist;
                    boolean hasAlbum;
                    boolean hasDate;
                    String detailedTitle;
                    String headline;
                    if(itemArtist != null && itemArtist.length() > 0)
                    {
                        hasArtist = true;
                    } else
                    {
                        hasArtist = false;
                    }
                    if(itemAlbum != null && itemAlbum.length() > 0)
                    {
                        hasAlbum = true;
                    } else
                    {
                        hasAlbum = false;
                    }
                    if(itemDate != null && itemDate.length() > 0)
                    {
                        hasDate = true;
                    } else
                    {
                        hasDate = false;
                    }
                    // Artist, album and date go in parentheses, comma-separated, in that order. A
                    // date that fails to parse is left out. Example: a title "Talk" with artist
                    // "A" and album "B" but no date becomes "Talk (A, B)" followed by a space and
                    // the uri.
                    if(hasArtist || hasAlbum || hasDate)
                    {
                        detailedTitle = (new StringBuilder(String.valueOf(itemTitle))).append(" (").toString();
                        if(hasArtist)
                        {
                            detailedTitle = (new StringBuilder(String.valueOf(detailedTitle))).append(itemArtist).toString();
                            if(hasAlbum)
                            {
                                detailedTitle = (new StringBuilder(String.valueOf(detailedTitle))).append(", ").append(itemAlbum).toString();
                            }
                            if(hasDate)
                            {
                                Date publishedDate = DateParser.parse(itemDate);
                                if(publishedDate != null)
                                {
                                    detailedTitle = (new StringBuilder()).append(detailedTitle).append(", ").append(DateUtils.formatDateTime(this, publishedDate.getTime(), 0x80010)).toString();
                                }
                            }
                        } else
                        if(hasAlbum)
                        {
                            detailedTitle = (new StringBuilder(String.valueOf(detailedTitle))).append(itemAlbum).toString();
                            if(hasDate)
                            {
                                Date publishedDate = DateParser.parse(itemDate);
                                if(publishedDate != null)
                                {
                                    detailedTitle = (new StringBuilder()).append(detailedTitle).append(", ").append(DateUtils.formatDateTime(this, publishedDate.getTime(), 0x80010)).toString();
                                }
                            }
                        } else
                        if(hasDate)
                        {
                            Date publishedDate = DateParser.parse(itemDate);
                            if(publishedDate != null)
                            {
                                detailedTitle = (new StringBuilder()).append(detailedTitle).append(DateUtils.formatDateTime(this, publishedDate.getTime(), 0x80010)).toString();
                            }
                        }
                        headline = (new StringBuilder(String.valueOf(detailedTitle))).append(")").toString();
                    } else
                    {
                        headline = itemTitle;
                    }
                    shareText = (new StringBuilder()).append((new StringBuilder(String.valueOf(headline))).append(" ").toString()).append(sharedItem.uri).toString();
                }
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            // The text is wrapped in the listening_to string and sent as a plain-text SEND intent.
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
            break;
        }

        // Stops the player only when it holds this playlist, so another screen's playback is left
        // alone.
        case R.id.stop:
            if(!isPlayingThisPlaylist())
            {
                return true;
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            return true;

        default:
            return super.onOptionsItemSelected(menuitem);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Rebuilds the visibilities whenever the menu is prepared. Go-to-track shows when the player
     * holds this playlist with a current index other than -1 that is not the shown track.
     * Download, Cancel and Delete follow the cached state, and all three are hidden when downloads
     * are disabled or no cache or playlist is available.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoTrackItem != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean onThisPlaylist;
                int currentIndex;
                boolean showGotoTrack;
                if(playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    onThisPlaylist = true;
                } else
                {
                    onThisPlaylist = false;
                }
                currentIndex = playlist.getCurrentIndex();
                showGotoTrack = false;
                if(onThisPlaylist)
                {
                    showGotoTrack = false;
                    if(currentIndex != -1)
                    {
                        showGotoTrack = currentIndex != trackIndex;
                    }
                }
                gotoTrackItem.setVisible(showGotoTrack);
            } else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        if(downloadEnabled && audioCacheService != null && playlist != null)
        {
            String shownUri = getCurrentFileUri();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean downloadableNotCached =  audioitem != null ? audioitem.isDownloadable() && !audioCacheService.hasLocalFile(shownUri) : false;
            if(downloadItem != null)
            {
                boolean showDownload = false;
                if(downloadableNotCached)
                {
                    showDownload = isDownloadable(shownUri);
                }
                downloadItem.setVisible(showDownload);
            }
            if(cancelDownloadItem != null)
            {
                boolean showCancel = false;
                if(downloadableNotCached)
                {
                    // Here Cancel also covers a queued download, not only a running one.
                    showCancel = isQueuedOrDownloading(shownUri);
                }
                cancelDownloadItem.setVisible(showCancel);
            }
            if(deleteItem != null)
            {
                boolean showDelete = false;
                if(audioitem != null && audioitem.isDownloadable())
                {
                    boolean fileCached = audioCacheService.hasLocalFile(getCurrentFileUri());
                    showDelete = false;
                    if(fileCached)
                    {
                        showDelete = true;
                    }
                }
                deleteItem.setVisible(showDelete);
            }
        } else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Stores the shown index under "Track", which onCreate reads back.
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds both services if needed
     * and registers the three receivers. onStop reverses each step, so onStart can run again after
     * every onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if(playlist == null)
        {
            // The playlist comes from the manager only if none is held, so a playlist already
            // adopted from the player service survives a restart.
            playlist = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null)
        {
            if(trackIndex != -1)
            {
                showTrack(trackIndex);
            } else
            {
                Intent launchIntent = getIntent();
                if(launchIntent != null)
                {
                    int launchTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if(launchTrackIndex != -1)
                    {
                        showTrack(launchTrackIndex);
                    }
                }
            }
        }
        // The preferred mode is read on every start, so a change made in the preferences screen
        // takes effect on return.
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The player is bound, not started, here; startPlayerService starts it when the user
        // plays. The START intent carries player type 2. The two flags keep a bind already in
        // progress from being repeated.
        if(!playerConnected && !playerBindRequested)
        {
            playerBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, the cache files are selected and merged again in the same order as in
        // cacheConnection.
        if(!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
        if(cacheBound && audioCacheService != null)
        {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24918_cache.dat");
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so each start registers exactly one. LocalBroadcastManager delivers
        // only broadcasts sent within this app's process.
        if(playerReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playerReceiver = new AudioServiceReceiver();
            if(playerReceiver != null)
            {
                broadcastManager.registerReceiver(playerReceiver, intentfilter);
            }
        }
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Does nothing until the player is bound. playerConnection calls setupSeekBar again when
        // the bind completes.
        setupSeekBar();
    }

    /**
     * Asks the cache to save while the service reference is still set, then unbinds both services
     * and resets their flags so onStart binds again. It also unregisters the receivers and clears
     * the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if(playerConnected)
        {
            unbindService(playerConnection);
            playerConnected = false;
            playerBindRequested = false;
            audioService = null;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if(playerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the view references makes the lazy lookups find fresh views after a restart.
        statusView = null;
        seekBar = null;
    }

    /**
     * Static switch that gates the download entries in both menus.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Index of the source podcast activity, used only to name the analytics category. -1 means not
     * yet resolved.
     */
    int trackSourceId;
    /**
     * Index of the shown item in playlist. -1 means none, and it changes only in showTrack or from
     * the saved state.
     */
    private int trackIndex;
    private AudioService audioService;
    /**
     * Set once a bind to the player is requested and cleared in onStop. It keeps onStart and
     * startPlayerService from binding twice before the connection arrives.
     */
    private boolean playerBindRequested;
    private boolean playerConnected;
    private AudioCacheService audioCacheService;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private boolean shareEnabled;
    private PlayMode playbackMode;
    /**
     * Visibility for the next blink tick. It is flipped after each use.
     */
    private boolean timeTextVisible;
    private BlinkTimer blinkTimer;
    private int tintColor;
    /**
     * Playlist holding the shown track. It may be the player service's own instance when both hold
     * the same playlist.
     */
    private Playlist playlist;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Options-menu items cached from onCreateOptionsMenu. They stay null until the menu is first
     * built, and every use checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    private AudioServiceReceiver playerReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private int layoutBackgroundColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-thread handler that delays the status reset after a deletion.
     */
    private final Handler uiHandler;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Once-a-second seek bar refresher, started by setupSeekBar and reposted by itself while the
     * player is playing.
     */
    private Runnable progressUpdater;
}
