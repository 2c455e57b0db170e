/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download or delete it. onStart finds the playlist and track index, binds the
 * playback service and the audio cache service, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. Screen updates run
 * through loadTrack, syncPlaybackState and bindSeekBar, which read the shared audioService,
 * audioCacheService, playlist and trackIndex fields; any of these may still be null or -1 until
 * the matching connection or intent arrives. Broadcasts from the player, the cache and the
 * downloader then keep the status text, seek bar, buttons and menu items in step with the episode
 * on screen.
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
 * The fields below fall into three groups: lazily found views, references to the two bound
 * services with flags that track each binding, and the receivers registered between onStart and
 * onStop. Any method may run before a service connects, so each one checks these references for
 * null before use.
 */
public class Podcast24769_Episode extends AndromoActivity
{

    /**
     * Gates the download entries in both the long-press menu and the options menu; with it false,
     * onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static final boolean DOWNLOAD_ENABLED = true;

    // Context menu item ids
    private static final int FILE_DOWNLOADED_AUTOPLAY = 11;
    private static final int FILE_DOWNLOADED_NO_AUTOPLAY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_STREAM = 14;
    private static final int PLAY_EPISODE = 15;
    private static final int PAUSE_EPISODE = 16;
    private static final int STOP_EPISODE = 17;
    private static final int REWIND_EPISODE = 18;
    private static final int DELETE_EPISODE = 19;

    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none" each time.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * -1 until onCreate looks up this podcast's activity index; loadTrack uses it to build the
     * analytics category name.
     */
    int sourceId = -1;

    /**
     * -1 means no episode is loaded. Only loadTrack sets it, and only for an index whose item
     * exists. onSaveInstanceState stores it under "Track" so a recreated screen can reopen the
     * same episode.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private int backgroundColor;

    /**
     * Read by onCreateOptionsMenu to decide whether the share item is pinned to the action bar or
     * removed from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Comes from Podcast24769_PlaylistManager in onStart or onNewIntent. When the playback service
     * connects with an equal playlist, this is replaced by the service's own instance so both
     * sides share one current index.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so every helper that
     * toggles their visibility checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteMenuItem;

    private ProgressBar downloadProgress;

    /**
     * View references found lazily on first use. onStop clears seekBar and statusTextView so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * audioServiceBinding is set before bindService is called and audioServiceConnected once the
     * connection arrives. Together they stop onStart and startAudioService from issuing a second
     * bind while one is still pending.
     */
    private boolean audioServiceConnected;
    private AudioService audioService;

    /**
     * Same pattern for the cache service: audioCacheStarting marks a start-and-bind in flight, and
     * audioCacheBound is set when the connection arrives. onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheService audioCacheService;

    /**
     * Non-null only while registered. onStart registers a receiver only when its field is null,
     * and onStop unregisters it and nulls the field, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private boolean audioServiceBinding;
    /**
     * STREAM until onStart reads the saved preference. When an uncached downloadable episode is
     * played, this decides between streaming it and queueing a download.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Flipped by the blinkTimer runnable on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Runs the delayed status refresh after a downloaded file is deleted.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Tint for the play and pause icons and the text views. It keeps this starting value when
     * applyTextColor is asked for the theme color and the theme has no toolbar theme attribute.
     */
    private int textColor = -536870913;

    /**
     * The same two listener instances go on the buttons and on buttonsView; updatePlayButtons
     * switches buttonsView between them so a tap on the bar acts on the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Adds the entry only when no item with that id is in the menu yet, so an id is never listed
     * twice. onContextItemSelected switches on these same ids, and any other id falls through to
     * the superclass.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, titleId);
        }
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
        return getString(R.string.Podcast24769_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The ad decision is delegated to the shared static gate on every call, so the answer can
        // change while the screen is open.
        return adGate.isAllowed(this, "none");
    }

    /**
     * Prefers the cache service's status and falls back to the caller's default. For example,
     * while a file is DOWNLOADING and also playing, it returns DOWNLOADING rather than PLAYING;
     * with no cache service, or a status of NONE, the default is returned.
     */
    private CacheItem.CacheStatus resolveStatus(String fileUri, CacheItem.CacheStatus defaultStatus)
    {
        final CacheItem.CacheStatus serviceStatus = audioCacheService != null
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheStatus.NONE;
        return serviceStatus != CacheItem.CacheStatus.NONE ? serviceStatus : defaultStatus;
    }

    /**
     * Shows the label of a cache status in the status line. STOPPED and READY clear the line
     * instead of showing a label. The view is found lazily and nothing happens if the layout has
     * no status view.
     */
    private void updateStatusText(CacheItem.CacheStatus status)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusTextView.setText("");
            }
            else
            {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();

        // invoke the superclass to handle it
        super.onBackPressed();
    }

    @Override
    protected final void setContentLayout()
    {
        // Every view id looked up later in this class is resolved inside the layout set here or
        // inside the controls inflated from the stub in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart, because onStart registers all three receivers through
        // this manager and onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24769_activity_title);

        // The music controls are inflated from a stub. Setting NO_ID lets the inflated root keep
        // the id from its own layout, so the later lookups by id still find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            // Tapping the play button starts playback through playClickListener.
            playButton.setOnClickListener(playClickListener);

            // A long press brings up the context menu
            registerForContextMenu(playButton);
        }

        // The pause button gets its own click listener and the same long-press context menu as the
        // play button.
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // The whole button bar also opens the context menu on long press; its click listener is
        // assigned later by updatePlayButtons.
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Get and save the source ID, if we don't already have it
        if (sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769");

        // Only the index is restored here. The playlist is still null at this point, because only
        // onStart, onNewIntent and the service connection assign it, so onStart loads the restored
        // index because it is not -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24769_PlaylistManager.getCurrentPlaylist();

                loadTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTextColor to take the color from the toolbar theme.
        applyTextColor(-1);
    }

    /**
     * Sets textColor and applies it to the icons and text views. An explicit color is used as
     * given. For -1, the color is read from the toolbar theme, and if the theme has no such
     * attribute textColor keeps its previous value, which is then reapplied.
     */
    private void applyTextColor(int color)
    {
        // -1 takes the color from the toolbar theme
        if (color == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0)
            {
                // Resolves the toolbar theme attribute to a style, builds a context with that
                // style, and reads the text color from it, so the controls match the toolbar text.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, toolbarThemeAttr)));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps only the icon's shape and replaces its colors with the tint.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(textColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(textColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(textColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(textColor);
        }
    }

    /**
     * A colorPrimary of -1 leaves both backgrounds unchanged. colorPrimaryDark is passed on as the
     * text color, so -1 there again means the color is taken from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int colorPrimary, int colorPrimaryDark)
    {
        if (colorPrimary != -1)
        {
            backgroundColor = colorPrimary;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(backgroundColor);
            }

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyTextColor(colorPrimaryDark);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Reloads the banner into the content slot after the superclass has loaded its own ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View button)
        {
            // Uses the preferred mode from the settings, so an uncached episode either streams or
            // starts downloading, depending on that mode.
            playEpisode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24769");
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // Has no effect unless the service is currently on this playlist and track.
            pausePlayback();
        }
    }

    /**
     * Chooses among three ways to play the shown episode. Assets, local files and live streams are
     * played at once. A downloadable item is played from its cached file if it has one; otherwise
     * it is streamed when the mode is STREAM, or else a download is queued. If the index is
     * invalid, or the item fits none of these cases, nothing happens.
     */
    private void playEpisode(PlayMode playMode)
    {
        // Play the selected episode
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The playlist is handed to the service before the PLAY intent so the track index in
            // the intent refers to this playlist; if the service is not bound yet, only the intent
            // is sent.
            if (audioService != null)
            {
                // Always pass the playlist to the service
                audioService.setPlaylist(playlist);

                // This player type value matches the PLAYER_TYPE extra sent with each intent and
                // the value the state receiver and the service connection compare against.
                audioService.playerType = 2;

                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // These items need no cache lookup, so playback starts at once.
                if (item.isAsset() || item.isLocalFile() || item.isLiveStream())
                {
                    // Start the Audio Service and play the Episode or Live Streaming from the selected point onwards
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Playback resumes where the seek bar stands. The same position is written to
                    // the cache so the episode reopens there later.
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    updateStatusText(CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                }
                else if (!item.isLiveStream() && item.isDownloadable())
                {
                    // Without a bound cache service it cannot tell whether a local copy exists, so
                    // the else branch shows an error toast instead.
                    if (audioCacheService != null)
                    {
                        // A cached copy exists, so the service is told to play the same track
                        // index and it can use the local file.
                        if (audioCacheService.hasLocalFile(item.uri))
                        {
                            // Start the Audio Service and play the downloaded Episode from the selected point onwards
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                            audioCacheService.setProgress(item.uri, seekTo);

                            // Shows STREAMING only if the service is already streaming this very
                            // episode; otherwise PLAYING. For example, when the file finished
                            // downloading while an earlier stream of it is still running, the line
                            // still says STREAMING.
                            updateStatusText(audioService != null &&
                                    isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                    CacheItem.CacheStatus.STREAMING :
                                    CacheItem.CacheStatus.PLAYING);

                            startAudioService(intent);
                        }
                        else
                        {
                            // STREAM mode plays the remote file without downloading it first.
                            if (playMode == PlayMode.STREAM)
                            {
                                // Start the Audio Service and play the streaming Episode from the selected point onwards
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                                audioCacheService.setProgress(item.uri, seekTo);

                                // The reverse of the check above: PLAYING if the service is on
                                // this episode and playing a local file, otherwise STREAMING.
                                updateStatusText(audioService != null &&
                                        isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
                                        CacheItem.CacheStatus.PLAYING :
                                        CacheItem.CacheStatus.STREAMING);

                                startAudioService(intent);
                            }
                            else
                            {
                                // Download the episode

                                // If the file is queued or downloading, then we don't need to queue it up - it's already there,
                                // and queuing it will have the effect of cancelling the existing download
                                if (!canStartDownload(item.uri))
                                    return;

                                // An empty or missing URI is ignored, since there would be nothing
                                // to download.
                                final String fileUri = item.uri;

                                if (fileUri == null || fileUri.length() <= 0)
                                {
                                    return;
                                }

                                // Downloads go to external storage, so without it a toast explains
                                // why nothing started.
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // The seek position is stored before the download starts so
                                    // that playback after the download can resume from the shown
                                    // point.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    // Passes true here, while the Download menu actions pass
                                    // false; a false return shows a toast and leaves the status
                                    // unchanged.
                                    if (!audioCacheService.startDownload(fileUri, true))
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
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Fills in every part of the episode screen for one playlist index. An index with no item,
     * such as -1 or one past the end, leaves trackIndex and the screen unchanged. It ends by
     * refreshing cache status, progress, menu visibility and playback controls, so calling it
     * after a service connects brings the screen up to date.
     */
    private void loadTrack(int newTrackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null)
            {
                trackIndex = newTrackIndex;

                String title = item.title;
                String description = item.description;
                String datePublished = "";

                // A parsed date is shown relative to now at minute resolution with abbreviated
                // units and months, for example three hours ago; a date the parser rejects is
                // shown as its raw text.
                if (item.date != null && item.date.length() > 0)
                {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null)
                    {
                        datePublished = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        datePublished = item.date;
                    }
                }

                TextView title_text = (TextView) findViewById(R.id.title_text);
                if (title_text != null) title_text.setText(title);

                TextView track_text = (TextView) findViewById(R.id.track_text);
                String trackOf = "";
                if (trackIndex != -1 && playlist != null)
                {
                    // The position is shown one-based: trackIndex 2 in a playlist of 10 passes 3
                    // and 10 to the x_of_y format.
                    trackOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (track_text != null)
                    {
                        track_text.setText(trackOf);
                        track_text.setVisibility(View.VISIBLE);
                    }
                }
                else if (track_text != null)
                {
                    track_text.setVisibility(View.GONE);
                }

                TextView date_text = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date row instead of leaving a blank line.
                if (datePublished == null || datePublished.length() <= 0)
                {
                    if (date_text != null)
                        date_text.setVisibility(View.GONE);
                }
                else
                {
                    if (date_text != null)
                    {
                        date_text.setText(datePublished);
                        date_text.setVisibility(View.VISIBLE);
                    }
                }

                TextView description_text = (TextView) findViewById(R.id.description_text);
                if (description_text != null)
                {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    description_text.setText(description == null ? getString(R.string.no_description) : description);
                }

                // The artist stays empty here, so the else branch runs and hides the artist
                // heading, divider line and text.
                String artist = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artist_line = findViewById(R.id.artist_line);
                TextView artist_text = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null)
                    {
                        artist_text.setText(artist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artist_line != null) artist_line.setVisibility(View.GONE);
                    if (artist_text != null)
                    {
                        artist_text.setVisibility(View.GONE);
                    }
                }

                // The download bar is kept only while this file is DOWNLOADING, so switching from
                // a downloading episode to another one hides it.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // The duration is in seconds, as the call to formatSeconds shows; it is scaled by
                // 1000 for the seek bar maximum, so 90 becomes 90000. A duration of 0 or less
                // leaves the total time and maximum as they were.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // Restores the saved listening position for this file, or resets the bar to the
                // start when none is saved; this needs the cache service to be bound.
                updateProgress(item.uri);

                // Check if "Goto Current Item" menu item should be present
                updateGoToItemVisibility();

                // Check if cache menu items should be present
                updateCacheMenuItems();

                // Aligns buttons, status and blinking with the service's state; it does nothing
                // until the service is bound.
                syncPlaybackState();

                // The category includes this podcast's activity name, found through sourceId, and
                // the label is the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * False when the cache service is not bound, even if a download is in fact running.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Queued counts as well as downloading, so the cancel entry can be offered before the transfer
     * begins.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * False without a cache service, so no download is offered before it binds. A file that is
     * queued, downloading, downloaded or playing is refused; any other status, including NONE,
     * allows a new download.
     */
    private boolean canStartDownload(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        // If the file is queued or downloading, then we don't need to queue it up - it's already there,
        // and queuing it will have the effect of cancelling the existing download
        // Similarly, if the file has already been downloaded, then we don't allow downloading it again
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Null and empty URIs never match. getCurrentFileUri returns an empty string when no track is
     * shown, and that must not match a broadcast that carries no file.
     */
    private boolean isCurrentTrack(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * True when the service is bound and holds a playlist equal to the one on screen, whatever
     * track it is on.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index, not the service's track index.
     */
    private boolean isCurrentTrackIndex()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Narrower than isPlayingPlaylist: the service must also be on the exact index shown here.
     */
    private boolean isPlayingThisTrack()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private void pausePlayback()
    {
        // Only pauses when the service is on this playlist and track, so pausing from this screen
        // cannot stop a different episode.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
        {
            if (audioCacheService != null)
            {
                // The cache entry is marked PAUSED before the intent is sent, so the status
                // survives even if the service is slow to respond.
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * These three setters find their view on first use and do nothing when the layout lacks it.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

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

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Caches the lookup in the seekBar field; callers then use that field directly after a
     * non-null result.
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
     * Refreshes the seek bar from the best source and attaches the drag listener. If the service
     * is prepared and on this track, the live position and duration are used and the one-second
     * updater is started while playing. Otherwise the position saved in the cache is shown.
     * Nothing happens, not even the listener, while the seek bar is missing or the service is
     * unbound.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean playerReady = audioService.isPrepared();
            boolean playingThisTrack = ((playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                    audioService.trackIndex == trackIndex;

            if (playerReady && playingThisTrack)
            {
                // The service's duration becomes the maximum here, replacing the scaled item
                // duration that loadTrack may have set.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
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

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    // Each call while playing posts the updater once more; the updater then
                    // reposts itself every second for as long as the service plays.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else
            {
                // The player is elsewhere, so the bar shows the position last saved for this
                // episode, letting the user resume from it.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count; progress set by code, such as from the
                    // updater, reports fromUser false and is ignored here.
                    if (fromUser && audioService != null)
                    {
                        boolean playingThisTrack = ((playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                audioService.trackIndex == trackIndex;

                        // The player is moved only when it is on this track. For any other case
                        // the new position is just saved, so a later play starts there.
                        if (playingThisTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));

                        if (audioCacheService != null)
                        {
                            // Saving under the shown file's URI makes the dragged position the
                            // starting point of the next play request.
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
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

            // Shows the pause button only when the service is playing this very track.
            updatePlayButtons(audioService.isPlaying() && playingThisTrack);
        }
    }

    /**
     * Shows the go-to-current-track item only when the service is on this playlist but its current
     * index differs from the episode shown. The menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGoToItemVisibility()
    {
        if (goToCurrentTrackItem != null)
        {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isPlayingPlaylist() && !isCurrentTrackIndex();

            if (visible != shouldBeVisible)
            {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three cache menu items. Download and cancel need an item that is downloadable
     * and not cached; delete needs a downloadable item that is cached. For example, a fully
     * downloaded episode hides download and cancel and shows delete. Without the cache service or
     * a playlist all three are hidden, and the menu is invalidated once at most.
     */
    private void updateCacheMenuItems()
    {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            final String currentFileUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(currentFileUri);

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                // Download also requires canStartDownload, so it stays hidden while the file is
                // queued or already playing.
                boolean shouldBeVisible = downloadable && canStartDownload(currentFileUri);

                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(currentFileUri);

                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean visible = deleteMenuItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (visible != shouldBeVisible)
                {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pulls the service's state once and updates the screen to match; the state receiver applies
     * the same mapping when the service reports a change.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                bindSeekBar();
                startBlink();
                // resolveStatus lets a cache status such as DOWNLOADING replace the plain PLAYING
                // label.
                CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                // A stopped player shows the bar at zero, and the time blinks until playback
                // starts again.
                resetProgress();
                startBlink();
                CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // The buffering text appears only when the item has to be fetched remotely,
                // meaning it is downloadable and has no local copy.
                startBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
                    {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when no playlist or item is present. Broadcast handlers compare
     * incoming URIs against this value to ignore events about other episodes.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the button bar does the opposite of
     * the current state.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Also sets the time text to 0:00 even when the seek bar view is missing.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * A saved progress of 0 or less resets the seek bar to the start.
     */
    private void updateProgress(String uri)
    {
        // Without a bound cache service the bar is left as it is, which is why the cache
        // connection calls this again once it connects.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void updateCacheStatus(String fileUri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
            updateStatusText(status);
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String fileUri)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fileUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * The progress bar is found lazily and kept in the field for later updates from the
     * downloader.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Android rebuilds this menu on every long press, so the entries reflect the state at that
     * moment. With no cache service or no playlist only the header title is shown. For an uncached
     * downloadable episode it offers download, cancel, stream, pause and stop as they apply; for
     * other episodes it offers play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers an episode that can be downloaded but has no local copy yet.
            if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                // Two download entries are offered: one plays the file when it finishes and one
                // only downloads it.
                if (DOWNLOAD_ENABLED && canStartDownload(getCurrentFileUri()))
                {
                    addMenuItem(menu, FILE_DOWNLOADED_AUTOPLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, FILE_DOWNLOADED_NO_AUTOPLAY, R.string.audio_context_menu_download);
                }

                // Unlike the options menu's cancel item, this entry also appears while the file is
                // only queued.
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is only offered while the file is not streaming, downloading, downloaded, playing or paused
                String currentFileUri = getCurrentFileUri();
                // Starts false, so no stream entry is offered unless the cache service reports a
                // status outside the listed set.
                boolean canStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(currentFileUri);
                    canStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }

                if (canStream)
                {
                    addMenuItem(menu, PLAY_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause is offered only while the service is playing this track.
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, PAUSE_EPISODE, R.string.audio_context_menu_pause);
                }

                // Stop is offered while this track is playing or paused.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, STOP_EPISODE, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, PLAY_EPISODE, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // The episode is cached or not downloadable, so a plain play entry is shown unless
                // this track is already playing.
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, PLAY_EPISODE, R.string.audio_context_menu_play);
                }

                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, PAUSE_EPISODE, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, STOP_EPISODE, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once the bar has moved off zero.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, REWIND_EPISODE, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a local copy of the shown file exists.
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                addMenuItem(menu, DELETE_EPISODE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Stores the menu items that later helpers toggle. It must run before those helpers can change
     * anything, which is why each of them checks for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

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

        // The superclass adds its own items through createOptionsMenu and its result decides
        // whether the menu is shown.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs each time the menu is shown or invalidated, recomputing every visible flag from the
     * current service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Determine if the menu item to go to the current track should be available or not
        if (goToCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // For example, with the service on this playlist at index 4 while index 2 is
                // shown, the item is visible; at index 2, or with index -1, it is hidden.
                goToCurrentTrackItem.setVisible(currentPlaylist && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex);
            }
            else
            {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Determine if the menu options for downloads should be available or not
        if (DOWNLOAD_ENABLED && audioCacheService != null && playlist != null)
        {
            // Disable download and cancel download if the item is not downloadable, or the file already exists in the cache
            final String currentFileUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable here means the item can be downloaded and has no local copy yet.
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(currentFileUri);

            if (downloadItem != null)
            {
                downloadItem.setVisible(downloadable && canStartDownload(currentFileUri));
            }

            if (cancelDownloadItem != null)
            {
                // Cancel is shown for a queued or active download of an uncached file.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUri));
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share and preferences break out of the switch to the shared startActivity call at the end.
     * The other known items finish their work inside the switch and return true, so they start no
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            // Builds the shared text from the title, an optional parenthesised part with artist,
            // album and published date, and the episode URI. For example, title Ep 1 with album
            // Talks and no artist gives Ep 1 (Talks, followed by the formatted date) and then the
            // URI. With no playlist, the activity title is used instead.
            case R.id.share:
                {
                    String title = "";
                    String podcastTitle = getTitle().toString();

                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null)
                        {
                            title = currentItem.title;
                            String artist = currentItem.artist;
                            String album = currentItem.album;
                            String pubDate = currentItem.date;

                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                            if (hasArtist || hasAlbum || hasPubDate)
                            {
                                title += " (";

                                Date publishedDate;

                                if (hasArtist)
                                {
                                    title += artist;

                                    if (hasAlbum)
                                    {
                                        title += ", " + album;
                                    }

                                    if (hasPubDate)
                                    {
                                        publishedDate = DateParser.parse(pubDate);
                                        if (publishedDate != null)
                                        {
                                            title += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasAlbum)
                                {
                                    title += album;

                                    if (hasPubDate)
                                    {
                                        publishedDate = DateParser.parse(pubDate);
                                        if (publishedDate != null)
                                        {
                                            title += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasPubDate)
                                {
                                    Date episodeDate = DateParser.parse(pubDate);
                                    if (episodeDate != null)
                                    {
                                        title += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                title += ")";
                            }

                            // A space separates the title part from the URI that ends the shared
                            // text.
                            title += " ";

                            title += currentItem.uri;
                        }

                        podcastTitle = title;
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The final text is produced by formatting the listening_to string resource
                    // with the built title.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Stop is sent only when the service holds this playlist, so it cannot stop another
            // podcast.
            case R.id.stop:
                {
                    if (isPlayingPlaylist())
                    {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                }
                return true;
            // Seeks the player to zero and clears the saved position of the playlist's current
            // item, which may be a different track from the one shown. The seek bar here is reset
            // only when this track is the one playing.
            case R.id.rewind:
                {
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(0);

                        if (audioCacheService != null && playlist != null)
                        {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null)
                            {
                                audioCacheService.setProgress(playlistItem.uri, 0);
                            }
                        }

                        // also update the seekbar, if we're currently playing this track
                        if (getSeekBar() != null && isPlayingThisTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.download:
                {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // the service with the URI and autoplay off.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentFileUri(), false);
                    }
                    else
                    {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case R.id.cancel_download:
                {
                    // Cancelling needs the bound service; without it the selection does nothing.
                    if (audioCacheService != null)
                    {
                        audioCacheService.cancelDownload(getCurrentFileUri());
                    }
                }
                return true;
            case R.id.delete:
                {
                    // As with download, deleting falls back to a DELETE intent when the cache
                    // service is not bound.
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
                }
                return true;
            // Loads the playlist's current track. With no playlist, or no current index, a toast
            // explains why nothing changed.
            case R.id.goto_current_track:
                {
                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1)
                        {
                            loadTrack(currentIndex);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            default:
                // If we got here, the user's action was not recognized. Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Entries that break out of the switch log a play event after their action; entries that
     * return true log nothing. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;

        switch (menuItem.getItemId())
        {
            // Builds a pending intent that plays this track when the download finishes and hands
            // it to the cache service, either directly or in a DOWNLOAD intent when the service is
            // not bound.
            case FILE_DOWNLOADED_AUTOPLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // A fresh request code for each call keeps pending intents for
                            // different downloads apart, so one does not replace another.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = Podcast24769.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                            }
                            else
                            {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            // This break leads to the play analytics event below; when the item is
                            // missing, the case returns without logging.
                            break;
                        }
                    }
                }
                return true;
            case FILE_DOWNLOADED_NO_AUTOPLAY:
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentFileUri(), false);
                    }
                    else
                    {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case CANCEL_DOWNLOAD:
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.cancelDownload(getCurrentFileUri());
                    }
                }
                return true;
            case PLAY_STREAM:
                {
                    // Start the Audio Service and play the streaming Episode from the selected point onwards
                    playEpisode(PlayMode.STREAM);
                }
                break;
            case PLAY_EPISODE:
                {
                    // Play the Episode from the selected point onwards, using the preferred play mode
                    playEpisode(playMode);
                }
                break;
            case PAUSE_EPISODE:
                {
                    if (isPlayingThisTrack())
                    {
                        pausePlayback();
                    }
                }
                return true;
            case STOP_EPISODE:
                {
                    if (isPlayingPlaylist())
                    {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                }
                return true;
            case REWIND_EPISODE:
                {
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(0);

                        if (audioCacheService != null && playlist != null)
                        {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null)
                            {
                                audioCacheService.setProgress(playlistItem.uri, 0);
                            }
                        }

                        // also update the seekbar, if we're currently playing this track
                        if (getSeekBar() != null && isPlayingThisTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case DELETE_EPISODE:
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
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }


        Analytics.logEvent("Podcast Episode", "Play", "Podcast24769");

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The key "Track" must match the key onCreate reads when the screen is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index so we can reopen the episode at the right point
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Called when this screen is already running and receives a new intent.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // If we're getting this intent, then we're already running
        if (intent != null)
        {
            // Storing the intent means later getIntent calls, such as in onStart, see this
            // intent's track index.
            setIntent(intent);

            // Use the latest playlist, if there is one
            Playlist playlist = Podcast24769_PlaylistManager.getCurrentPlaylist();
            // The current playlist replaces the old one only when the manager has one; otherwise
            // the previous playlist stays.
            if (playlist != null)
            {
                this.playlist = playlist;
            }

            // Has a track index been supplied in the intent?
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // -1 means no index was supplied, so the episode already shown stays on screen.
            if (newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer so its runnable no longer touches views once the activity is gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Sets the screen up for display: chooses the track, reads the play mode, binds both services
     * when not bound already, registers the receivers and refreshes the seek bar. It pairs with
     * onStop, which undoes the bindings and registrations.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast24769_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // An index kept from before takes priority over the intent extra, so returning to the
            // screen keeps the episode the user last viewed.
            int newTrackIndex = trackIndex != -1 ? trackIndex : -1;

            if (newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    // Has a track index been supplied in the intent?
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                    {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Reread on every start so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The binding flag is set before bindService so a second onStart or a play request does
        // not bind again while the connection is pending.
        if (!audioServiceConnected && !audioServiceBinding)
        {
            audioServiceBinding = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);

            // The service receives the same player type value here as with every play intent.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarting)
        {
            audioCacheStarting = true;

            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds it and can finish downloads meanwhile.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound: the shared cache file is selected again and this podcast's cache file
            // is merged into it, as the connection callback does.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24769_cache.dat");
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

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Right after a fresh bind the service is usually not connected yet, so this only has an
        // effect when it is; the connection callback calls bindSeekBar again.
        bindSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved before the reference is dropped below, so progress and status changes
        // made on this screen persist.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected)
        {
            // The flags and reference are reset together so the next onStart binds again instead
            // of believing a connection still exists.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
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

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These views are found again on the next use instead of reusing the old references.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Links this screen to the playback service and brings the two playlists into agreement. The
     * rest of the callback is skipped if the binder no longer yields a service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Make sure the seekbar, play and stop options are set appropriately
            bindSeekBar();

            // Is the same playlist as the one we have chosen to display, currently active?
            if (playlist != null)
            {
                // Four cases: the service has no playlist, so it receives this one; it has an
                // equal playlist, so this screen adopts the service's instance; it has a different
                // idle playlist, so that is replaced; or a different playlist is preparing,
                // playing or paused and is left alone.
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(activePlaylist))
                {
                    playlist = activePlaylist;
                }
                else
                {
                    // Play state?
                    if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            activePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            activePlaylist.playbackState != AudioService.PlaybackState.Paused)
                    {
                        // Not currently playing, so just change the playlist over
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;
                    }
                }

                // Menu items that depend on the service, such as go-to-current-track, are
                // recomputed now that it is bound.
                supportInvalidateOptionsMenu();

                // When the service is paused on the item shown here, the time stops blinking and
                // stays steady.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    // The service is paused on the item shown here
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                // With no playlist on screen, the service's playlist is adopted only if it is
                // non-empty, uses the same player type, and names this screen's class or contains
                // its owner name; its current track is then loaded.
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null && activePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2)
                {
                    final String screenClassName = Podcast24769_Episode.this.getClass().getName();

                    if (screenClassName.equals(activePlaylist.activityClassName) || screenClassName.contains(activePlaylist.ownerName))
                    {
                        playlist = activePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The binding flag is left as it is; onStop resets it before the next onStart.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Links this screen to the audio cache service, loads the cache files, and refreshes status,
     * progress and menu items for the shown episode.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // Marked bound even if the reference is null, so onStart does not try to start and
            // bind again.
            audioCacheBound = true;

            if (audioCacheService != null)
            {
                // The shared cache file is selected first and this podcast's cache file is then
                // merged into it, so lookups see entries from both.
                audioCacheService.selectCache("audio_cache.dat");

                // Need to ensure we load the Podcast24769 cache into memory
                audioCacheService.loadAndMerge("Podcast24769_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

                        // When the player is on this track the live position from bindSeekBar is
                        // more accurate, so the saved progress is restored only otherwise.
                        boolean playingThisTrack = audioService != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                audioService.trackIndex == trackIndex;

                        if (!playingThisTrack)
                        {
                            updateProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Sends the intent to the service and binds it if needed. When already connected the seek bar
     * is refreshed at once; otherwise the connection callback refreshes it once the service
     * arrives.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!audioServiceConnected)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            bindSeekBar();
        }
    }

    /**
     * Handles cache broadcasts. Each branch looks only at its own action and ignores URIs other
     * than the shown file, then updates the status line and the download, cancel and delete items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24769_cache.dat")))
                {
                    updateCacheMenuItems();
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFileDownloading = fileUri.equals(getCurrentFileUri());
                    if (currentFileDownloading)
                    {
                        updateCacheMenuItems();
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        // A finished or already cached file no longer needs the download bar.
                        hideDownloadProgress();

                        updateCacheMenuItems();

                        // update status
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // update the progress for the downloaded file if it is current
                        if (fileUri != null && audioCacheService != null && playlist != null)
                        {
                            // The player's position is read only when it is on this track.
                            int progress = isPlayingThisTrack() ? audioService.getPosition() : -1;
                            if (progress != -1)
                            {
                                // When the shown file finishes downloading, the player's current
                                // position is saved together with the DOWNLOADED status. -1 stands
                                // for no player on this track, and then only the status changes.
                                audioCacheService.setProgressWithStatus(fileUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        // The deleted message shows first; the delayed task below replaces it with
                        // the real status once the player and cache have settled.
                        setStatusText(context.getString(R.string.status_deleted));

                        if (mainHandler != null)
                        {
                            // After 4500 ms the status comes from the player when it is playing or
                            // paused, and otherwise from the cache; the menu items are refreshed
                            // either way.
                            mainHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24769_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        updateCacheMenuItems();
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        // A message from the cache service is shown inside the error_message
                        // format; without one, the ERROR label is shown.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusText(message);
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        final String cacheStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (cacheStatus != null)
                        {
                            // The STATUS extra must name a CacheStatus constant, because valueOf
                            // throws for any other string.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(cacheStatus);

                            updateStatusText(status);

                            updateCacheMenuItems();
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Shows download progress and outcomes from the file downloader for the shown file only,
     * keeping the status line, progress bar and cache menu items in step.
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

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFileDownloading = fileUri.equals(getCurrentFileUri());
                    if (currentFileDownloading)
                    {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // A known total shows x of y text and a progress bar; an unknown total, 0
                        // or less, shows only the bytes received so far.
                        if (totalBytes > 0)
                        {
                            String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(message);

                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches the total, so a
                                // completed transfer leaves no full bar behind.
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(message);
                        }

                        updateCacheMenuItems();
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean currentFile = fileUri.equals(getCurrentFileUri());
                    if (currentFile)
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusText(message);
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        // A failed download also removes the progress bar so a partial bar is not
                        // left on screen.
                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }

                return;
            }
        }
    }

    /**
     * Follows the playback service: state changes, seek position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The state applies only when it comes from the same player type, the playlist's
                // current index is the shown track, and the broadcast item matches that entry. Any
                // other state change, such as another episode starting, resets this screen to a
                // stopped look.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // for any other string.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayButtons(newState == AudioService.PlaybackState.Playing);

                    // We're playing this track that's currently being viewed
                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        // Playing rebinds the seek bar, which also starts the one-second updater.
                        bindSeekBar();
                        startBlink();

                        updateStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (newState == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();

                        updateStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (newState == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback starts, go-to-current-track may need hiding or showing.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        // Check if "Goto Current Item" menu item should be present
                        updateGoToItemVisibility();
                    }
                }
                else
                {
                    // Another track or player owns the service, so this screen returns to a reset
                    // bar with the play button shown.
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Positions for other files are ignored, since this bar shows only the episode on
                // screen.
                if (isCurrentTrack(fileUri))
                {
                    int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    if (audioCacheService != null)
                    {
                        // Each reported position is saved, so leaving and reopening the screen
                        // resumes there.
                        audioCacheService.setProgress(fileUri, progress);
                    }
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Follows the player to its new track in this playlist, so this screen shows what the
                // service moved on to.
                if (newTrackIndex != trackIndex && isPlayingPlaylist())
                {
                    // Follows the player to its next track when it stays within this playlist.
                    loadTrack(newTrackIndex);
                }

                return;
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }

                return;
            }
        }
    }

    private void stopBlink()
    {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * The timer starts only once currentTimeView has been found, which happens on the first
     * setCurrentTime call; the view is made visible so blinking starts from a shown state.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time according to blinkOn and then flips the flag, so
     * the view alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Keeps the seek bar in step with the player. It reposts itself every 1000 ms while the
     * service is playing, performs one update while paused and then stops, and ends when the seek
     * bar or service reference is gone, as after onStop.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null)
            {
                if (audioService != null)
                {
                    if (audioService.isPlaying() || audioService.isPaused())
                    {
                        // Other tracks leave the bar alone, but the loop keeps running while the
                        // service plays, so it resumes updating if this track becomes current.
                        boolean playingThisTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                audioService.trackIndex == trackIndex;

                        if (playingThisTrack)
                        {
                            int position = audioService.getPosition();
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

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

}
