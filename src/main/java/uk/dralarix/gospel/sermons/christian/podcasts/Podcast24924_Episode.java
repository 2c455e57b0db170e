/*
 * Shows one episode of a podcast playlist and drives its playback, download and cache state
 * through two bound services. onStart takes the playlist from Podcast24924_PlaylistManager and
 * picks the track from the saved index or the launching intent. It then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop reverses each of these
 * steps. Commands go out as service intents or as direct calls on the bound services. State comes
 * back through the connection callbacks and broadcasts, which update the seek bar, time labels,
 * status line, play/pause buttons and menu items. trackIndex, playlist, audioService and
 * cacheService are shared by all these paths, and most methods null-check the services because
 * bindings arrive asynchronously and are dropped in onStop.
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

public class Podcast24924_Episode extends AndromoActivity
{
    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu leaves out the
     * download entries and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays -1 until onCreate looks up the activity index. showTrack uses it to build the
     * analytics category name.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown. Only showTrack assigns a real index, and only after the playlist
     * returns an item for it. The value is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;
    private int backgroundColor;
    /**
     * Can be swapped for the service's own Playlist instance in audioConnection, so both sides
     * then read the same current index and playback state.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * audioBound and cacheBound become true only inside the connection callbacks. The two
     * *BindRequested flags are set just before bindService, so a second onStart does not bind
     * again while a connection is still pending. onStop clears all four.
     */
    private boolean audioBound;
    private boolean playerBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Toggled by the blinkTimer runnable on each tick to alternate the visibility of the
     * current-time label.
     */
    private boolean blinkState;

    /**
     * These labels are found lazily by setStatusMessage, setTotalTime and setCurrentTime. onStop
     * nulls statusText so the next call looks it up again.
     */
    private TextView timeTotal;
    private TextView timeCurrent;
    private TextView statusText;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists. Every method that changes
     * their visibility checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private View buttonsView;

    /**
     * Default STREAM. It is re-read from PodcastPreferences on every onStart and decides what the
     * Play button and context item 15 do in playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private boolean shareEnabled = true;

    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Text and icon tint colour. applyAccentColor replaces it with the theme's toolbar text colour
     * or an explicit accent.
     */
    private int textColor = 0xdfffffff;
    /**
     * One shared instance of each listener, so updatePlayerControls can swap the buttonsView click
     * handler between them without allocating.
     */
    private Podcast24924_Episode.PlayClickListener playClickListener = new Podcast24924_Episode.PlayClickListener();
    private Podcast24924_Episode.PauseClickListener pauseClickListener = new Podcast24924_Episode.PauseClickListener();


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service. If the reference is empty, the method
            // returns before audioBound is set, and nothing below runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Needs audioService to be assigned, because it reads the service's prepared state,
            // duration and position.
            setupSeekBar();

            // Reconciles this screen's playlist with the service's. An empty service is given
            // ours. A matching playlist is replaced by the service's instance. A different
            // playlist is replaced only when it is not active, which the existing comment below
            // notes.
            if (playlist != null)
            {
                Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this activity puts in every PLAY and START
                    // intent and checks in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(playing))
                    // This is the playlist currently playing in the service
                    playlist = playing;
                else
                {
                    // The service holds a different playlist; only replace it when it isn't active
                    if (playing.playbackState != AudioService.PlaybackState.Preparing && playing.playbackState != AudioService.PlaybackState.Playing && playing.playbackState != AudioService.PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Forces onPrepareOptionsMenu to run again now that the service and playlist are
                // known, so the goto-track and download items are recomputed.
                supportInvalidateOptionsMenu();
                // When the service is paused on the track this screen shows, the time label stops
                // blinking at once instead of waiting for a state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            }
            else
            {
                // No playlist was chosen yet, so the screen adopts whatever the service is
                // playing, but only for player type 2 and a matching owner. An owner name that is
                // a substring of this class name also matches, since contains is tested after
                // equals.
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String thisClassName = getClass().getName();
                    if (thisClassName.equals(playing.ownerName) || thisClassName.contains(playing.ownerName))
                    {
                        playlist = playing;
                        // Shows the service's current track, which sets trackIndex and refreshes
                        // every label and menu item.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clears the service so later code treats playback as unknown. playerBindRequested is
            // left as is, so no new bind is attempted until onStop resets it.
            audioBound = false;
            audioService = null;
        }
    };


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // cacheBound is set even when the reference is empty. Every use below and elsewhere
            // still checks cacheService for null.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null)
            {
                // Selects the shared cache and loads this podcast's cache file. onStart repeats
                // the same two calls when the service is already bound.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadCache("Podcast24924_cache.dat");

                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null)
                    {
                        // Shows the cached status of the displayed episode, such as downloaded or
                        // downloading, as soon as the cache is available.
                        refreshCacheStatus(current.uri);

                        // The stored position is loaded only when the service is not on this
                        // track. Otherwise the live position shown by setupSeekBar and
                        // POSITION_CHANGED broadcasts is newer and would be overwritten.
                        boolean trackPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (!trackPlaying)
                            updateProgressFromCache(current.uri);
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheService = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process. The same manager registers and
        // unregisters the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24924_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null)
        {
            // Replaces the stub with the episode controls layout. NO_ID keeps the id declared in
            // the inflated layout instead of overwriting it. If inflation yields nothing, the stub
            // is hidden.
            audioControls.setLayoutResource(R.layout.episode_controls);
            audioControls.setInflatedId(ViewStub.NO_ID);
            if (audioControls.inflate() == null)
                audioControls.setVisibility(View.GONE);
        }

        // These lookups run after the stub is inflated, so any view supplied by the inflated
        // layout can be found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play, pause or buttons view opens the menu built in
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

        // The index is found by the fully qualified activity name. It is used only for the
        // analytics event name in showTrack.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924");

        if (savedInstanceState != null)
        {
            // Restores the track index saved in onSaveInstanceState. If no playlist is set yet,
            // showTrack is deferred to onStart, which sees the restored index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // The local trackIndex shadows the field. showTrack writes the field itself once the item
        // is found.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24924_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Set up ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the theme's toolbar text colour rather than an explicit accent.
        applyAccentColor(-1);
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
    public void onDestroy()
    {
        // Stops the blink timer before teardown so it no longer toggles the label of a finished
        // activity.
        stopBlink();
        super.onDestroy();
    }


    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Change the result of getIntent() to the Intent we have just received
            setIntent(intent);

            // Prefers the manager's current playlist. When the manager has none, the previously
            // shown playlist is kept.
            Playlist playing = Podcast24924_PlaylistManager.getCurrentPlaylist();
            if (playing != null)
                playlist = playing;

            // -1 means the intent names no track, so the screen keeps what it shows.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }


    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor)
    {
        // -1 means no background colour is given. The existing background is then left as it is,
        // and only the accent is applied.
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
        }

        applyAccentColor(accentColor);
    }


    private void applyAccentColor(int accentColor)
    {
        // With -1 the text colour comes from the theme's toolbar_theme attribute. If that
        // attribute resolves to 0, the previous textColor is kept.
        if (accentColor == -1)
        {
            int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
        }
        else
            textColor = accentColor;

        // SRC_IN tints the play and pause icons with textColor while keeping their shapes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(textColor);
    }


    @Override
    public final void loadAds()
    {
        // Reloads the content banner as well as whatever the base class loads.
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    private boolean isCurrentFile(String filename)
    {
        // A null or empty name never matches. Because getCurrentFile returns an empty string when
        // no track is shown, broadcasts are ignored in that case.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }


    private void setupSeekBar()
    {
        // Looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Two cases. If the service is prepared and on this exact track, the live duration and
            // position are shown. Otherwise the position stored in the cache for this episode is
            // shown.
            boolean playingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean trackPlaying = (playingPlaylist && audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && trackPlaying)
            {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                // Non-positive positions show as 0 and "0:00".
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                setTotalTime(total > 0 ? TimeFormatter.format(total) : "0:00");

                // Starts the once-per-second refresh only while playing. progressUpdater then
                // reschedules itself as long as the service keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // This branch leaves the seek bar maximum unchanged. showTrack sets it from the
                // item's duration.
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if (cacheService != null && audioItem != null)
                {
                    int position = cacheService.getProgress(audioItem.uri);
                    if (position > 0)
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
                else
                    seekBar.setProgress(0);
            }
            // A new listener is installed on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }


                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // fromUser filters out the setProgress calls made by the updater and
                    // broadcasts, so those do not loop back into seeks or cache writes.
                    if (fromUser && audioService != null)
                    {
                        boolean playingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean trackPlaying = (playingPlaylist && audioService.trackIndex == trackIndex);
                        // Only the track loaded in the service is seeked. For any other track,
                        // only the label and stored progress change, and playTrack later sends
                        // that progress as SEEK_TO through getSeekPosition.
                        if (trackPlaying)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));

                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // Shows the pause button only when the service is playing this very track.
            updatePlayerControls(audioService.isPlaying() && trackPlaying);
        }
    }


    /**
     * Polls the service once per second. It stops rescheduling when the seek bar is gone (after
     * onStop) or the service no longer plays. A paused service still gets one last position
     * update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean playingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean trackPlaying = (playingPlaylist && audioService.trackIndex == trackIndex);

                    // Positions are written only for this track, but the loop keeps running while
                    // the service plays any track.
                    if (trackPlaying)
                    {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0)
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The super call can run with a null menu, so nothing is added in that case.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without both a bound cache service and a playlist, the menu shows only its header.
        if (cacheService != null && playlist != null)
        {
            AudioItem current = playlist.getItem(trackIndex);
            boolean isDownloadable = (current != null && current.isDownloadable());
            // Downloadable episodes that are not yet cached get download, cancel and stream
            // choices. Local, asset or cached episodes get play, pause and stop.
            if (isDownloadable && !cacheService.isCached(getCurrentFile()))
            {
                // Download entries require both the global switch and a cache status that allows a
                // new download.
                if (downloadEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                if (canStream(getCurrentFile()))
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                // Pause needs the service playing this track. Stop also accepts a paused service.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
                // if the audio isn't playing, provide an item that will start playing it
                if (audioService == null)
                {
                    // audio service is not running
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    // Play is offered unless this exact track is already playing.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    // if the audio is playing, provide an item that will pause it
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    // if the audio is playing or paused, provide an item that will stop it
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the seek bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete appears for any cached file, in either branch above.
            if (cacheService.isCached(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }


    /**
     * Skips ids already in the menu, so an item that two branches qualify for appears once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, resourceId);
    }


    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Compares the playlist's own current index with the shown track and does not consult the
     * service.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }


    /**
     * The strictest check: the service holds this playlist and its trackIndex is the shown track.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // Cases that return true skip the analytics call. Case 11 after starting a download, and
        // cases 14 and 15, use break and fall through to the play-event log below the switch.
        switch (item.getItemId())
        {
            case 11:
                // Download & play
                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null)
                    {
                        // A fresh request code is passed to createPlayPendingIntent for each
                        // download-and-play request.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24924.createPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);
                        // Calls the bound service directly. When it is unbound, the same request
                        // goes out as a DOWNLOAD intent with autoplay and the pending intent,
                        // which starts the cache service.
                        if (cacheService != null)
                            cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item: nothing is downloaded and no play
                // event is logged.
                return true;

            case 12: // Download
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFile(), false);
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // CancelDownload
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case 14: // Stream
                // Streams regardless of the play-mode preference, while case 15 honours it.
                playTrack(PlayMode.STREAM);
                break;

            case 15: // Play
                playTrack(playMode);
                break;

            case 16: // Pause
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case 17: // Stop
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // Seeks the service's current track to zero and clears the stored progress of the
                // playlist's current item, which may differ from the shown track. The seek bar is
                // reset only when the shown track is the one playing.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                            cacheService.setProgress(current.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // Delete
                // Deletes through the bound service. When unbound, a DELETE intent with the file
                // URI starts the cache service.
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentFile());
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                // Ids not listed here go to the base class.
                return super.onContextItemSelected(item);
        }

        // Track the play event
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24924");
        return true;
    }


    private void playTrack(PlayMode playMode)
    {
        // Needs a playlist and a valid index. Otherwise the call does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // The playlist is handed to the service first, so the TRACK_INDEX in the PLAY
                // intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem current = playlist.getItem(trackIndex);
            if (current != null)
            {
                // Local files and assets are played straight away with no cache check.
                if (current.isLocalFile() || current.isAsset())
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The seek bar holds either the live or the stored position. For example, a
                    // stored 90000 is sent as SEEK_TO 90000 and written back to the cache.
                    int position = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (cacheService != null) cacheService.setProgress(current.uri, position);

                    // Local playback is always labelled PLAYING.
                    setCacheStatus(CacheItem.CacheStatus.PLAYING);

                    startAndBindService(intent);
                }
                else if (!current.isLiveStream() && current.isDownloadable())
                {
                    if (cacheService != null)
                    {
                        if (cacheService.isCached(current.uri))
                        {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            cacheService.setProgress(current.uri, position);

                            // A cached episode shows STREAMING only if the service is already
                            // streaming this same file, and PLAYING otherwise.
                            setCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            startAndBindService(intent);
                        }
                        else if (playMode == PlayMode.STREAM)
                        {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            cacheService.setProgress(current.uri, position);

                            // The inverse choice: the status is PLAYING only if the service is
                            // already playing this file locally, and STREAMING otherwise.
                            setCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                            startAndBindService(intent);
                        }
                        else if (canDownload(current.uri))
                        {
                            String fromUri = current.uri;
                            if (fromUri != null && fromUri.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    int position = getSeekPosition();
                                    cacheService.setProgress(current.uri, position);
                                    // A false return from startDownload means the download did not
                                    // start, and a long toast tells the user.
                                    if (!cacheService.startDownload(fromUri, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    private void pausePlayback()
    {
        // Acts only when the service is on this exact track. Pausing another track from this
        // screen does nothing.
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex)
            {
                // The cache status is set to PAUSED before the PAUSE intent, so the stored status
                // changes even before the service broadcasts its new state.
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }


    /**
     * Falls back to 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }


    /**
     * Streaming is allowed unless the file is already streaming, downloading, downloaded, playing
     * or paused. For example, QUEUED or NONE return true, and an unbound cache returns false.
     */
    private boolean canStream(String fromUri)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
        return (state != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING && state != CacheItem.CacheStatus.PAUSED);
    }


    /**
     * A download is allowed unless the file is queued, downloading, downloaded or playing. PAUSED
     * or CANCELLED return true, and an unbound cache returns false.
     */
    private boolean canDownload(String fromUri)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
        return (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
    }


    private boolean isDownloading(String fromUri)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
        return (state == CacheItem.CacheStatus.DOWNLOADING);
    }


    /**
     * Used by the context menu and onPrepareOptionsMenu to offer cancel for both queued and
     * running downloads.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
        return (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so updateGotoTrackItem and updateDownloadMenuItems can change
        // visibility outside onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item always shows as an action icon; otherwise it is removed
        // from the menu.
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
            menu.removeItem(R.id.share);

        // Returns the result of the base class's createOptionsMenu helper, not of
        // super.onCreateOptionsMenu.
        return super.createOptionsMenu(menuInflater, menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto is visible when the service plays this playlist on another track. For example,
        // showing track 3 while the playlist's current index is 5 makes it visible, and showing
        // track 5 hides it.
        if (gotoTrackItem != null)
        {
            boolean isPlaying = (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : -1);
            boolean visible = (isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            gotoTrackItem.setVisible(visible);
        }

        // Download shows when the episode is downloadable, not cached and allowed by canDownload.
        // Cancel shows for a queued or running download. Delete shows for a cached file.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String fromUri = getCurrentFile();
            AudioItem current = playlist.getItem(trackIndex);
            boolean isDownloadable = (current != null && current.isDownloadable());
            boolean isCached = (isDownloadable && cacheService.isCached(fromUri));

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && !isCached && canDownload(fromUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && !isCached && isQueuedOrDownloading(fromUri));

            if (deleteItem != null)
                deleteItem.setVisible(isDownloadable && cacheService.isCached(getCurrentFile()));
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
    protected final boolean isHomeActivity()
    {
        // Returns true on every call.
        return true;
    }


    /**
     * Static, so a single gate is shared by all instances of this activity.
     */
    private static AndromoActivity.AdGate appHelper = new AndromoActivity.AdGate();

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads show only when the shared gate allows it for this activity.
        return appHelper.isAllowed(this, "none");
    }


    @Override
    protected final void setContentLayout()
    {
        // Called by the base class to set the episode layout.
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * @return the entries of the activity class array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        // Returns the entries of the activity class array resource, as the doc comment states.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityType()
    {
        // A fixed type label for this screen.
        return "Podcast Episode";
    }


    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24924_activity_title);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. When there is no playlist, or the index
                // is -1, a toast explains why instead.
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                        showTrack(index);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            case R.id.download:
                // Same download path as context item 12, but without logging a play event.
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFile(), false);
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentFile());
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.stop:
                // Same stop rule as context item 17: the service must hold this playlist.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same rewind steps as context item 18.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                            cacheService.setProgress(current.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
                // The activity title is used when there is no playlist. With a playlist but no
                // item at trackIndex, the shared title becomes an empty string.
                String title = getTitle().toString();
                if (playlist != null)
                {
                    String shareText = "";
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null)
                    {
                        String episodeTitle = current.title;
                        String episodeArtist = (current.artist != null ? current.artist : "");
                        String episodeAlbum = (current.album != null ? current.album : "");
                        String episodeDate = (current.date != null ? current.date : "");
                        boolean hasArtist = episodeArtist != null && episodeArtist.length() > 0;
                        boolean hasAlbum = episodeAlbum != null && episodeAlbum.length() > 0;
                        boolean hasDate = episodeDate != null && episodeDate.length() > 0;
                        // Builds "title (details) uri". For example, title T with artist A, no
                        // album and a parseable date gives "T (A, <short date>) <uri>", while
                        // album B alone gives "T (B) <uri>".
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            Date date;
                            episodeTitle += " (";
                            if (hasArtist)
                            {
                                episodeTitle += episodeArtist;
                                if (hasAlbum)
                                    episodeTitle += ", " + episodeAlbum;
                                if (hasDate)
                                {
                                    date = DateParser.parse(episodeDate);
                                    // A date that DateParser cannot parse adds nothing, so only
                                    // the artist and album remain inside the parentheses.
                                    episodeTitle += (date != null ? ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
                                }
                            }
                            else if (hasAlbum)
                            {
                                episodeTitle += episodeAlbum;
                                if (hasDate)
                                {
                                    date = DateParser.parse(episodeDate);
                                    episodeTitle += (date != null ? ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
                                }
                            }
                            else if (hasDate)
                            {
                                // With only a date that cannot be parsed, the text becomes "T ()".
                                Date parsedDate = DateParser.parse(episodeDate);
                                episodeTitle += (parsedDate != null ? DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
                            }
                            episodeTitle += ")";
                        }
                        shareText = episodeTitle + " " + current.uri;
                    }
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text through
                // the system chooser for ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                // The preference changes take effect on the next onStart, which re-reads playMode.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Keeps an existing playlist, for example one adopted from the service, rather than
        // replacing it on every start.
        if (playlist == null)
            playlist = Podcast24924_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            int trackIndex = -1;

            // An index already on the field, from showTrack or restored state, takes precedence
            // over the launching intent.
            if (this.trackIndex != -1)
            {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Binds only when neither bound nor pending. audioBound becomes true in the callback, so
        // the request flag guards the gap between the bind and the callback.
        if (!audioBound && !playerBindRequested)
        {
            playerBindRequested = true;

            // Bind to the audio service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, not only bound. A started service keeps running
            // after onStop unbinds, until it is stopped.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Podcast24924_cache.dat");
        }

        // Each receiver is created and registered only if none exists. onStop unregisters them and
        // nulls the fields so the next onStart registers them again.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Does nothing until audioService is connected. audioConnection calls it again once the
        // service arrives.
        setupSeekBar();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before unbinding, while cacheService still references the bound service.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioBound)
        {
            // Resetting the request flags lets the next onStart bind again.
            unbindService(audioConnection);
            audioBound = false;
            playerBindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Forces fresh view lookups after a restart.
        statusText = null;
        seekBar = null;
    }


    private void setCacheStatus(CacheItem.CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the status line. Every other status shows its label.
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }


    private String getCurrentFile()
    {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        // isCurrentFile never treats an empty string as a match.
        String file = "";
        if (playlist != null)
        {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                file = track.uri;
        }
        return file;
    }


    /**
     * Shows raw text, unlike setCacheStatus, which maps a status to its label.
     */
    private void setStatusMessage(String statusMessage)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }


    private void setTotalTime(String totalTime)
    {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(totalTime);
    }


    private void setCurrentTime(String currentTime)
    {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(currentTime);
    }


    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }


    private void startAndBindService(Intent intent)
    {
        // The service is started before binding, so it runs even when the bind has not completed.
        // Binding reuses the same PLAY intent.
        startService(intent);
        if (!audioBound)
        {
            playerBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }


    private void stopBlink()
    {
        // The timer is created with the field, so this guard only matters if the field is cleared.
        if (blinkTimer != null)
            blinkTimer.stop();
    }


    private void startBlink()
    {
        // timeCurrent is assigned lazily by setCurrentTime, so blinking starts only after the
        // label has been looked up once. It is made visible so the cycle starts from a shown
        // label.
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each tick flips blinkState and shows or hides the current-time label. BlinkTimer controls
     * the timing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    /**
     * A positive stored position goes to the seek bar and label. Zero or a negative value resets
     * both to 0:00.
     */
    private void updateProgressFromCache(String currentUri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(currentUri);
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }


    /**
     * Does nothing unless the playlist has an item at the index. trackIndex is assigned before the
     * helpers below, because they read the file through getCurrentFile.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null)
            {
                this.trackIndex = trackIndex;

                String title = current.title;
                String date = "";
                // A parseable date is shown as a relative span from now, in abbreviated form. An
                // unparseable one is shown as the raw string.
                if (current.date != null && current.date.length() > 0)
                {
                    Date dt = DateParser.parse(current.date);
                    Date now = new Date();
                    if (dt != null)
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = current.date;
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The label is one-based. For example, index 0 in a 12-item playlist passes 1
                    // and 12 to the x_of_y format.
                    String track = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (textView != null)
                    {
                        textView.setText(track);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null)
                {
                    String txt = current.description;
                    // Falls back to the no_description string when the item has none.
                    textView.setText(txt != null ? txt : getString(R.string.no_description));
                }

                // The artist section is hidden while there is no artist text
                String processedArtist = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (processedArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(processedArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The download progress bar stays visible only while this file is downloading. An
                // unbound cache reports NONE, so the bar is hidden.
                refreshCacheStatus(current.uri);
                if (getCacheState(current.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // The seek bar maximum is the duration times 1000. For example, 1800 gives
                // 1,800,000. A zero duration leaves the previous total and maximum unchanged.
                if (current.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(current.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(current.duration * 1000);
                }

                // The stored position is applied first. syncWithService then replaces it with the
                // live position when the service is playing.
                updateProgressFromCache(current.uri);

                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncWithService();

                // The category includes the activity name found through podcastId, and the label
                // is the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }


    private CacheItem.CacheStatus getCacheState(String uri)
    {
        if (cacheService != null)
            return cacheService.getStatus(uri);
        // NONE stands for an unbound cache, and callers treat it the same as an unknown status.
        return CacheItem.CacheStatus.NONE;
    }


    private void refreshCacheStatus(String fromUri)
    {
        if (cacheService != null)
        {
            CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
            setCacheStatus(state);
        }
    }


    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }


    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean nowVisible = gotoTrackItem.isVisible();
            // Uses isCurrentTrack, meaning the playlist's own current index. For example, viewing
            // track 2 while the playlist's current index is 4 makes the item visible. The menu is
            // invalidated only when the visibility actually changes.
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (nowVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Same rules as onPrepareOptionsMenu, except cancel shows only for a running download and not
     * a queued one. The menu is invalidated only if at least one item changed.
     */
    private void updateDownloadMenuItems()
    {
        boolean menuChanged = false;

        if (cacheService != null && playlist != null)
        {
            String fromUri = getCurrentFile();
            AudioItem current = playlist.getItem(trackIndex);
            boolean isDownloadable = (current != null && current.isDownloadable());
            boolean isCached = (isDownloadable && cacheService.isCached(fromUri));

            if (downloadItem != null)
            {
                boolean nowVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && !isCached && canDownload(fromUri));
                if (nowVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean nowVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && !isCached && isDownloading(fromUri));
                if (nowVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null)
            {
                boolean nowVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (isDownloadable && cacheService.isCached(getCurrentFile()));
                if (nowVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged)
            supportInvalidateOptionsMenu();
    }


    /**
     * Maps the service state to the controls. Playing refreshes the seek bar, blinks the label and
     * shows the cached status (default PLAYING). Paused stops the blink. Stopped resets progress
     * and blinks (default STOPPED). Preparing blinks and may show buffering.
     */
    private void syncWithService()
    {
        if (audioService != null)
        {
            updatePlayerControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startBlink();
                String currentUri = getCurrentFile();
                setCacheStatus(resolveCacheState(currentUri, CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                setCacheStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                String currentUri = getCurrentFile();
                setCacheStatus(resolveCacheState(currentUri, CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Buffering is shown only for downloadable episodes that are not cached,
                        // or when the cache is unbound.
                        if (track.isDownloadable() && (cacheService == null || !cacheService.isCached(track.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }


    private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus defaultValue)
    {
        // A cache status of NONE, or an unbound cache, yields the default. For example, NONE while
        // playing gives PLAYING, and DOWNLOADED stays DOWNLOADED.
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
            state = cacheService.getStatus(fromUri);
        if (state == CacheItem.CacheStatus.NONE)
            state = defaultValue;
        return state;
    }


    /**
     * With toPause true the pause button shows and a tap anywhere on buttonsView pauses. With
     * false the play button shows and the tap plays.
     */
    private void updatePlayerControls(boolean toPause)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(toPause ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(toPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(toPause ? View.VISIBLE : View.GONE);
    }


    private void resetProgress()
    {
        // Unlike setupSeekBar, this does not install a listener. It only finds the view if needed
        // and zeroes it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }


    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // pausePlayback acts only when the service is on this screen's track.
            pausePlayback();
        }
    }


    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Uses the play mode read from preferences in onStart.
            playTrack(playMode);

            // Track the play event
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24924");
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The full update runs only for player type 2 when the playlist's current index is
                // this track and the broadcast item matches it. Note that the check uses the
                // playlist's current index rather than the service's trackIndex.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must name a PlaybackState constant. valueOf throws for a
                    // null or unknown name.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    updatePlayerControls(playState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus cacheState;
                    if (playState == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlink();
                        String currentUri = getCurrentFile();
                        cacheState = resolveCacheState(currentUri, CacheItem.CacheStatus.PLAYING);
                        setCacheStatus(cacheState);
                    }
                    else if (playState == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        cacheState = CacheItem.CacheStatus.PAUSED;
                        setCacheStatus(cacheState);
                    }
                    else if (playState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        String currentUri = getCurrentFile();
                        cacheState = resolveCacheState(currentUri, CacheItem.CacheStatus.STOPPED);
                        setCacheStatus(cacheState);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null)
                            {
                                if (track.isDownloadable() && (cacheService == null || !cacheService.isCached(track.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // A state of Playing can move the playlist's current track, so the goto item
                    // is rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    // Any other broadcast, including ones from other player types or tracks, puts
                    // this screen in its stopped look: zero progress, play button, blinking time.
                    resetProgress();
                    updatePlayerControls(false);
                    startBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only positions for the shown file are applied. They are also stored, so the
                // position survives a restart.
                if (isCurrentFile(fromUri))
                {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    if (cacheService != null)
                        cacheService.setProgress(fromUri, seekPosition);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for the now playing text
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // A track change moves this screen to the newly playing track unless that track is
                // already shown or the service plays another playlist.
                if (isPlaylistPlaying() && newTrackIndex != Podcast24924_Episode.this.trackIndex)
                    showTrack(newTrackIndex);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the audio service is bound.
                if (audioService != null)
                    setCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long bytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // A known total gives a determinate bar, with bytes and total converted to int
                    // units for the ProgressBar. The bar hides once progress reaches max, for
                    // example when bytes equal total. An unknown total shows only the byte count.
                    if (total > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(bytes);
                        int max = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));

                    // Keeps the download and cancel items in step with the running download.
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Marks the shown file as cancelled, hides the progress bar and refreshes the
                    // menu.
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is shown inside the error_message
                    // format. Otherwise the generic ERROR label is used.
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to the two cache files this screen selects and loads.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24924_cache.dat")))
                    updateDownloadMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateDownloadMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // The same steps run when a file finishes downloading and when it was already
                    // cached.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (fromUri != null)
                    {
                        if (cacheService != null && playlist != null)
                        {
                            // -1 marks that no audio service is on this track. In that case only the
                            // status is saved, and the stored position is kept.
                            int lastPosition = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);
                            if (lastPosition != -1)
                                cacheService.setProgressWithStatus(fromUri, lastPosition, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // The deleted message stays for 4.5 seconds. The status is then restored
                        // from playback (playing or paused) or from the cache, and the menu is
                        // refreshed.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    else
                                    {
                                        if (cacheService != null)
                                            setCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                        setCacheStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, alongside the temporary status message.
                    Toast.makeText(Podcast24924_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    // Shows the error the same way as the downloader receiver, but leaves the
                    // progress bar as it is.
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null)
                    {
                        // The STATUS extra must name a CacheStatus constant. valueOf throws for an
                        // unknown name, while a null extra is skipped above.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        setCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
