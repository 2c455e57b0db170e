/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download or delete it. In onStart the activity binds to an audio playback service and an audio
 * cache service, and it unbinds from both in onStop. Because those bindings arrive asynchronously
 * and are dropped on stop, most paths null-check the service references and fall back to
 * start-service intents or do nothing. Updates come back through three local broadcast receivers
 * registered in onStart, which filter events by the shown track's URI or index and refresh the
 * seek bar, status text, play and pause buttons, and cache menu items. The shown track is the pair
 * playlist plus trackIndex, and getCurrentFile derives its URI from them.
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

public class Podcast24706_Episode extends AndromoActivity {
    /**
     * Gates the download entries in both the context menu and the options menu. The static
     * initializer sets it to true, and nothing in this class changes it afterwards.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance and consulted by shouldShowAds to decide whether ads may be shown.
     */
    private static AndromoActivity.AdGate adsHelper;

    static {
        downloadsEnabled = true;
        adsHelper = new AndromoActivity.AdGate();
    }

    /**
     * Periodic task that toggles the current-time text on and off. startBlinking runs it while the
     * player is paused, and stopBlinking and onDestroy stop it.
     */
    private BlinkTimer blinkTask;
    private MenuItem cancelDownloadItem;
    /**
     * Null until the cache connection delivers the service and again after onStop or a disconnect,
     * so each use must check it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Live player reference, set in onServiceConnected and cleared in onStop or
     * onServiceDisconnected. Helpers such as isPlayingCurrentTrack return false while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager broadcastManager;
    private MenuItem gotoCurrentTrackItem;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only once a non-null service is obtained. serviceBindRequested is set before
     * bindService, so a second onStart while the first bind is still pending does not bind twice.
     * onStop resets both flags.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Unlike the audio flag, this is set even when the binder yields no service. It is paired with
     * cacheServiceBindRequested the same way serviceBound is paired with serviceBindRequested.
     */
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    /**
     * A value of -1 means not yet resolved. onCreate looks it up once, and showTrack passes it to
     * AppUtils.getActivityName for the analytics category.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is written to the
     * saved state under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /**
     * Flipped by the blink runnable after each visibility change, so successive ticks alternate
     * between hidden and shown.
     */
    private boolean timeCurrentVisible;
    /**
     * May be swapped for the service's own instance in onServiceConnected when both describe the
     * same playlist, so the activity sees the service's current index.
     */
    private Playlist playlist;
    private boolean showShareOption = true;
    /**
     * Starts as STREAM and is replaced in each onStart by the user's preference. The play button
     * and the plain Play context entry use it.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Used to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler;
    private int themeColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Self-rescheduling runnable that refreshes the seek bar once a second while the player is
     * playing this track.
     */
    private Runnable seekBarUpdater;
    private int headerColor;
    /**
     * Keeps onStart from issuing a second cache bind while an earlier one is still pending; onStop
     * clears it.
     */
    private boolean cacheServiceBindRequested;

    /**
     * The play button, and the buttons container while not playing, route here. Playback uses the
     * preferred mode and logs the same analytics event as the play context entries.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast24706_Episode.this.startPlayback(Podcast24706_Episode.this.playbackMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24706");
        }
    }

    /**
     * The pause button, and the buttons container while playing, route here. pausePlayback ignores
     * the tap unless the service is on this exact track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast24706_Episode.this.pausePlayback();
        }
    }

    /**
     * Builds every callback once so the same instances can be reused across repeated bind and
     * unbind cycles and receiver registrations.
     */
    public Podcast24706_Episode() {
        super();
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The text view is found lazily by setCurrentTime, so a tick before that does
                // nothing. With the flag false, the first tick hides the text and sets the flag
                // true; the next tick shows it again, and so on.
                if(Podcast24706_Episode.this.timeCurrentText != null) {
                    TextView view;
                    int visibility;
                    if(Podcast24706_Episode.this.timeCurrentVisible) {
                        view = Podcast24706_Episode.this.timeCurrentText;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = Podcast24706_Episode.this.timeCurrentText;
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    Podcast24706_Episode.this.timeCurrentVisible = !Podcast24706_Episode.this.timeCurrentVisible;
                }
            }
        });
        // A no-argument Handler is bound to the looper of the thread that constructs the activity.
        // The deletion receiver posts to it.
        this.handler = new Handler();
        this.themeColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, and get() may return null, as the
                // check below shows. In that case nothing is marked bound and the rest of the
                // setup is skipped.
                Podcast24706_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                if(Podcast24706_Episode.this.audioService == null) {
                    return;
                }

                Podcast24706_Episode.this.serviceBound = true;
                Podcast24706_Episode.this.updateSeekBar();
                // With no playlist of its own yet, the activity adopts the service's playlist only
                // if it is non-empty, the service runs player type 2, and the playlist belongs to
                // this class. Ownership means its activityClassName equals this class name, or
                // this class name contains its ownerName. Nothing is pushed to the service on this
                // path.
                if(Podcast24706_Episode.this.playlist == null) {
                    Playlist activePlaylist = Podcast24706_Episode.this.audioService.getPlaylist();
                    if((activePlaylist != null) && (activePlaylist.size() > 0)) {
                        if(Podcast24706_Episode.this.audioService.getPlayerType() == 2) {
                            String className = Podcast24706_Episode.this.getClass().getName();
                            if((className.equals(activePlaylist.activityClassName)) || (className.contains(activePlaylist.ownerName))) {
                                Podcast24706_Episode.this.playlist = activePlaylist;
                                Podcast24706_Episode.this.showTrack(Podcast24706_Episode.this.playlist.getCurrentIndex());
                            }
                        }
                    }

                    return;
                }

                // Reconciles the activity playlist with the service. For the same playlist, the
                // activity takes the service's instance, which carries live state. For a different
                // one, it hands over its own only when the service is not preparing, playing or
                // paused, so active playback elsewhere is left alone. A missing or empty service
                // playlist is always replaced.
                Playlist servicePlaylist = Podcast24706_Episode.this.audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(Podcast24706_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast24706_Episode.this.playlist = servicePlaylist;
                    }
                    else if((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        Podcast24706_Episode.this.audioService.setPlaylist(Podcast24706_Episode.this.playlist);
                        Podcast24706_Episode.this.audioService.playerType = 2;
                    }
                }
                else {
                    Podcast24706_Episode.this.audioService.setPlaylist(Podcast24706_Episode.this.playlist);
                    Podcast24706_Episode.this.audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again, now that the service is known, so the
                // go-to-current-track item can be recomputed.
                Podcast24706_Episode.this.supportInvalidateOptionsMenu();
                // After reattaching to a service that is paused on this same track and item,
                // blinking is resumed so the page shows the paused state it missed while unbound.
                if((Podcast24706_Episode.this.audioService != null) && (Podcast24706_Episode.this.playlist.getCurrentIndex() == Podcast24706_Episode.this.trackIndex) && (Podcast24706_Episode.this.audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = Podcast24706_Episode.this.playlist.getCurrentItem();
                    if((currentItem != null) && (currentItem.isSameAs(Podcast24706_Episode.this.audioService.getCurrentItem()))) {
                        Podcast24706_Episode.this.startBlinking();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Runs when the service is lost unexpectedly. serviceBindRequested stays set here,
                // so onStart does not rebind until onStop clears it.
                Podcast24706_Episode.this.serviceBound = false;
                Podcast24706_Episode.this.audioService = null;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                boolean playingThisTrack;
                Podcast24706_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Podcast24706_Episode.this.cacheServiceBound = true;
                if(Podcast24706_Episode.this.audioCacheService != null) {
                    // Selects the shared cache file first and then merges this podcast's own file
                    // into it. onStart repeats the same two calls in the same order when the
                    // service is already bound.
                    Podcast24706_Episode.this.audioCacheService.selectCache("audio_cache.dat");
                    Podcast24706_Episode.this.audioCacheService.loadAndMerge("Podcast24706_cache.dat");
                    if(Podcast24706_Episode.this.playlist != null) {
                        AudioItem item = Podcast24706_Episode.this.playlist.getItem(Podcast24706_Episode.this.trackIndex);
                        if(item != null) {
                            Podcast24706_Episode.this.refreshCacheStatus(item.uri);
                            // Saved progress is restored only when the player is not on this exact
                            // playlist and track. Otherwise the live position from updateSeekBar
                            // and POSITION_CHANGED broadcasts takes precedence.
                            if((Podcast24706_Episode.this.audioService == null) || ((!Podcast24706_Episode.this.playlist.isSamePlaylist(Podcast24706_Episode.this.audioService.getPlaylist())) || (Podcast24706_Episode.this.audioService.trackIndex != Podcast24706_Episode.this.trackIndex))) {
                                playingThisTrack = false;
                            }
                            else {
                                playingThisTrack = true;
                            }

                            if(!playingThisTrack) {
                                Podcast24706_Episode.this.restoreSavedProgress(item.uri);
                            }
                        }

                        // Menu visibility is refreshed here only when a playlist is present;
                        // otherwise the items keep their current state.
                        Podcast24706_Episode.this.updateCacheMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Podcast24706_Episode.this.cacheServiceBound = false;
                Podcast24706_Episode.this.audioCacheService = null;
            }
        };
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                // Acts only while the service is playing or paused. The bar moves only when the
                // service is on this playlist and track, and a position of 0 or less shows 0:00.
                // The loop re-posts itself only while playing, so a pause ends it and
                // updateSeekBar starts a new one.
                if((Podcast24706_Episode.this.seekBar != null) && (Podcast24706_Episode.this.audioService != null)) {
                    if((Podcast24706_Episode.this.audioService.isPlaying()) || (Podcast24706_Episode.this.audioService.isPaused())) {
                        boolean samePlaylist = (Podcast24706_Episode.this.playlist != null) && (Podcast24706_Episode.this.playlist.isSamePlaylist(Podcast24706_Episode.this.audioService.getPlaylist()));
                        boolean currentTrack = samePlaylist && (Podcast24706_Episode.this.audioService.trackIndex == Podcast24706_Episode.this.trackIndex);

                        if(currentTrack) {
                            int position = Podcast24706_Episode.this.audioService.getPosition();
                            if(position > 0) {
                                Podcast24706_Episode.this.seekBar.setProgress(position);
                                Podcast24706_Episode.this.setCurrentTime(TimeFormatter.format(position));
                            }
                            else {
                                Podcast24706_Episode.this.seekBar.setProgress(0);
                                Podcast24706_Episode.this.setCurrentTime("0:00");
                            }
                        }

                        if(Podcast24706_Episode.this.audioService.isPlaying()) {
                            // Posted on the seek bar view. Once onStop nulls the field, the next
                            // run fails the first check and the loop ends.
                            Podcast24706_Episode.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Prefers what the cache reports for the file and uses the caller's fallback only when the
     * cache has nothing, meaning NONE or no bound service. For example, a playing file the cache
     * marks DOWNLOADED shows DOWNLOADED, while an unknown file shows the fallback PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status;
        if(this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(filename);
        }
        else {
            status = CacheItem.CacheStatus.NONE;
        }

        if(status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return fallback;
    }

    /**
     * A color of -1 asks for the text color of the toolbar theme attribute instead, so -1 cannot
     * be applied as a literal color. If that attribute resolves to 0, themeColor keeps its
     * previous value. The result tints the play and pause icons with SRC_IN and colors the time,
     * status, track and date texts.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = color;
            }
        }
        else {
            this.themeColor = color;
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.status_text);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Ids 11 to 19 are the ones added in onCreateContextMenu. Download-and-play (11), stream (14)
     * and play (15) break out of the switch to log an analytics event. Every other entry returns
     * true directly without logging, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            // Download and play. The PendingIntent built by Podcast24706 will later start this
            // track. A fresh code from RequestCodes.next keeps it from matching an earlier
            // PendingIntent with the same intent.
            case 11: {
                if(this.playlist == null) {
                    return true;
                }

                AudioItem track = this.playlist.getItem(this.trackIndex);
                if(track == null) {
                    return true;
                }

                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast24706.buildPlayPendingIntent(this, this.playlist, this.trackIndex, track.title, requestCode);
                // With a bound cache service the download is started directly. Otherwise a
                // DOWNLOAD start-service intent carries the URI, the autoplay flag and the
                // PendingIntent, so the request still works before binding completes.
                if(this.audioCacheService != null) {
                    this.audioCacheService.startDownloadWithAutoplay(this.getCurrentFile(), false, true, playIntent);
                }
                else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                    this.startService(downloadIntent);
                }

                break;
            }
            // Plain download. It takes the same direct-or-intent route as entry 11, but with
            // autoplay false and no PendingIntent.
            case 12: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.startDownload(this.getCurrentFile(), false);
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            }
            // Cancelling needs the bound service. Without it the choice is consumed and nothing
            // happens.
            case 13: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }

                return true;
            }
            // Streams even when the preferred mode is download.
            case 14: {
                this.startPlayback(PlayMode.STREAM);
                break;
            }
            case 15: {
                this.startPlayback(this.playbackMode);
                break;
            }
            // Pauses only when the service is on this exact track; otherwise the choice is
            // consumed silently.
            case 16: {
                if(this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }

                return true;
            }
            // The stop request goes to the audio service as a STOP start-service intent. It is
            // sent whenever the service holds this playlist, on whatever track.
            case 17: {
                if(this.isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            }
            // Rewinds the player to 0 and clears the stored progress of the playlist's current
            // item, which may differ from the shown track. The bar and time text are reset only
            // when the shown track is the one in the player. The options-menu rewind does the
            // same.
            case 18: {
                if(this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if((this.getSeekBar() != null) && (this.isPlayingCurrentTrack())) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            }
            // Deletes the cached copy of the shown file, through the bound service or a DELETE
            // start-service intent when unbound.
            case 19: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(this.getCurrentFile());
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }

                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Reached only by entries 11, 14 and 15, which all start playback.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24706");
        return true;
    }

    /**
     * Inflates the playback controls, wires the buttons and their long-press menus, and resolves
     * which track to show. It then loads the banner ad and applies the theme colors. Services and
     * receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24706_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            // Passing -1, which is View.NO_ID, to setInflatedId lets the inflated layout keep its
            // own id, so the later findViewById calls on play, pause and buttons still resolve.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control also gets a context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if(this.sourceId == -1) {
            this.sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706");
        }

        // Restores the shown index written by onSaveInstanceState. It is displayed here only if a
        // playlist already exists; otherwise onStart shows it after loading the playlist.
        if(savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if((this.playlist != null) && (this.trackIndex != -1)) {
                this.showTrack(this.trackIndex);
            }
        }

        // Only when a playlist exists but no index is known is the launching intent's TRACK_INDEX
        // used, with the playlist taken from Podcast24706_PlaylistManager. An absent extra gives
        // -1, which showTrack ignores.
        if((this.playlist != null) && (this.trackIndex == -1)) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24706_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the given audio stream while this activity is in
        // front.
        this.setVolumeControlStream(3);
        // -1 asks applyThemeColor to derive the color from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and player state. Nothing but the header
     * is added unless the cache service is bound and a playlist exists. addMenuItem skips ids
     * already present, so no entry appears twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if((this.audioCacheService != null) && (this.playlist != null)) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // First branch: a remote item that is not cached. Download entries appear only when
            // downloads are enabled and the status allows a new download, and cancel appears while
            // the file is queued or downloading.
            if((item != null) && (item.isRemote()) && !this.audioCacheService.isCached(this.getCurrentFile())) {
                if((Podcast24706_Episode.downloadsEnabled) && (this.isDownloadable(this.getCurrentFile()))) {
                    Podcast24706_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    Podcast24706_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(this.isQueuedOrDownloading(this.getCurrentFile())) {
                    Podcast24706_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String file = this.getCurrentFile();
                boolean canStream = false;
                if(this.audioCacheService != null) {
                    CacheItem.CacheStatus status = this.audioCacheService.getStatus(file);
                    // Streaming is offered only when the file is in none of the active or cached
                    // states. For example, QUEUED or NONE offers Stream, while DOWNLOADING or
                    // PAUSED does not.
                    canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
                }

                if(canStream) {
                    Podcast24706_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service playing this exact track. Stop also accepts a paused
                // player on the same track.
                if((this.isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
                    Podcast24706_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if((this.isPlayingCurrentTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                    Podcast24706_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Second branch: a local or cached item, or no item. Without a service
                // isPlayingCurrentTrack is false, so Play is always offered. With a service, Play
                // is hidden only while this track is actually playing.
                if(this.audioService == null) {
                    if(!this.isPlayingCurrentTrack()) {
                        Podcast24706_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if((!this.isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
                        Podcast24706_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if((this.isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
                        Podcast24706_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if((this.isPlayingCurrentTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                        Podcast24706_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar shows any progress, whether live or restored from
            // storage.
            if((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
                Podcast24706_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file of the shown track, in either branch.
            if(this.audioCacheService.isCached(this.getCurrentFile())) {
                Podcast24706_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items whose visibility is later toggled by onPrepareOptionsMenu,
     * updateGotoTrackItem and updateCacheMenuItems. The share item is promoted to the action bar
     * with an icon, or removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink task so its runnable no longer touches the views of a destroyed
        // activity.
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Handles a new launch while the activity already exists. The stored intent is replaced so a
     * later getIntent sees the new TRACK_INDEX, and the manager's current playlist replaces the
     * held one when it is non-null. A missing index leaves the shown track as it is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast24706_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) {
                this.showTrack(index);
            }
        }
    }

    /**
     * Only share and preferences fall through to startActivity at the end. Every other handled
     * item returns true itself, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.share: {
                // The subject defaults to the activity title. With a playlist present it is
                // replaced by shareText, which stays empty when the shown index has no item.
                String shareText = "";
                String subject = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(this.trackIndex);
                    if(track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String pubDate = track.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

                        // Details in parentheses are added when any of artist, album or date is
                        // present, in that order and separated by commas. For example, title Ep 1
                        // with artist A and album B becomes Ep 1 (A, B). A date that DateParser
                        // cannot parse is left out.
                        if(hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if(hasArtist) {
                                details = details + artist;
                                if(hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if(hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null) {
                                        // The date is formatted as an abbreviated date without a
                                        // time, following the device locale.
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum) {
                                details = details + album;
                                if(hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if(date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = details + ")";
                        }

                        // The shared line is the decorated title, a space, and the track URI.
                        shareText = title + " " + track.uri;
                    }

                    subject = shareText;
                }

                // A plain-text SEND intent whose text is the listening_to string formatted with
                // the subject. It is started directly at the end of the method.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, subject));
                break;
            }
            case R.id.rewind: {
                if(this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if((this.getSeekBar() != null) && (this.isPlayingCurrentTrack())) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            }
            // Jumps to the playlist's current index, the one the player is on. The toast tells
            // apart a missing playlist from a playlist without a current track.
            case R.id.goto_current_track: {
                if(this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }
                }

                int message = R.string.error_no_playlist;
                if(this.playlist != null) {
                    message = R.string.no_current_track;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download without autoplay, the same as context entry 12.
            case R.id.download: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.startDownload(this.getCurrentFile(), false);
                }
                else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }

                return true;
            }
            case R.id.delete: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(this.getCurrentFile());
                }
                else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    this.startService(deleteIntent);
                }

                return true;
            }
            // Cancel works only with a bound cache service; otherwise the tap is consumed.
            case R.id.cancel_download: {
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }

                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // The stop request is sent only while the service holds this playlist.
            case R.id.stop: {
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        // Reached only by share and preferences, each of which set intent above.
        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist, the playlist has a
     * current index, and that index is not the one shown. The download, cancel and delete items
     * need downloads enabled, a bound cache service and a playlist; otherwise all three are
     * hidden. Here cancel also shows for a queued file.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.gotoCurrentTrackItem != null) {
            if((this.playlist != null) && (this.audioService != null)) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != this.trackIndex));
            }
            else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        if((Podcast24706_Episode.downloadsEnabled) && ((this.audioCacheService != null) && (this.playlist != null))) {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel apply only to a remote item not yet cached. Delete needs a
            // remote item that is cached.
            boolean eligible = (item != null) && (item.isRemote()) && !this.audioCacheService.isCached(file);

            if(this.downloadItem != null) {
                this.downloadItem.setVisible(eligible && this.isDownloadable(file));
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(eligible && this.isQueuedOrDownloading(file));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible((item != null) && (item.isRemote()) && this.audioCacheService.isCached(file));
            }
        }
        else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity shows the same episode.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * The order matters. The playlist and shown track are settled first, then the play mode is
     * read, both services are bound, and the receivers are registered. updateSeekBar runs last,
     * when the earlier state is in place.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Podcast24706_PlaylistManager supplies the playlist when none is held. A known index wins
        // over the intent's TRACK_INDEX, and -1 from either source shows nothing.
        if(this.playlist == null) {
            this.playlist = Podcast24706_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            if(this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }

        this.playbackMode = PodcastPreferences.getPlayMode(this);
        // The bind intent carries the START action and player type 2, and BIND_AUTO_CREATE creates
        // the service if needed.
        if((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if((!this.cacheServiceBound) && (!this.cacheServiceBindRequested)) {
            this.cacheServiceBindRequested = true;
            // Starting the cache service before binding keeps it running on its own after
            // unbindService. BIND_IMPORTANT raises the priority of the bound service.
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if((this.cacheServiceBound) && (this.audioCacheService != null)) {
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast24706_cache.dat");
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so each start and stop pair registers it exactly once.
        if(this.audioServiceReceiver == null) {
            // Adding DEFAULT to the filter lets broadcasts that carry that category still match,
            // while intents without categories match anyway.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if(this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if(this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if(this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // Looks the seek bar up again, since onStop cleared it, and shows live or saved progress
        // as far as the current bindings allow.
        this.updateSeekBar();
    }

    /**
     * Asks the cache to save while the bound instance is still available, then unbinds both
     * services and clears their flags so the next onStart binds afresh. Unregistering the
     * receivers stops updates to a page that is not visible. Nulling statusText and seekBar forces
     * fresh lookups and ends the seek-bar loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindRequested = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Starting the service first keeps it playing beyond the binding. When not yet bound, the bind
     * triggers onServiceConnected, which refreshes the UI. When already bound, no callback comes,
     * so the seek bar is refreshed here directly.
     */
    private void startAndBindService(Intent intent) {
        this.startService(intent);
        if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        this.updateSeekBar();
    }

    /**
     * Adds the entry only if the id is not in the menu yet, so repeated calls with the same id
     * leave a single item.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label. The text
     * view is looked up lazily because onStop clears it.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar is visible only while progress is below max. For example, 50 of 100 shows it and 100
     * of 100 hides it, as does 0 of 0.
     */
    private void showDownloadProgress(int progress, int max) {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the position is known, it is saved together with the status. The position is -1
     * whenever the audio service is not on the shown track; then only the status is written and
     * stored progress is left alone.
     */
    private void saveDownloadedState(String file, CacheItem.CacheStatus status) {
        // Nothing is recorded unless a file name, a bound cache service and a playlist are all
        // present.
        if((file != null) && (this.audioCacheService != null) && (this.playlist != null)) {
            int position;
            if(this.isPlayingCurrentTrack()) {
                position = this.audioService.getPosition();
            }
            else {
                position = -1;
            }

            if(position != -1) {
                this.audioCacheService.setProgressWithStatus(file, position, status);
                return;
            }

            this.audioCacheService.setStatus(file, status);
        }
    }

    /**
     * Applies a state broadcast by the player. Playing refreshes the bar, which restarts the
     * one-second loop, and stops blinking. Paused starts blinking. Preparing shows buffering only
     * for a remote file that is not cached, and other non-Stopped states change nothing more.
     * Stopped clears progress. syncPlayerState applies the same rules to the state it reads from
     * the service.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        this.updatePlayButtons(state == AudioService.PlaybackState.Playing);
        if(state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.stopBlinking();
            this.updateStatusText(this.resolveCacheStatus(this.getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            return;
        }

        if(state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            this.updateStatusText(CacheItem.CacheStatus.PAUSED);
            return;
        }

        // Checked before Stopped so that the Stopped handling below the block runs only for that
        // state.
        if(state != AudioService.PlaybackState.Stopped) {
            if(state == AudioService.PlaybackState.Preparing) {
                this.stopBlinking();
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if((item != null) && (item.isRemote()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(item.uri)))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }

            return;
        }

        this.resetProgress();
        this.stopBlinking();
        // Under STOPPED the status line is blank, unless the cache reports something else, such as
        // DOWNLOADED.
        this.updateStatusText(this.resolveCacheStatus(this.getCurrentFile(), CacheItem.CacheStatus.STOPPED));
    }

    /**
     * Does nothing unless the shown index is valid in the playlist. A bound service first receives
     * the playlist, player type 2 and autoplay. Local files and assets play directly, and live
     * streams take no branch here. Remote items need the cache service: a cached copy plays,
     * STREAM mode streams, and any other mode starts a download once storage is available.
     */
    private void startPlayback(PlayMode playMode) {
        if((this.playlist != null) && (this.playlist.isValidIndex(this.trackIndex))) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item == null) {
                return;
            }

            if((item.isLocalFile()) || (item.isAsset())) {
                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                // The bar holds either the live position or the restored progress, so playback
                // resumes there. For example, a bar at 120000 sends SEEK_TO 120000 and stores the
                // same value as progress.
                int position = this.getSeekPosition();
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                if(this.audioCacheService != null) {
                    this.audioCacheService.setProgress(item.uri, position);
                }

                this.updateStatusText(CacheItem.CacheStatus.PLAYING);
                this.startAndBindService(playIntent);
                return;
            }

            if(!item.isLiveStream()) {
                if(item.isRemote()) {
                    if(this.audioCacheService != null) {
                        if(this.audioCacheService.isCached(item.uri)) {
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = this.getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            this.audioCacheService.setProgress(item.uri, position);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            // A cached copy normally shows PLAYING. It shows STREAMING only when
                            // the service is already streaming this same file.
                            if((this.audioService != null) && (this.isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming())) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }

                            this.updateStatusText(status);
                            this.startAndBindService(playIntent);
                            return;
                        }

                        if(playMode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = this.getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            this.audioCacheService.setProgress(item.uri, position);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            // Streaming normally shows STREAMING. It shows PLAYING when the
                            // service is already playing this file from a local copy.
                            if((this.audioService != null) && (this.isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isPlayingLocalFile())) {
                                status = CacheItem.CacheStatus.PLAYING;
                            }

                            this.updateStatusText(status);
                            this.startAndBindService(playIntent);
                            return;
                        }

                        // In download mode the seek position is saved first so it is there when
                        // the downloaded file plays. The second argument is true here, while the
                        // plain download actions pass false. When the status does not allow a
                        // download, for example while QUEUED, the tap does nothing.
                        if(this.isDownloadable(item.uri)) {
                            String url = item.uri;
                            if((url != null) && (url.length() > 0)) {
                                if(StorageUtils.isExternalStorageAvailable()) {
                                    this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
                                    boolean started = this.audioCacheService.startDownload(url, true);
                                    if(!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. The buttons container switches its
     * click action to match: while playing, the pause button is shown and a tap on the container
     * pauses.
     */
    private void updatePlayButtons(boolean audioPlaying) {
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            View.OnClickListener listener = !audioPlaying ? this.playClickListener : this.pauseClickListener;
            this.buttonsView.setOnClickListener(listener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility((!audioPlaying) ? View.VISIBLE : View.GONE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility((!audioPlaying) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns false without a cache service or while the file is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status, including NONE, PAUSED and STREAMING, allows a download.
     */
    private boolean isDownloadable(String filename) {
        if(this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = this.audioCacheService.getStatus(filename);
        if(((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) || ((status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING))) {
            return false;
        }

        return true;
    }

    /**
     * Displays the item at index and makes it the shown track. A missing playlist or an index with
     * no item leaves trackIndex and the screen unchanged. After the texts, it refreshes cache
     * status, saved progress, menu items and player state, in that order.
     */
    private void showTrack(int index) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parseable date is shown as a relative span at minute resolution with
                // abbreviated units and month. An unparseable one is shown exactly as stored.
                if((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if(date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView) this.findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) this.findViewById(R.id.track_text);
                if((this.trackIndex != -1) && (this.playlist != null)) {
                    // Shown as one-based position of total. Index 0 in a playlist of 12 displays
                    // as 1 of 12.
                    String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if(trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) this.findViewById(R.id.date_text);
                if((dateText != null) && (dateText.length() > 0)) {
                    if(dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if(dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
                if(descriptionView != null) {
                    descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);
                if("".length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The download bar stays up only while this file is DOWNLOADING, so a bar left
                // over from another track is hidden.
                this.refreshCacheStatus(item.uri);
                if(this.getItemStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // The item duration is in seconds, while the bar runs in milliseconds. For
                // example, 1800 seconds sets the max to 1800000.
                if(item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Saved progress is shown first. syncPlayerState then overrides it with the live
                // position when the player is playing this track.
                this.restoreSavedProgress(item.uri);

                this.updateGotoTrackItem();
                this.updateCacheMenuItems();
                this.syncPlayerState();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Only DOWNLOADING counts here; a queued file does not.
     */
    private boolean isDownloading(String filename) {
        if(this.audioCacheService == null) {
            return false;
        }

        return this.audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if(this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = this.audioCacheService.getStatus(filename);
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Null or empty names never match. This matters because getCurrentFile returns an empty string
     * when no track is shown.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0) && filename.equals(this.getCurrentFile());
    }

    private CacheItem.CacheStatus getItemStatus(String filename) {
        if(this.audioCacheService != null) {
            return this.audioCacheService.getStatus(filename);
        }

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Writes free text such as buffering, byte counts or error messages, bypassing the status
     * labels used by updateStatusText.
     */
    private void setStatusMessage(String message) {
        if(this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    private void refreshCacheStatus(String filename) {
        if(this.audioCacheService != null) {
            this.updateStatusText(this.audioCacheService.getStatus(filename));
        }
    }

    /**
     * Fills the bar from the progress the cache stored for the file. Without a cache service the
     * bar is left as it is.
     */
    private void restoreSavedProgress(String filename) {
        if(this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(filename);
            // Only positive stored progress moves the bar; zero resets it to the start.
            if((progress > 0) && (this.getSeekBar() != null)) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.format(progress));
            }
            else {
                this.resetProgress();
            }
        }
    }

    private void setTotalTime(String time) {
        if(this.timeTotalText == null) {
            this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }

        if(this.timeTotalText != null) {
            this.timeTotalText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if(this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentText != null) {
            this.timeCurrentText.setText(time);
        }
    }

    /**
     * Looks the view up only when the field is null, for example after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * True whenever the service holds an equivalent playlist, whether it is playing, paused or
     * stopped, and on any track.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown one, without consulting the
     * service.
     */
    private boolean isCurrentTrackSelected() {
        return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
    }

    /**
     * True when the service holds this playlist and its track index is the shown one, including
     * while it is paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex);
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, so the stored status is
     * already in place when broadcasts arrive. It does nothing unless the service is on this exact
     * track.
     */
    private void pausePlayback() {
        if((this.audioService != null) && (this.playlist != null)) {
            boolean currentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex);

            if(currentTrack) {
                if(this.audioCacheService != null) {
                    this.audioCacheService.setStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }
        }
    }

    /**
     * Returns the bar's current value in milliseconds, or 0 when there is no bar.
     */
    private int getSeekPosition() {
        if(this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or item.
     * Broadcast filters compare against this value.
     */
    private String getCurrentFile() {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Invalidates the menu only when the wanted visibility differs from the current one, so
     * repeated calls cost nothing. The item shows when this playlist is in the player and its
     * current track is not the one on screen.
     */
    private void updateGotoTrackItem() {
        if(this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            boolean shouldShow = (this.audioService != null) && (this.trackIndex != -1) && (this.isPlaylistPlaying()) && (!this.isCurrentTrackSelected());

            if(visible != shouldShow) {
                this.gotoCurrentTrackItem.setVisible(shouldShow);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility. Unlike onPrepareOptionsMenu, it does not
     * check downloadsEnabled, and cancel here shows only while DOWNLOADING. Without a cache
     * service or playlist, all three are hidden. The menu is invalidated only if something
     * changed.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if((this.audioCacheService != null) && (this.playlist != null)) {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean eligible = (item != null) && (item.isRemote()) && !this.audioCacheService.isCached(file);

            if(this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean shouldShow = eligible && this.isDownloadable(file);
                if(visible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean shouldShow = eligible && this.isDownloading(file);
                if(visible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if(this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean shouldShow = (item != null) && (item.isRemote()) && this.audioCacheService.isCached(file);
                if(visible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        }
        else {
            if((this.downloadItem != null) && (this.downloadItem.isVisible())) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if((this.deleteItem != null) && (this.deleteItem.isVisible())) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if(changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pulls the current state from the bound service instead of waiting for a broadcast, and
     * applies the same rules as applyPlaybackState. It does nothing while unbound.
     */
    private void syncPlayerState() {
        if(this.audioService != null) {
            this.updatePlayButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            if(state == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.stopBlinking();
                this.updateStatusText(this.resolveCacheStatus(this.getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                return;
            }

            if(state == AudioService.PlaybackState.Paused) {
                this.startBlinking();
                this.updateStatusText(CacheItem.CacheStatus.PAUSED);
                return;
            }

            if(state != AudioService.PlaybackState.Stopped) {
                if(state == AudioService.PlaybackState.Preparing) {
                    this.stopBlinking();
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        boolean buffering = (item != null) && (item.isRemote()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(item.uri)));

                        if(buffering) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }
                    }
                }

                return;
            }

            this.resetProgress();
            this.stopBlinking();
            this.updateStatusText(this.resolveCacheStatus(this.getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        }
    }

    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        // The time text is reset even when no seek bar exists.
        this.setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again, unlike getSeekBar, and does nothing without both a bar and a
     * service. If the player is unprepared or on another track, the bar shows saved progress.
     * Otherwise it shows the live position and duration and starts the one-second loop while
     * playing. The button state is set from the same check.
     */
    private void updateSeekBar() {
        boolean currentTrack;
        int position;
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if((this.seekBar != null) && (this.audioService != null)) {
            Playlist currentPlaylist = this.playlist;
            if((currentPlaylist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex)) {
                currentTrack = true;
            }
            else {
                currentTrack = false;
            }

            if((!this.audioService.isPrepared()) || (!currentTrack)) {
                AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                if((this.audioCacheService == null) || (item == null)) {
                    this.seekBar.setProgress(0);
                }
                else {
                    int savedProgress = this.audioCacheService.getProgress(item.uri);
                    if(savedProgress > 0) {
                        this.seekBar.setProgress(savedProgress);
                        this.setCurrentTime(TimeFormatter.format(savedProgress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
            }
            else {
                // The player's duration becomes the bar max in the same units as the position, and
                // 0 or less displays as 0:00.
                this.seekBar.setMax(this.audioService.getDuration());
                position = this.audioService.getPosition();
                if(position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                position = this.audioService.getDuration();
                if(position > 0) {
                    this.setTotalTime(TimeFormatter.format(position));
                }
                else {
                    this.setTotalTime("0:00");
                }

                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            }

            // Only drags by the user count. The player seeks only when it is on this exact track,
            // but the time text and stored progress always follow the drag, so a later play
            // resumes there.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    boolean playingThisTrack;
                    if((fromUser) && (Podcast24706_Episode.this.audioService != null)) {
                        if((Podcast24706_Episode.this.playlist == null) || (!Podcast24706_Episode.this.playlist.isSamePlaylist(Podcast24706_Episode.this.audioService.getPlaylist())) || (Podcast24706_Episode.this.audioService.trackIndex != Podcast24706_Episode.this.trackIndex)) {
                            playingThisTrack = false;
                        }
                        else {
                            playingThisTrack = true;
                        }

                        if(playingThisTrack) {
                            Podcast24706_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast24706_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        if(Podcast24706_Episode.this.audioCacheService != null) {
                            Podcast24706_Episode.this.audioCacheService.setProgress(Podcast24706_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing and it is this track.
            this.updatePlayButtons(this.audioService.isPlaying() ? currentTrack : false);
        }
    }

    /**
     * Forces the time text back to visible, so stopping the blink halfway through does not leave
     * it hidden.
     */
    private void stopBlinking() {
        if((this.blinkTask != null) && (this.timeCurrentText != null)) {
            this.blinkTask.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * A header color of -1 leaves both header backgrounds unchanged. The title color always goes
     * to applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int titleColor) {
        if(headerColor != -1) {
            this.headerColor = headerColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }

            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if(layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }
        }

        this.applyThemeColor(titleColor);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Podcast24706_Episode.adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the content banner after the base class has done its own ad loading, in the same
        // way as onCreate.
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24706_activity_title);
    }

    @Override
    protected final String getActivityType() {
        // The same string serves as the analytics category for play events.
        return "Podcast Episode";
    }

    /**
     * Reacts only to downloader broadcasts about the shown file, matched through getCurrentFile.
     * Progress updates the text, the bar and the menus, while cancel and error hide the bar and
     * restore the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    // With a known total, both the text and the bar show progress. The long byte
                    // counts are converted by toProgressUnits because a ProgressBar takes ints.
                    // With an unknown total, only the downloaded byte count is shown.
                    if(totalBytes > 0L) {
                        Podcast24706_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast24706_Episode.this.showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else {
                        Podcast24706_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast24706_Episode.this.updateCacheMenuItems();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                    Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    Podcast24706_Episode.this.hideDownloadProgress();
                    Podcast24706_Episode.this.updateCacheMenuItems();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A supplied message is shown inside error_message; without one, the generic
                    // ERROR label is used.
                    if((errorMessage != null) && (errorMessage.length() > 0)) {
                        Podcast24706_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    Podcast24706_Episode.this.hideDownloadProgress();
                    Podcast24706_Episode.this.updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts about the shown file. After the LOADED and DOWNLOADING checks, the
     * inverted condition sends every action except DOWNLOADED and ALREADY_IN_CACHE into the inner
     * chain, so those two reach the final else.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Refreshes menus only for the two cache files this activity selects and merges.
                if((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24706_cache.dat"))) {
                    Podcast24706_Episode.this.updateCacheMenuItems();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                    Podcast24706_Episode.this.updateCacheMenuItems();
                }
            }
            else if(!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                    String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                        Podcast24706_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms. Then the status returns to
                        // PLAYING or PAUSED if the player is in that state, or otherwise to the
                        // cache status of the file, and the menus are refreshed.
                        if(Podcast24706_Episode.this.handler != null) {
                            Runnable restoreStatus = new Runnable() {
                                @Override
                                public final void run() {
                                    if(Podcast24706_Episode.this.audioService != null) {
                                        if(Podcast24706_Episode.this.audioService.isPlaying()) {
                                            Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if(Podcast24706_Episode.this.audioService.isPaused()) {
                                            Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if(Podcast24706_Episode.this.audioCacheService != null) {
                                            Podcast24706_Episode.this.updateStatusText(Podcast24706_Episode.this.audioCacheService.getStatus(Podcast24706_Episode.this.getCurrentFile()));
                                        }
                                    }
                                    else if(Podcast24706_Episode.this.audioCacheService != null) {
                                        Podcast24706_Episode.this.updateStatusText(Podcast24706_Episode.this.audioCacheService.getStatus(Podcast24706_Episode.this.getCurrentFile()));
                                    }

                                    Podcast24706_Episode.this.updateCacheMenuItems();
                                }
                            };
                            Podcast24706_Episode.this.handler.postDelayed(restoreStatus, 4500L);
                        }

                        Toast.makeText(Podcast24706_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                        Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        Podcast24706_Episode.this.updateCacheMenuItems();
                    }
                }
                else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                    String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            Podcast24706_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        Podcast24706_Episode.this.updateCacheMenuItems();
                    }
                }
                else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // This action names the file in the FILE extra rather than FROM_URI.
                    // Enum.valueOf throws IllegalArgumentException for a name
                    // CacheItem.CacheStatus does not define.
                    String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                    if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if(statusName != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            Podcast24706_Episode.this.updateStatusText(status);
                            Podcast24706_Episode.this.updateCacheMenuItems();
                        }
                    }
                }
            }
            else {
                // Covers both DOWNLOADED and ALREADY_IN_CACHE. saveDownloadedState also stores the
                // live position when the player is on this track.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if((file != null) && (file.length() > 0) && (file.equals(Podcast24706_Episode.this.getCurrentFile()))) {
                    Podcast24706_Episode.this.hideDownloadProgress();
                    Podcast24706_Episode.this.updateCacheMenuItems();
                    Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    Podcast24706_Episode.this.saveDownloadedState(file, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts onto this page. State changes for another player, playlist
     * position or item return the page to idle. Position updates are matched by file, and track
     * changes move the page along with the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // State is applied only for player type 2 when the playlist's current index is the
                // shown one and the broadcast item matches the playlist's current item. Any other
                // state broadcast resets the bar, shows the play button and stops blinking.
                if((playerType == 2) && (Podcast24706_Episode.this.playlist != null) && (currentItem != null) && (Podcast24706_Episode.this.playlist.getCurrentIndex() == Podcast24706_Episode.this.trackIndex) && (currentItem.isSameAs(Podcast24706_Episode.this.playlist.getCurrentItem()))) {
                    Podcast24706_Episode.this.applyPlaybackState(AudioService.PlaybackState.valueOf(state));
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast24706_Episode.this.updateGotoTrackItem();
                    }
                }
                else {
                    Podcast24706_Episode.this.resetProgress();
                    Podcast24706_Episode.this.updatePlayButtons(false);
                    Podcast24706_Episode.this.stopBlinking();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Updates the bar and time text and stores the position, so leaving and returning
                // later resumes at the latest point.
                if(Podcast24706_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if(Podcast24706_Episode.this.getSeekBar() != null) {
                        Podcast24706_Episode.this.seekBar.setProgress(position);
                        Podcast24706_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    }

                    if(Podcast24706_Episode.this.audioCacheService != null) {
                        Podcast24706_Episode.this.audioCacheService.setProgress(file, position);
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only when it holds this playlist and the
                // index differs from the shown one.
                if((index != Podcast24706_Episode.this.trackIndex) && (Podcast24706_Episode.this.isPlaylistPlaying())) {
                    Podcast24706_Episode.this.showTrack(index);
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && (Podcast24706_Episode.this.audioService != null)) {
                Podcast24706_Episode.this.updateStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }
}
