/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, download
 * progress, status text and the option and context menus. onStart binds an audio playback service
 * and an audio cache service, and onStop unbinds both. While the activity is started, three local
 * broadcast receivers turn the services' broadcasts into UI updates, and each one ignores events
 * whose file URI differs from getCurrentFile(). showTrack is the central step: it sets trackIndex
 * and then refreshes the text, cache status, seek bar, menus and playback state. The position is
 * saved per URI in the cache service, so it is kept when the player is on another track.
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
 * Most UI references are looked up lazily and can be null, so every helper checks them before use.
 * The two service references are null whenever the matching connection is down.
 */
public class Podcast39684_Episode extends AndromoActivity
{

    /**
     * Handles the cache service's broadcasts. Apart from LOADED, every branch acts only when the
     * broadcast's URI or file equals the shown episode's URI, so downloads of other episodes never
     * change this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent)
        {
            String action=pIntent.getAction();

            // LOADED carries the name of a cache file rather than a URI. Only the two cache files
            // that this screen loads in cacheConnection cause a menu refresh.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if ((filename!=null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast39684_cache.dat")))
                {
                    updateMenuItems();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // getCurrentFile() returns an empty string when no track is shown, so the length
                // check stops an empty URI from ever counting as a match.
                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    // The download has finished or was already present. The order is: hide the
                    // progress bar, refresh the download/delete menu items, show the downloaded
                    // status, then write that status back to the cache service.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if ((cacheService!=null) && (playlist!=null))
                    {
                        int playPosition=-1;

                        // The player's position is read only when the service holds this playlist
                        // and is on this track. Otherwise getPosition() would return another
                        // episode's position and overwrite this episode's stored progress.
                        if (isCurrentTrackPlaying())
                        {
                            playPosition=audioService.getPosition();
                        }

                        // -1 is the value kept when no audio service is on this track. In that case only
                        // the status is written and the stored position is left unchanged.
                        if (playPosition!=-1)
                        {
                            cacheService.setProgressWithStatus(fromUri,playPosition,CacheItem.CacheStatus.DOWNLOADED);
                        }

                        else
                        {
                            cacheService.setStatus(fromUri,CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    // Shows the deletion message at once. The delayed task below later replaces it
                    // with the real status, so the message stays visible for about 4.5 seconds.
                    setStatusMessage(pContext.getString(R.string.status_deleted));

                    if (handler!=null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // The player's state wins over the cache status. A track that is
                                // still playing or paused from memory therefore shows Playing or
                                // Paused even after its file has been deleted.
                                if (audioService!=null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }

                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }

                                    else
                                    {
                                        if (cacheService!=null)
                                        {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                }

                                else
                                {
                                    if (cacheService!=null)
                                    {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }

                                // Delete is hidden and download may reappear only after the delay,
                                // once the cache service has updated its record.
                                updateMenuItems();
                            }

                        },4500);
                    }

                    Toast.makeText(Podcast39684_Episode.this,pContext.getString(R.string.downloaded_file_deleted),Toast.LENGTH_LONG).show();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    String message=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    // A non-empty message from the service is shown inside the error_message
                    // format. An empty or missing message falls back to the generic ERROR label.
                    if ((message!=null) && (message.length()>0))
                    {
                        setStatusMessage(pContext.getString(R.string.error_message,message));
                    }

                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filename=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if ((filename!=null) && (filename.length()>0) && filename.equals(getCurrentFile()))
                {
                    // The status travels as the enum constant's name. valueOf turns it back into
                    // the enum and throws IllegalArgumentException if the string is not an exact
                    // CacheStatus name.
                    String statusString=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusString!=null)
                    {
                        CacheItem.CacheStatus status=CacheItem.CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts about playback state, position, track changes and
     * errors. The UI and the stored progress stay in step with the player only while this screen's
     * playlist and track are the ones being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            String action=pIntent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String awbStatusString=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType=pIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",0);
                AudioItem item=pIntent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change is applied only if it comes from player type 2, this screen has a
                // playlist, the playlist's current index is the shown track, and the broadcast
                // item matches the playlist's current item. Any other state change, including one
                // for another episode, resets this screen to the not-playing look.
                if ((playerType==2) && (playlist!=null) && (item!=null) &&
                        (playlist.getCurrentIndex()==trackIndex) && (item.isSameAs(playlist.getCurrentItem())))
                {
                    // The state string must be an exact PlaybackState constant name, or valueOf
                    // throws.
                    AudioService.PlaybackState status=AudioService.PlaybackState.valueOf(awbStatusString);
                    updatePlaybackState(status);

                    if (status== AudioService.PlaybackState.Playing)
                    {
                        // Once playing starts, the player's track may differ from the shown one,
                        // so the visibility of "go to current track" is recomputed.
                        updateGotoTrackItem();
                    }
                }

                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                String file=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // The position is applied only for the shown episode's URI. Other tracks'
                // positions would otherwise move this seek bar.
                if (isCurrentTrack(file))
                {
                    int position=pIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",0);

                    if (getSeekBar()!=null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    // The position is also stored per URI, so leaving and reopening the episode
                    // restores the bar through updateProgress or updateSeekBar.
                    if (cacheService!=null)
                    {
                        cacheService.setProgress(file,position);
                    }
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now playing text is not shown on this screen
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local trackIndex shadows the field, which is why the comparison below names
                // the outer field explicitly. A missing extra gives -1.
                int trackIndex=pIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",-1);

                // The screen follows the player to a new track only when the service holds this
                // screen's playlist and the new index differs from the one shown. This avoids a
                // redundant showTrack refresh.
                if (isPlaylistLoaded() && trackIndex!=Podcast39684_Episode.this.trackIndex)
                {
                    showTrack(trackIndex);
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                if (audioService!=null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles the raw downloader's progress, cancel and error broadcasts for the shown episode. It
     * drives the download progress bar and the status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent)
        {
            String action=pIntent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    long bytesReceived=pIntent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES",0);
                    long totalBytes=pIntent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES",0);

                    // When the total size is known, the status reads "x of y" and the progress bar
                    // is updated. A total of zero (unknown) shows only the bytes received so far
                    // and leaves the bar as it is.
                    if (totalBytes>0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(pContext, bytesReceived, totalBytes,
                                pContext.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same TimeFormatter.toProgressUnits call
                        // before they are given to the int-based ProgressBar, so progress and max
                        // use one unit.
                        int progress= TimeFormatter.toProgressUnits(bytesReceived);
                        int max= TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress==null)
                        {
                            downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress!=null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while progress is below max and is hidden once
                            // they are equal. A complete download therefore removes the bar
                            // without waiting for another broadcast.
                            downloadProgress.setVisibility(((progress<max)?View.VISIBLE:View.GONE));
                        }
                    }

                    else
                    {
                        setStatusMessage(TimeFormatter.formatProgress(pContext, bytesReceived,
                                pContext.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // Cancel hides the progress bar here. The download and cancel menu items are
                    // then re-evaluated from the cache service's status.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri= pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri!=null) && (fromUri.length()>0) && fromUri.equals(getCurrentFile()))
                {
                    String message=pIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if ((message!=null) && (message.length()>0))
                    {
                        setStatusMessage(pContext.getString(R.string.error_message,message));
                    }

                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Bound to the pause button and, while playing, to the buttons container. It pauses only if
     * the player is on this track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View v)
        {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View v)
        {
            // Uses the play mode loaded from preferences in onStart: stream an uncached episode,
            // or start downloading it.
            playTrack(playMode);

            Analytics.logEvent("Podcast Episode","Play","Podcast39684");
        }
    }

    private int backgroundColor;
    /**
     * Replaced in applyColors, either by the caller's colour or by the toolbar theme's text
     * colour.
     */
    private int textColor=0xDFFFFFFF;

    /**
     * serviceBindRequested and cacheBindRequested stop a second bindService call while a bind is
     * pending. They are cleared in onStop together with the connected flags.
     */
    private boolean serviceBindRequested;
    private boolean audioConnected;
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    /**
     * Phase of the blinking current-time label. It is flipped on each tick of blinkTimer.
     */
    private boolean blinkOn;

    /**
     * Static, so it applies to every instance. It gates the download-related menu items in both
     * menus.
     */
    private static boolean downloadEnabled=true;

    private static AdGate adGate=new AdGate();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * -1 until onCreate looks up this screen's activity index. The index is used to name the
     * screen in analytics events.
     */
    int themeIndex=-1;
    /**
     * Index of the episode shown within playlist, or -1 when nothing is shown. It is saved under
     * "Track" across recreation and compared with the service's trackIndex to decide whether this
     * is the playing episode.
     */
    private int trackIndex=-1;
    private boolean shareEnabled=true;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusView;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * May be swapped for the audio service's own Playlist instance when both describe the same
     * playlist, so that state changes made by the service are seen here.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Toggles the visibility of the current time while the timer runs
    private BlinkTimer blinkTimer=new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView !=null)
            {
                // The label is shown when blinkOn is true and then the flag is flipped, so
                // successive ticks alternate between visible and invisible.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn=!blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so the delayed status restore after a deletion runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloadReceiver;
    private PlayClickListener playClickListener=new PlayClickListener();
    private PauseClickListener pauseClickListener=new PauseClickListener();

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Default until onStart reads the user's preference with PodcastPreferences.getPlayMode.
     */
    private PlayMode playMode=PlayMode.STREAM;

    /**
     * Reconciles this screen's playlist with the one held by the audio service once the bind
     * completes.
     */
    private ServiceConnection audioConnection =new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder exposes the service through serviceRef. If the reference has been
            // cleared, the method returns without marking the connection as up, so audioService
            // stays null.
            audioService =(AudioService)((ServiceBinder)service).serviceRef.get();

            if (audioService ==null)
            {
                return;
            }

            audioConnected =true;

            // Update the time and seek bar

            updateSeekBar();

            // There are four cases. If the service has no playlist, ours is given to it. If it
            // holds the same playlist, its instance is adopted. If it holds a different playlist
            // that is preparing, playing or paused, that playlist is left running. If the
            // different playlist is idle, it is replaced with ours.
            if (playlist!=null)
            {
                Playlist servicePlaylist= audioService.getPlaylist();

                if ((servicePlaylist==null) || (servicePlaylist.size()==0))
                {
                    // The service has no playlist yet, provide the playlist already loaded

                    audioService.setPlaylist(playlist);
                    // Player type 2 is written together with the playlist. It is the same value
                    // AudioServiceReceiver requires before it applies a state change.
                    audioService.playerType=2;
                }

                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service already holds this playlist, use its instance

                    playlist=servicePlaylist;
                }

                else if ((servicePlaylist.playbackState== AudioService.PlaybackState.Preparing) ||
                        (servicePlaylist.playbackState== AudioService.PlaybackState.Playing) ||
                        (servicePlaylist.playbackState== AudioService.PlaybackState.Paused))
                {
                    // A different playlist is in use, leave it alone

                }

                else
                {
                    // The service's playlist is stopped, replace it with ours

                    audioService.setPlaylist(playlist);
                    audioService.playerType=2;
                }

                // The goto-track item depends on which playlist the service now holds, so the
                // options menu is prepared again.
                supportInvalidateOptionsMenu();

                // If the service is paused on the track shown here, the blinking time label is
                // stopped so the paused position stays visible.
                if ((audioService !=null) &&
                        (playlist.getCurrentIndex()==trackIndex) &&
                        (audioService.state==AudioService.PlaybackState.Paused))
                {
                    AudioItem item=playlist.getCurrentItem();

                    if (item!=null)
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
                // No playlist is loaded in this activity
                // Check if there is a current playlist in the service and if this activity can play it

                Playlist servicePlaylist= audioService.getPlaylist();

                // When this screen has no playlist yet, it adopts the service's playlist only if
                // that playlist is non-empty, was set up by player type 2, and names this class as
                // its owner.
                if ((servicePlaylist!=null) && (servicePlaylist.size()>0) &&
                        (audioService.getPlayerType()==2))
                {
                    String className=Podcast39684_Episode.this.getClass().getName();

                    // The owner name may be the full class name or any part of it. For example, an
                    // owner name of "Podcast39684_Episode" is contained in
                    // "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684_Episode" and
                    // matches.
                    if (className.equals(servicePlaylist.ownerName) || className.contains(servicePlaylist.ownerName))
                    {
                        playlist=servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Clearing the reference makes every player-dependent check treat the player as absent
            // until the next bind.
            audioConnected =false;
            audioService =null;
        }
    };

    /**
     * When the cache service connects, this loads its records and restores the shown episode's
     * status, stored position and menu items.
     */
    private ServiceConnection cacheConnection =new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            cacheService =(AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheConnected =true;

            if (cacheService !=null)
            {
                // The shared cache file is loaded first and this screen's own file is merged into
                // it. The LOADED broadcast handled above refers to these two names.
                cacheService.loadCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39684_cache.dat");

                if (playlist!=null)
                {
                    AudioItem item=playlist.getItem(trackIndex);

                    if (item!=null)
                    {
                        updateCacheStatus(item.uri);

                        // The stored position is restored only when the player is not on this
                        // track. When it is, updateSeekBar has already taken the live position
                        // from the player, and the stored value would replace it.
                        boolean playerOnTrack=false;

                        if ((audioService !=null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.trackIndex==trackIndex))
                        {
                            playerOnTrack=true;
                        }

                        if ((audioService==null) || (!playerOnTrack))
                        {
                            updateProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheConnected =false;
            cacheService =null;
        }
    };

    @Override
    protected final void applyThemeColors(final int backgroundColor, final int textColor)
    {
        // 0xFFFFFFFF is treated as "no colour given": the two header backgrounds are left
        // unchanged and backgroundColor keeps its previous value.
        if (backgroundColor!=0xFFFFFFFF)
        {
            this.backgroundColor=backgroundColor;
            LinearLayout backgroundLayout=(LinearLayout)findViewById(R.id.music_controls);

            if (backgroundLayout!=null)
            {
                backgroundLayout.setBackgroundColor(backgroundColor);
            }

            backgroundLayout=(LinearLayout)findViewById(R.id.episode_header);

            if (backgroundLayout!=null)
            {
                backgroundLayout.setBackgroundColor(backgroundColor);
            }
        }

        // The text colour is applied even when the background was skipped. applyColors resolves
        // the same sentinel to the theme's colour.
        this.applyColors(textColor);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast39684_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ask the ad gate whether the conditions for showing the ad are satisfied

        return adGate.isAllowed(this,"none");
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
        AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Prefers the cache service's status and uses the fallback when that status is NONE or the
     * cache service is unbound. For example, cache NONE with fallback PLAYING gives PLAYING, while
     * cache DOWNLOADED gives DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(final String pFile, final CacheItem.CacheStatus pFallback)
    {
        CacheItem.CacheStatus status=(this.cacheService!=null) ? this.cacheService.getStatus(pFile)
                : CacheItem.CacheStatus.NONE;

        if (status==CacheItem.CacheStatus.NONE) {
            status = pFallback;
        }

        return status;
    }

    @Override
    public final String[] getActivityClasses(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        // finish() is called before the default back handling, so the activity ends even if the
        // superclass would otherwise navigate elsewhere.
        finish();
        super.onBackPressed();
    }

    private void applyColors(final int pTextColor)
    {
        // For the sentinel colour, the text colour comes from the toolbar theme. If that attribute
        // does not resolve (0), textColor keeps its previous value.
        if (pTextColor==0xFFFFFFFF)
        {
            int attr=ThemeUtils.resolveAttribute(this,R.attr.toolbar_theme);

            if (attr!=0)
            {
                int color=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,attr));
                textColor=color;
            }
        }

        else
        {
            textColor=pTextColor;
        }

        ImageView imageView=(ImageView)findViewById(R.id.play);

        if (imageView!=null)
        {
            // SRC_IN tints only the icon's opaque pixels, so the play and pause glyphs take the
            // text colour and keep their shape.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView=(ImageView)findViewById(R.id.pause);

        if (imageView!=null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView=(TextView)findViewById(R.id.time_current);

        if (textView!=null)
        {
            textView.setTextColor(textColor);
        }

        textView=(TextView)findViewById(R.id.status_text);

        if (textView!=null)
        {
            textView.setTextColor(textColor);
        }

        textView=(TextView)findViewById(R.id.time_total);

        if (textView!=null)
        {
            textView.setTextColor(textColor);
        }

        textView=(TextView)findViewById(R.id.track_text);

        if (textView!=null)
        {
            textView.setTextColor(textColor);
        }

        textView=(TextView)findViewById(R.id.date_text);

        if (textView!=null)
        {
            textView.setTextColor(textColor);
        }
    }

    /**
     * The service is started before it is bound, so it keeps running after onStop unbinds. If it
     * is already connected, only the seek bar is refreshed, because the PLAY intent drives
     * playback.
     */
    private void startAudioService(Intent pIntent)
    {
        startService(pIntent);

        if (!audioConnected)
        {
            serviceBindRequested = true;
            bindService(pIntent, audioConnection,Context.BIND_AUTO_CREATE);
        }

        else
        {
            this.updateSeekBar();
        }
    }

    /**
     * Adds an item only if no item with that id exists, so a menu that already holds the id does
     * not get a duplicate.
     */
    private static void addMenuItem(ContextMenu pMenu, int pId, int pStringResId)
    {
        if (pMenu.findItem(pId)==null)
        {
            pMenu.add(0,pId,0,pStringResId);
        }
    }

    private void setStatusText(CacheItem.CacheStatus pStatus)
    {
        if (statusView==null)
        {
            statusView=(TextView)findViewById(R.id.status_text);
        }

        if (statusView!=null)
        {
            // STOPPED and READY show an empty status line rather than a label. Every other status
            // uses its own label.
            if ((pStatus==CacheItem.CacheStatus.STOPPED) ||
                    (pStatus==CacheItem.CacheStatus.READY))
            {
                statusView.setText("");
            }

            else
            {
                statusView.setText(pStatus.getLabel(this));
            }
        }
    }

    /**
     * Starts playback of the shown track. Local files, assets and live streams are played
     * directly. A downloadable item is played from the cache if it is cached, otherwise it is
     * streamed or downloaded depending on pMode. Without a valid index or item, nothing happens.
     */
    private void playTrack(final PlayMode pMode)
    {
        if (playlist!=null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                // Check if we can reuse the player service for this playlist

                if (audioService!=null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=2;
                    audioService.setActive(true);
                }

                AudioItem item=playlist.getItem(trackIndex);

                if (item!=null)
                {
                    if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
                    {
                        Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",2);
                        // Playback starts from where the seek bar points, including a position the
                        // user dragged to before pressing play, and that position is also stored
                        // for the URI.
                        int seekPosition=Podcast39684_Episode.this.getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",seekPosition);

                        if (cacheService != null) {
                            cacheService.setProgress(item.uri,seekPosition);
                        }

                        setStatusText(CacheItem.CacheStatus.PLAYING);

                        startAudioService(intent);
                    }

                    else if (!item.isLiveStream() && item.isDownloadable())
                    {
                        if (cacheService!=null)
                        {
                            if (cacheService.isCached(item.uri))
                            {
                                Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",2);
                                int seekPosition=Podcast39684_Episode.this.getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",seekPosition);

                                cacheService.setProgress(item.uri,seekPosition);

                                // A cached episode shows STREAMING only if the service is already
                                // streaming this same track. Otherwise it shows PLAYING, because
                                // the file plays from the cache.
                                CacheItem.CacheStatus status= (audioService!=null) &&
                                        isCurrentTrack(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                setStatusText(status);

                                startAudioService(intent);
                            }

                            else
                            {
                                // The item is not cached. STREAM mode plays it from its URI. Any
                                // other mode queues a download instead, if canDownload allows it.
                                if (pMode==PlayMode.STREAM)
                                {
                                    Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",trackIndex);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",2);
                                    int seekPosition=Podcast39684_Episode.this.getSeekPosition();
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",seekPosition);

                                    cacheService.setProgress(item.uri,seekPosition);

                                    // While streaming is requested, the status shows PLAYING only
                                    // if the service is already playing this track from a local
                                    // file. Otherwise it shows STREAMING.
                                    CacheItem.CacheStatus status= (audioService!=null) &&
                                            isCurrentTrack(audioService.getCurrentItem().uri) &&
                                            audioService.isPlayingLocalFile() ?
                                            CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                                    setStatusText(status);

                                    startAudioService(intent);
                                }

                                else
                                {
                                    // Nothing happens if a download is queued, running or
                                    // complete, or if the track is playing, so repeated presses do
                                    // not start duplicate downloads.
                                    if (canDownload(item.uri))
                                    {
                                        String filename=item.uri;

                                        if ((filename!=null) && (filename.length()>0))
                                        {
                                            boolean externalIsAvailable= StorageUtils.isExternalStorageAvailable();

                                            if (externalIsAvailable)
                                            {
                                                // The current seek position is stored before the
                                                // download starts, so playback can later resume from
                                                // it.
                                                cacheService.setProgress(item.uri,getSeekPosition());

                                                boolean success=cacheService.startDownload(filename,true);

                                                // startDownload reports failure by returning false,
                                                // and the user sees a toast.
                                                if (!success)
                                                {
                                                    Toast.makeText(this,R.string.error_unable_to_start_download,Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            else
                                            {
                                                Toast.makeText(this,R.string.error_external_storage_not_available,Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        else
                        {
                            // Downloadable items need the cache service. If it is not bound yet,
                            // the user is told instead of the request failing silently.
                            Toast.makeText(this,R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
                        }

                        return;
                    }
                }
            }
        }
    }

    /**
     * Only one of the two buttons is visible at a time, and the surrounding container's click
     * toggles to match: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton==null)
        {
            playButton=(ImageButton)findViewById(R.id.play);
        }

        if (pauseButton==null)
        {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView==null)
        {
            buttonsView=findViewById(R.id.buttons);
        }

        if (buttonsView!=null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton!=null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton!=null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A download is allowed only when the URI's status is none of QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING. For example, ERROR or CANCELLED allows a retry. Without the cache service, the
     * result is false.
     */
    private boolean canDownload(final String pFilename)
    {
        if (cacheService==null)
        {
            return false;
        }

        CacheItem.CacheStatus status=cacheService.getStatus(pFilename);

        return status!=CacheItem.CacheStatus.QUEUED &&
                status!=CacheItem.CacheStatus.DOWNLOADING &&
                status!=CacheItem.CacheStatus.DOWNLOADED &&
                status!=CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Most cases return directly. Cases 14
     * and 15, and case 11 when an item exists, break out and log a Play analytics event after the
     * switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem pItem)
    {
        int id=pItem.getItemId();
        switch (id)
        {
            case 11:
            {
                if (playlist!=null)
                {
                    AudioItem item=playlist.getItem(trackIndex);

                    if (item!=null)
                    {
                        // A new request code for each PendingIntent stops the system from merging
                        // it with an earlier autoplay intent.
                        int requestCode=RequestCodes.next();

                        PendingIntent intent=Podcast39684.buildPlayPendingIntent(this,playlist,trackIndex,item.title,requestCode);

                        // When the service is bound it is called directly. Otherwise an explicit
                        // DOWNLOAD intent carrying the same URI, autoplay flag and PendingIntent
                        // starts the service to do the same work.
                        if (cacheService!=null)
                        {
                            cacheService.startDownloadWithAutoplay(getCurrentFile(),false,true,intent);
                        }

                        else
                        {
                            Intent downloadIntent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,getApplicationContext(),AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",getCurrentFile());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",intent);

                            startService(downloadIntent);
                        }

                        break;
                    }
                }

                // Without a playlist or item the menu event is still consumed, and no analytics
                // event is logged.
                return true;
            }

            case 12:
            {
                if (cacheService!=null)
                {
                    // This is a plain download with no autoplay, unlike case 11.
                    cacheService.startDownload(getCurrentFile(),false);
                }

                else
                {
                    Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,getApplicationContext(),AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",false);

                    startService(intent);
                }

                return true;
            }

            case 13:
            {
                if (cacheService!=null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            }

            case 14:
            {
                // Stream is forced here regardless of the preference, so "stream" from the context
                // menu never starts a download.
                playTrack(PlayMode.STREAM);

                break;
            }

            case 15:
            {
                playTrack(this.playMode);
                break;
            }

            case 16:
            {
                // Pauses only when the service is on this track, so a long press here cannot pause
                // another episode.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            }

            case 17:
            {
                // STOP is sent only when the service holds this screen's playlist.
                if (isPlaylistLoaded())
                {
                    Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",null,getApplicationContext(),AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case 18:
            {
                if (isPlaylistLoaded())
                {
                    // isPlaylistLoaded() has already confirmed that audioService is non-null.
                    audioService.seekTo(0);

                    if ((cacheService!=null) && (playlist!=null))
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            // The stored position is reset for the playlist's current item, which
                            // is the track the player is on.
                            cacheService.setProgress(item.uri, 0);
                        }
                    }

                    // The visible bar is reset only if the shown track is the one the service is
                    // on. Otherwise it keeps showing this episode's own stored position.
                    if ((this.getSeekBar()!=null) && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case 19:
            {
                if (cacheService!=null)
                {
                    cacheService.deleteItem(getCurrentFile());
                }

                else
                {
                    Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,getApplicationContext(),AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected(pItem);
            }
        }

        Analytics.logEvent("Podcast Episode","Play","Podcast39684");
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and context menus, restores the saved track index
     * and applies the theme text colour. Binding the services and loading the playlist happen in
     * onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager=LocalBroadcastManager.getInstance(Podcast39684_Episode.this);
        setActivityTitle(R.string.Podcast39684_activity_title);

        // Inflate the controls layout into the ViewStub

        ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
        if (stub!=null)
        {
            // The stub is replaced by the episode controls layout. With NO_ID as the inflated id,
            // the inflated root keeps its own id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated=stub.inflate();
            if (inflated==null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton==null)
        {
            playButton=(ImageButton)findViewById(R.id.play);
        }

        if (playButton!=null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on either button or on the container opens the episode context menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton==null)
        {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton!=null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView==null)
        {
            buttonsView=findViewById(R.id.buttons);
        }

        if (buttonsView!=null)
        {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex==-1)
        {
            // Looked up once, because themeIndex starts at -1 only on a new instance.
            themeIndex=AppUtils.getActivityIndex(this,"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684");
        }

        if (savedInstanceState!=null)
        {
            // Bundle.getInt returns 0 when the key is missing. In practice onSaveInstanceState
            // always writes "Track", and -1 is written when nothing was shown.
            trackIndex = savedInstanceState.getInt("Track");
        }

        if (playlist!=null)
        {
            if (trackIndex!=-1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist!=null)
        {
            if (trackIndex==-1)
            {
                Intent intent=getIntent();

                if (intent!=null)
                {
                    int index=intent.getIntExtra("TRACK_INDEX",-1);

                    // We don't reload the playlist from the intent

                    playlist=Podcast39684_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing the sentinel makes applyColors use the toolbar theme's text colour.
        applyColors(0xFFFFFFFF);
    }

    /**
     * Builds the context menu from the current cache and player state. Nothing is added until both
     * the cache service and a playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pView, ContextMenu.ContextMenuInfo pMenuInfo)
    {
        super.onCreateContextMenu(pMenu,pView,pMenuInfo);

        if (pMenu==null)
        {
            return;
        }

        pMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item=playlist.getItem(trackIndex);

            // For a downloadable episode that is not cached yet, the menu offers download actions,
            // cancel, stream, pause and stop as the status allows.
            if ((item!=null) && item.isDownloadable() && !cacheService.isCached(getCurrentFile()))
            {
                if (downloadEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(pMenu,11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(pMenu,12,R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(pMenu,13,R.string.audio_context_menu_cancel_download);
                }

                boolean ready=false;

                if (cacheService!=null)
                {
                    CacheItem.CacheStatus status=this.cacheService.getStatus(getCurrentFile());

                    // Stream is offered only when the episode is not already streaming,
                    // downloading, downloaded, playing or paused.
                    ready=(status!=CacheItem.CacheStatus.STREAMING) && (status!=CacheItem.CacheStatus.DOWNLOADING) &&
                            (status!=CacheItem.CacheStatus.DOWNLOADED) && (status!=CacheItem.CacheStatus.PLAYING) &&
                            (status!=CacheItem.CacheStatus.PAUSED);
                }

                if (ready)
                {
                    addMenuItem(pMenu,14,R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying() is true only with a bound service, so audioService is
                // non-null when isPlaying() is reached.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(pMenu,16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(pMenu,17, R.string.audio_context_menu_stop);
                }
            }

            else if (audioService==null)
            {
                // With audioService null, isCurrentTrackPlaying() is false, so the condition
                // short-circuits without calling isPlaying() and Play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(pMenu,15, R.string.audio_context_menu_play);
                }
            }

            else
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(pMenu,15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(pMenu,16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(pMenu,17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar is past the start, whether that position is live or
            // stored.
            if (seekBar!=null)
            {
                if (seekBar.getProgress()>0)
                {
                    addMenuItem(pMenu,18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered whenever a cached copy exists, whichever branch above ran.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(pMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to four menu items, so that updateMenuItems can later toggle them without
     * inflating again. Share is shown as an action with its icon, or removed when sharing is
     * disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,menu);

        this.gotoTrackItem =menu.findItem(R.id.goto_current_track);
        this.downloadItem =menu.findItem(R.id.download);
        this.cancelDownloadItem =menu.findItem(R.id.cancel_download);
        this.deleteItem =menu.findItem(R.id.delete);

        {
            if (shareEnabled)
            {
                MenuItem item = menu.findItem(R.id.share);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if (item != null)
                    {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        {
                            item.setIcon(R.drawable.ic_share_black_24dp);
                        }
                    }
                }
            }

            else
            {
                menu.removeItem(R.id.share);
            }
        }

        // The actual inflation and final setup are delegated to the superclass helper with the
        // same inflater and menu.
        return super.createOptionsMenu(inflater,menu);
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer so its runnable does not keep toggling a view of a destroyed
        // activity.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Used when the activity is brought back with a new intent. The stored intent is replaced so a
     * later getIntent() in onStart sees the new TRACK_INDEX. The manager's current playlist is
     * adopted, and the given track is shown if the intent names one.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent!=null)
        {
            setIntent(intent);

            Playlist owner= Podcast39684_PlaylistManager.getCurrentPlaylist();

            if (owner!=null)
            {
                playlist=owner;
            }

            int index=intent.getIntExtra("TRACK_INDEX",-1);

            if (index!=-1)
            {
                showTrack(index);
            }
        }
    }

    /**
     * Cases that act at once return true. Preferences and share build an intent and break to the
     * single startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // If the playlist's current index is 3, track 3 is shown and no toast appears. A
                // current index of -1 shows no_current_track, and a missing playlist shows
                // error_no_playlist.
                int currentTrack=-1;
                int messageResId=R.string.no_current_track;

                if (playlist!=null)
                {
                    currentTrack=playlist.getCurrentIndex();

                    if (currentTrack!=-1)
                    {
                        showTrack(currentTrack);

                        return true;
                    }
                }

                else
                {
                    messageResId=R.string.error_no_playlist;
                }

                Toast.makeText(this,messageResId,Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.download:
            {
                // This uses the same bound-or-intent pattern as the context menu's plain download.
                if (cacheService!=null)
                {
                    cacheService.startDownload(getCurrentFile(),false);
                }

                else
                {
                    Intent downloadIntent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,getApplicationContext(),AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",false);

                    startService(downloadIntent);
                }

                return true;
            }

            case R.id.cancel_download:
            {
                if (cacheService!=null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            }

            case R.id.delete:
            {
                if (cacheService!=null)
                {
                    cacheService.deleteItem(getCurrentFile());
                }

                else
                {
                    Intent deleteIntent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,getApplicationContext(),AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",getCurrentFile());

                    startService(deleteIntent);
                }

                return true;
            }

            case R.id.rewind:
            {
                if (isPlaylistLoaded())
                {
                    // isPlaylistLoaded() guarantees audioService is set. The rewind also clears
                    // the stored position of the player's current item.
                    audioService.seekTo(0);

                    if ((cacheService!=null) && (playlist!=null))
                    {
                        AudioItem playingItem=playlist.getCurrentItem();

                        if (playingItem!=null)
                        {
                            cacheService.setProgress(playingItem.uri,0);
                        }
                    }

                    if ((getSeekBar()!=null) && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case R.id.stop:
            {
                if (isPlaylistLoaded())
                {
                    Intent stopIntent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",null,getApplicationContext(),AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }

            case R.id.preferences:
            {
                intent=new Intent(this, PodcastPreferences.class);

                break;
            }

            case R.id.share:
            {
                // Builds "title (details) uri". For example, title "Grace" with artist "Speaker"
                // and album "Psalms", and no date, gives "Grace (Speaker, Psalms) " followed by
                // the URI. A date that cannot be parsed is left out.
                String shareText="";

                String message=this.getTitle().toString();

                if (playlist!=null)
                {
                    AudioItem trackItem= playlist.getItem(trackIndex);

                    if (trackItem!=null)
                    {
                        String title=trackItem.title;
                        String artist=trackItem.artist;
                        String album=trackItem.album;
                        String pubDate=trackItem.date;
                        boolean hasArtist=((artist!=null) && (artist.length()>0));
                        boolean hasAlbum=((album!=null) && (album.length()>0));
                        boolean hasPubDate=((pubDate!=null) && (pubDate.length()>0));

                        if (hasArtist || hasAlbum || hasPubDate)
                        {
                            title=title+" (";

                            if (hasArtist)
                            {
                                title=title+artist;

                                if (hasAlbum)
                                {
                                    title=title+", "+album;
                                }

                                if (hasPubDate)
                                {
                                    // Dates are re-formatted with DateUtils as a short date for
                                    // the device locale rather than shared as the raw feed text.
                                    Date d= DateParser.parse(pubDate);
                                    if (d!=null)
                                    {
                                        title=title+", "+ DateUtils.formatDateTime(this,d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            else if (hasAlbum)
                            {
                                title=title+album;

                                if (hasPubDate)
                                {
                                    Date d= DateParser.parse(pubDate);
                                    if (d!=null)
                                    {
                                        title=title+", "+ DateUtils.formatDateTime(this,d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            else if (hasPubDate)
                            {
                                Date d=DateParser.parse(pubDate);

                                if (d!=null)
                                {
                                    title=title+ DateUtils.formatDateTime(this,d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title=title+")";
                        }

                        shareText=title+" ";
                        shareText=shareText+trackItem.uri;
                    }

                    message=shareText;
                }

                intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The message is inserted into the listening_to string, and any app that accepts
                // plain text can receive it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,message));

                break;
            }

            default:
                return super.onOptionsItemSelected(item);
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
     * Recomputes the menu each time it is prepared. Go-to-track is shown when the service holds
     * this playlist and its current index is known and differs from the shown track. The download,
     * cancel and delete items follow the episode's cache status.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        if (gotoTrackItem!=null)
        {
            if ((playlist!=null) && (audioService!=null))
            {
                boolean owner=playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex=playlist.getCurrentIndex();

                boolean visible=(owner) && (currentTrackIndex!=-1) && (currentTrackIndex!=trackIndex);
                gotoTrackItem.setVisible(visible);
            }

            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (cacheService!=null) && (playlist!=null))
        {
            String file=getCurrentFile();

            int trackIndex=this.trackIndex;
            AudioItem item= playlist.getItem(trackIndex);

            // A remote episode is downloadable and not cached yet. Download and cancel are shown
            // only for such episodes, while delete requires a cached copy.
            boolean isRemote=item!=null && item.isDownloadable() && !this.cacheService.isCached(file);

            if (downloadItem!=null)
            {
                downloadItem.setVisible(isRemote && canDownload(file));
            }

            if (cancelDownloadItem!=null)
            {
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(file));
            }

            if (deleteItem!=null)
            {
                deleteItem.setVisible(item!=null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
            }
        }

        else
        {
            // With downloads disabled, or without the cache service or a playlist, all three
            // download-related items are hidden.
            if (downloadItem!=null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem!=null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem!=null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Persist the current track index

        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the manager's playlist if none is held and shows the saved or requested track. It then
     * reads the play mode, binds or reloads both services, registers the three receivers and
     * refreshes the seek bar. onStop undoes the binding and the receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist==null)
        {
            playlist= Podcast39684_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist!=null)
        {
            int index=-1;

            // A known index, for example after recreation, has priority over the index in the
            // launching intent.
            if (this.trackIndex!=-1)
            {
                // Position is already set, show that track

                index=trackIndex;
                this.showTrack(index);

            }

            // Position is not currently known, check if there is a track index provided in the
            // launching intent

            else
            {
                Intent i=getIntent();

                if (i!=null)
                {
                    index=i.getIntExtra("TRACK_INDEX",-1);

                    if (index!=-1)
                    {
                        this.showTrack(index);
                    }
                }
            }
        }

        // Load user preference for playmode

        this.playMode= PodcastPreferences.getPlayMode(this);

        // Bind to the AudioService

        if ((!audioConnected) && (!serviceBindRequested))
        {
            // Binding only, without starting the service. The PLAY intents in playTrack start it
            // with startService when playback is needed.
            serviceBindRequested=true;

            Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",null,getApplicationContext(),AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",2);
            bindService(intent, audioConnection,Context.BIND_AUTO_CREATE);
        }

        if ((!cacheConnected) && (!cacheBindRequested)){
            cacheBindRequested=true;

            Intent intent=new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,getApplicationContext(),AudioCacheService.class);
            // The cache service is started before it is bound, so downloads can continue after
            // this screen unbinds. BIND_IMPORTANT raises the service's priority while the screen
            // is bound.
            startService(intent);
            bindService(intent,cacheConnection,Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        else if (cacheConnected) {
            if (cacheService != null) {
                cacheService.loadCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39684_cache.dat");
            }
        }

        if (audioReceiver==null)
        {
            IntentFilter audioFilter=new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver=new AudioServiceReceiver();
            // The receivers are created only when the field is null, and onStop sets it back to
            // null, so each start registers exactly one instance.
            if (audioReceiver!=null)
            {
                broadcastManager.registerReceiver(audioReceiver,audioFilter);
            }
        }

        if (downloadReceiver==null){

            IntentFilter downloadFilter=new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver=new FileDownloaderReceiver();
            if (downloadReceiver!=null){
                broadcastManager.registerReceiver(downloadReceiver,downloadFilter);
            }
        }

        if (cacheReceiver==null){
            IntentFilter downloadFilter=new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver=new AudioCacheServiceReceiver();
            if (cacheReceiver!=null)
            {
                broadcastManager.registerReceiver(cacheReceiver,downloadFilter);
            }
        }

        // The seek bar is refreshed after the receivers are registered, so later position
        // broadcasts continue from the state shown here.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save request is made before unbinding, while cacheService can still be non-null.
        AudioCacheService.requestSaveCache(this,cacheService);

        if (audioConnected)
        {
            unbindService(audioConnection);
            audioConnected =false;
            // The bind-requested flags are cleared together with the connected flags, so the next
            // onStart binds again.
            serviceBindRequested=false;
            audioService=null;
        }

        if (cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected=false;
            cacheBindRequested=false;
            cacheService=null;
        }

        if (audioReceiver!=null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }

        if (downloadReceiver!=null){
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver=null;
        }

        if (cacheReceiver!=null){
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver=null;
        }

        // These two references are dropped and looked up again on the next use by setStatusText,
        // getSeekBar or updateSeekBar.
        statusView=null;
        seekBar=null;
    }

    /**
     * Only the running state counts here. updateMenuItems uses this for the cancel item, whereas
     * the context menu also counts QUEUED.
     */
    private boolean isDownloading(final String pFilePath)
    {
        if (cacheService==null){
            return false;
        }

        CacheItem.CacheStatus status=this.cacheService.getStatus(pFilePath);

        return status==CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String pFilePath)
    {
        if (cacheService==null){
            return false;
        }

        CacheItem.CacheStatus status=this.cacheService.getStatus(pFilePath);

        return status==CacheItem.CacheStatus.QUEUED ||
                status==CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * An empty or null name never matches, even when no track is shown and getCurrentFile() also
     * returns "".
     */
    private boolean isCurrentTrack(final String pFileName)
    {
        return ((pFileName!=null) && (pFileName.length()>0) && pFileName.equals(getCurrentFile()));
    }

    /**
     * Gives NONE when the cache service is unbound, so callers can compare the result without a
     * null check.
     */
    private CacheItem.CacheStatus getCacheStatus(final String pFilename)
    {
        if (cacheService!=null){
            return cacheService.getStatus(pFilename);
        }

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Writes free text into the status line, unlike setStatusText, which writes a status label.
     */
    private void setStatusMessage(String message)
    {
        if (statusView==null)
        {
            statusView=(TextView)findViewById(R.id.status_text);
        }

        if (statusView!=null){
            statusView.setText(message);
        }
    }

    private void updateCacheStatus(final String pFilename)
    {
        if (this.cacheService!=null)
        {
            setStatusText(this.cacheService.getStatus(pFilename));
        }
    }

    /**
     * Restores the bar from the stored per-URI position, or resets it to 0:00 when there is no
     * cache service or the position is zero.
     */
    private void updateProgress(final String pFilename)
    {
        if (this.cacheService!=null)
        {
            int progress=cacheService.getProgress(pFilename);

            // Only a positive stored position moves the bar. Zero or a missing position resets it
            // to the start.
            if ((progress>0) && (this.getSeekBar()!=null))
            {
                seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.format(progress));
            }
            else
            {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String timeString){
        if (timeTotalView==null){
            timeTotalView=(TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView!=null){
            timeTotalView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (timeCurrentView==null)
        {
            timeCurrentView=(TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView!=null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Re-fetches the bar after onStop has cleared it. The result can still be null if the layout
     * has no seek bar.
     */
    private SeekBar getSeekBar()
    {
        if (this.seekBar==null)
        {
            this.seekBar=(SeekBar)findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * True when the bound service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistLoaded()
    {
        return ((audioService!=null) && (playlist!=null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Compares with the playlist's own current index, not the service's, so it works without a
     * bound service.
     */
    private boolean isOnCurrentTrack()
    {
        return ((playlist!=null) && (this.trackIndex==playlist.getCurrentIndex()));
    }

    /**
     * True whenever the service holds this playlist and is on this track, whether it is playing,
     * paused or stopped. Callers that need actual playback also check isPlaying().
     */
    private boolean isCurrentTrackPlaying()
    {
        return ((audioService!=null) && (playlist!=null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.trackIndex==this.trackIndex));
    }

    private void pausePlayback()
    {
        if ((audioService!=null) && (playlist!=null))
        {
            // The same check as isCurrentTrackPlaying(). It stops this screen from pausing another
            // episode or another playlist.
            boolean isCurrentTrack=(playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex==this.trackIndex);

            if (isCurrentTrack)
            {
                if (this.cacheService!=null)
                {
                    // The cache record is marked PAUSED before the PAUSE intent is sent, so the
                    // status is already stored when the state broadcast arrives.
                    this.cacheService.setStatus(getCurrentFile(),CacheItem.CacheStatus.PAUSED);
                }

                startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",null,getApplicationContext(),AudioService.class));
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        int seekPos=0;
        if (getSeekBar()!=null)
        {
            seekPos=seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     * Every broadcast filter in this class compares against this value.
     */
    private String getCurrentFile()
    {
        String file="";

        if (playlist!=null)
        {
            AudioItem item=playlist.getItem(trackIndex);

            if (item!=null)
            {
                file=item.uri;
            }
        }

        return file;
    }

    private void hideDownloadProgress()
    {
        if (this.downloadProgress==null)
        {
            this.downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
        }

        if (this.downloadProgress!=null)
        {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The item is changed and the menu invalidated only when the visibility actually differs,
     * which avoids rebuilding the menu on every Playing broadcast.
     */
    private void updateGotoTrackItem()
    {
        if (this.gotoTrackItem!=null)
        {
            boolean currentVisibility=gotoTrackItem.isVisible();
            boolean newVisibility=(this.audioService!=null) &&
                    ((this.trackIndex!=-1) && (isPlaylistLoaded()) && !isOnCurrentTrack());

            if (currentVisibility!=newVisibility)
            {
                gotoTrackItem.setVisible(newVisibility);

                // Requests that onPrepareOptionsMenu be invoked later

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Uses the same visibility rules as onPrepareOptionsMenu, except that cancel requires an
     * active download, not a queued one. supportInvalidateOptionsMenu is called once, and only if
     * some item changed, because progress broadcasts call this often.
     */
    private void updateMenuItems()
    {
        boolean invalidate=false;

        if ((cacheService!=null) && (playlist!=null))
        {
            String file=getCurrentFile();
            AudioItem item=playlist.getItem(trackIndex);

            boolean isRemote=item!=null && item.isDownloadable() && !cacheService.isCached(file);

            if (downloadItem!=null)
            {
                boolean currentVisibility=downloadItem.isVisible();
                boolean newVisibility=isRemote && canDownload(file);

                if (currentVisibility!=newVisibility)
                {
                    downloadItem.setVisible(newVisibility);
                    invalidate=true;
                }
            }

            if (cancelDownloadItem!=null)
            {
                boolean currentVisibility=cancelDownloadItem.isVisible();
                boolean newVisibility=isRemote && isDownloading(file);

                if (currentVisibility!=newVisibility)
                {
                    cancelDownloadItem.setVisible(newVisibility);
                    invalidate=true;
                }
            }

            if (deleteItem!=null)
            {
                boolean currentVisibility=deleteItem.isVisible();
                boolean newVisibility=item!=null && item.isDownloadable() && cacheService.isCached(getCurrentFile());

                if (currentVisibility!=newVisibility)
                {
                    deleteItem.setVisible(newVisibility);
                    invalidate=true;
                }
            }
        }

        else
        {
            if (downloadItem!=null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate=true;
            }

            if (cancelDownloadItem!=null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate=true;
            }

            if (deleteItem!=null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate=true;
            }
        }

        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to the UI when showing a track. updatePlaybackState does
     * the same for a state that arrives in a broadcast.
     */
    private void syncPlaybackState()
    {
        if (audioService!=null)
        {
            // The buttons follow isPlaying() rather than the state switch below, so any state
            // other than playing shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState status=audioService.getState();
            String playingFile=getCurrentFile();

            if (status== AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlinking();
                // The cache status is preferred, so a downloaded episode keeps showing DOWNLOADED
                // while it plays. PLAYING is shown only when the cache has no record.
                setStatusText(resolveCacheStatus(playingFile, CacheItem.CacheStatus.PLAYING));
            }

            else if (status==AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            }

            else if (status==AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlinking();
                // On stop the bar goes back to 0:00 and the time blinks. STOPPED shows an empty
                // status line unless the cache has a status for the file.
                setStatusText(resolveCacheStatus(playingFile, CacheItem.CacheStatus.STOPPED));
            }

            else if (status==AudioService.PlaybackState.Preparing)
            {
                startBlinking();

                if (playlist!=null)
                {
                    AudioItem item=playlist.getItem(trackIndex);

                    if (item!=null)
                    {
                        if (item.isDownloadable())
                        {
                            boolean downloadedToCache=false;

                            if (this.cacheService!=null)
                            {
                                downloadedToCache=cacheService.isCached(item.uri);
                            }

                            // "Buffering" is shown only for remote episodes with no cached copy. A
                            // cached file is prepared from storage, so it keeps its previous
                            // status text.
                            if (!downloadedToCache)
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This has the same effects as syncPlaybackState, but for a state delivered by broadcast. It
     * uses a missing cache service, instead of a false cache lookup, as the signal that the
     * episode is uncached.
     */
    private void updatePlaybackState(final AudioService.PlaybackState pState)
    {
        updatePlayPauseButtons(pState==AudioService.PlaybackState.Playing);

        if (pState==AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        }

        else if (pState==AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }

        else if (pState==AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        }

        else if (pState==AudioService.PlaybackState.Preparing)
        {
            startBlinking();

            if (playlist!=null)
            {
                AudioItem item=playlist.getItem(trackIndex);

                if ((item!=null) && item.isDownloadable() &&
                        ((cacheService==null) || !cacheService.isCached(item.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Puts the bar at the start and the time label at "0:00". The bar is looked up if onStop
     * cleared it.
     */
    private void resetProgress()
    {
        if (seekBar==null)
        {
            seekBar=(SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar!=null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks up the bar again. If the player is prepared on this track, the bar shows the
     * live duration and position and 1-second polling starts. Otherwise it shows the stored
     * position. It also installs the drag listener and sets the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar=(SeekBar)findViewById(R.id.seekbar);

        if ((seekBar!=null) && (audioService!=null))
        {
            boolean scanPosition=false;

            // Initialise the seek controls to cover our current play time and track

            boolean hasPlaylistLoaded=(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean onCurrentTrack=audioService.trackIndex==this.trackIndex;

            if (hasPlaylistLoaded && onCurrentTrack)
            {
                scanPosition=true;
            }

            // The duration and position are taken from the player only when it is prepared and on
            // this track. Reading them from a player on another track would show the wrong
            // episode's timing.
            if (audioService.isPrepared() && scanPosition)
            {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();

                String currentTime = "0:00";

                if (currentPosition>0)
                {
                    seekBar.setProgress(currentPosition);
                    currentTime=TimeFormatter.format(currentPosition);
                }

                else
                {
                    seekBar.setProgress(0);
                }

                setCurrentTime(currentTime);

                int totalTimeDuration = audioService.getDuration();

                // A duration of 0 or less shows "0:00" rather than a formatted negative or empty
                // value.
                String totalTime = "0:00";

                if (totalTimeDuration>0)
                {
                    totalTime=TimeFormatter.format(totalTimeDuration);
                }

                setTotalTime(totalTime);

                if (audioService.isPlaying())
                {
                    // progressUpdater reposts itself each second while the player is playing, so
                    // this starts the polling chain.
                    seekBar.postDelayed(progressUpdater,1000);
                }
            }

            else
            {
                AudioItem item=null;

                if (playlist!=null)
                {
                    item=playlist.getItem(trackIndex);
                }

                // The player is not on this track, so the bar shows the episode's stored position.
                // Without a cache service or item, it shows 0.
                if ((cacheService!=null) && (item!=null))
                {
                    int position=cacheService.getProgress(item.uri);
                    String currentTime = "0:00";

                    if (position>0)
                    {
                        seekBar.setProgress(position);
                        currentTime=TimeFormatter.format(position);
                    }

                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);
                }

                else
                {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call, so it always refers to the current service
            // and playlist fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are handled. The setProgress calls made by polling and
                    // broadcasts arrive with fromUser false, so they never seek the player or
                    // write the stored position back.
                    if (fromUser && (audioService!=null))
                    {
                        // Only seek the player if the playlist is loaded in it and this is the current track

                        boolean seekPlayer=false;

                        if ((playlist!=null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.trackIndex==trackIndex))
                        {
                            seekPlayer=true;
                        }

                        if (seekPlayer)
                        {
                            audioService.seekTo(progress);
                        }

                        // Always update the text time indicators

                        setCurrentTime(TimeFormatter.format(progress));

                        // The dragged position is stored even when the player is elsewhere, so a
                        // later play on this episode starts from it through getSeekPosition.
                        if (cacheService!=null)
                        {
                            cacheService.setProgress(getCurrentFile(),progress);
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

            boolean playing=false;

            // The pause button is shown only when the player is actually playing this track.
            // Paused, or playing another track, both show play.
            if (audioService.isPlaying() && scanPosition)
            {
                playing=true;
            }

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Polls the player each second while it plays this screen's track. When the player is paused
     * it updates once and stops reposting. It never writes positions to the cache, because
     * POSITION_CHANGED broadcasts do that.
     */
    private Runnable progressUpdater=new Runnable()
    {
        @Override
        public void run()
        {
            if ((seekBar !=null) && (audioService !=null))
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean scanPosition=false;

                    // Only follow the player if it is on this playlist and track

                    boolean hasPlaylistLoaded=(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean onCurrentTrack=audioService.trackIndex==Podcast39684_Episode.this.trackIndex;

                    if (hasPlaylistLoaded && onCurrentTrack)
                    {
                        scanPosition=true;
                    }

                    if (scanPosition)
                    {
                        int position= audioService.getPosition();

                        // A position of 0 or less puts the bar and the label at the start instead
                        // of formatting the value.
                        if (position>0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }

                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // Only a playing player keeps the chain going, so pausing or stopping ends
                        // the polling until updateSeekBar starts it again.
                        seekBar.postDelayed(this,1000);
                    }
                }
            }
        }
    };

    private void stopBlinking()
    {
        if (blinkTimer!=null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only after the time label has been looked up, which setCurrentTime does. The
     * label is made visible at once so the first toggle hides it.
     */
    private void startBlinking()
    {
        if (blinkTimer!=null && this.timeCurrentView!=null)
        {
            blinkTimer.start();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the episode at index and sets trackIndex. An index with no item leaves everything
     * unchanged. The fields are filled first, then the cache status, the progress bar, the
     * duration and stored position, the menus and the player state, in that order.
     */
    private void showTrack(int index)
    {
        if (playlist!=null)
        {
            AudioItem item= playlist.getItem(index);

            if (item!=null)
            {
                trackIndex=index;

                String trackTitle=item.title;
                String trackDescription=item.description;

                // Generate relative date text

                String claimedPostDate="";

                if ((item.date!=null) && (item.date.length()>0))
                {
                    Date postDate=DateParser.parse(item.date);
                    Date now=new Date();

                    if (postDate!=null)
                    {
                        long when=postDate.getTime();
                        long nowMillis=now.getTime();
                        // A minimum resolution of one minute with abbreviated flags gives relative
                        // text such as "3 hours ago" in abbreviated form, rather than a timestamp.
                        long duration=60*1000;
                        int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;

                        claimedPostDate= DateUtils.getRelativeTimeSpanString(when,nowMillis,duration,flags).toString();
                    }

                    else
                    {
                        // A date that the parser rejects is shown exactly as it appears in the
                        // feed.
                        claimedPostDate=item.date;
                    }
                }

                TextView titleView=(TextView)findViewById(R.id.title_text);

                if (titleView!=null)
                {
                    titleView.setText(trackTitle);
                }

                TextView trackView=(TextView)findViewById(R.id.track_text);

                if ((trackIndex!=-1) && (playlist!=null))
                {
                    // The index is shown 1-based. For example, index 0 in a playlist of 12 items
                    // fills x_of_y with 1 and 12.
                    String value=getString(R.string.x_of_y,trackIndex+1,playlist.size());

                    if (trackView!=null)
                    {
                        trackView.setText(value);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (trackView!=null)
                    {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView=(TextView)findViewById(R.id.date_text);

                if (claimedPostDate!=null && claimedPostDate.length()>0)
                {
                    if (dateView!=null)
                    {
                        dateView.setText(claimedPostDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (dateView!=null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView=(TextView)findViewById(R.id.description_text);

                if (descriptionView!=null)
                {
                    if (trackDescription==null)
                    {
                        // Only a null description is replaced by the placeholder text. An empty
                        // description is shown as empty.
                        trackDescription=getString(R.string.no_description);
                    }

                    descriptionView.setText(trackDescription);
                }

                TextView artistHeading=(TextView)findViewById(R.id.artist_heading);
                View artistDivider=findViewById(R.id.artist_line);
                TextView artistView=(TextView)findViewById(R.id.artist_text);

                String artistName="";

                if (artistName.length()>0)
                {
                    if (artistHeading!=null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider!=null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistView!=null)
                    {
                        artistView.setText(artistName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading!=null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider!=null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistView!=null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                CacheItem.CacheStatus status=this.getCacheStatus(item.uri);

                // Any status other than DOWNLOADING hides a progress bar left over from a
                // previously shown episode.
                if (status!=CacheItem.CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                if (item.duration>0)
                {
                    // The item's duration is in seconds and the bar works in milliseconds. For
                    // example, a 90-second episode shows its total time and sets the bar's max to
                    // 90000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (this.getSeekBar()!=null)
                    {
                        seekBar.setMax(item.duration*1000);
                    }
                }

                // The stored position is applied after the new max is set. SeekBar clamps its
                // progress to max, so a max left from a shorter episode would cut the position.
                this.updateProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // The player state is applied last, so a playing or paused player overrides the
                // cache status text set earlier in this method.
                syncPlaybackState();

                // The event is tagged with the activity name found through themeIndex, and it
                // records the title of the episode shown.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this,themeIndex) + ")","Show Track",trackTitle);
            }
        }
    }
}
