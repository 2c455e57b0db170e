/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, a download
 * progress bar, status text and context and options menus for streaming, downloading, deleting,
 * rewinding and stopping. onStart takes the playlist from Podcast24812_PlaylistManager and the
 * track index from saved state or the launching intent. It then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. The two ServiceConnection
 * callbacks fill in audioService and cacheService, which onStop clears again, so nearly every
 * method checks them for null first. User actions send intents to AudioService or call the cache
 * service directly. The receivers carry the services' replies back into the status text, seek bar,
 * progress bar and menu visibility, always keyed on the URL of the shown track.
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

public class Podcast24812_Episode extends AndromoActivity
{
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while false, the
     * download entries are left out of the context menu and the download, cancel and delete
     * options are hidden.
     */
    private static boolean cacheEnabled = true;
    /**
     * Set by audioConnection when the binder yields a service, and set back to null on disconnect
     * and in onStop; while null, playback actions here do nothing or fall back to sending intents.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only after onServiceConnected got a non-null service; startAndBindAudio and onStart
     * read it to decide whether another bind is needed.
     */
    private boolean audioConnected;
    /**
     * Marks a bind that is still pending, so onStart does not bind AudioService a second time
     * before the first bind connects; onStop clears it together with audioConnected.
     */
    private boolean audioBindRequested;
    /**
     * Set in cacheConnection even when the service reference turns out null; onStart uses it to
     * choose between binding and re-selecting the cache files on an existing binding.
     */
    private boolean cacheBound;
    /**
     * Pending-bind guard for the cache service, with the same role as audioBindRequested; reset in
     * onStop.
     */
    private boolean cacheBindRequested;
    /**
     * The three receivers are created and registered in onStart only when null, then unregistered
     * and nulled in onStop, so each is registered at most once per started period.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate; all receivers here go through it, so they see only broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance of this class; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();
    /**
     * The playlist being browsed. audioConnection may swap it for the service's own instance when
     * both describe the same playlist, so that index and state reads here follow the service.
     */
    private Playlist playlist;
    /**
     * The four options-menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every visibility update checks them.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These view references are looked up lazily on first use; onStop sets statusText and seekBar
     * back to null so they are looked up again after the activity restarts.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flipped on every blinker tick to alternate the current-time text between visible and
     * invisible while paused.
     */
    private boolean blinkVisible;
    private int headerColor;
    /**
     * Default tint for the control icons and labels; applyTint replaces it with an explicit colour
     * or with the toolbar theme's text colour.
     */
    private int tintColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * -1 means not yet resolved; onCreate looks it up from the activity list, and loadTrack puts
     * the resolved activity name into its analytics category.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, with -1 for none; loadTrack sets it only when the
     * index yields an item, and onSaveInstanceState persists it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM but is overwritten from PodcastPreferences on every onStart; the play
     * button and the context "play" entry use it.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Both listeners are single instances reused by updatePlayPauseButtons, which hands the
     * buttons container whichever one matches the current playing state.
     */
    private Podcast24812_Episode.PlayClickListener playListener = new Podcast24812_Episode.PlayClickListener();
    private Podcast24812_Episode.PauseClickListener pauseListener = new Podcast24812_Episode.PauseClickListener();

    /**
     * Play-button handler: starts the shown track in the preferred play mode, then logs a play
     * event whether or not playback could start.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast24812_Episode.this.startPlayback(Podcast24812_Episode.this.playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24812");
        }
    }

    /**
     * Pause-button handler; pausePlayback ignores the click unless the service is on this playlist
     * and this track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast24812_Episode.this.pausePlayback();
        }
    }

    /**
     * Used only by the cache receiver to restore the status label 4.5 seconds after a delete
     * notice.
     */
    private final Handler handler = new Handler();

    /**
     * Prefers the cache service's status over the caller's fallback unless the cache reports NONE
     * or is unbound. Example: with the cache saying DOWNLOADED and a fallback of PLAYING, the
     * result is DOWNLOADED; with no cache service, it is PLAYING.
     */
    private CacheStatus resolveStatus(String url, CacheStatus fallback) {
        CacheStatus status = CacheStatus.NONE;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(url);
        }

        if (status != CacheStatus.NONE) {
            fallback = status;
        }

        return fallback;
    }

    /**
     * A colour of -1 means "use the toolbar theme's text colour"; if that theme attribute resolves
     * to 0, the previous tintColor is kept. The result is applied with SRC_IN to the play and
     * pause icons and as text colour to five labels, and any view missing from the layout is
     * skipped.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.tintColor = color;
        }

        ImageView icon = (ImageView)this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.tintColor);
        }

        TextView label = (TextView)this.findViewById(R.id.status_text);
        if (label != null) {
            label.setTextColor(this.tintColor);
        }

        label = (TextView)this.findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(this.tintColor);
        }

        label = (TextView)this.findViewById(R.id.track_text);
        if (label != null) {
            label.setTextColor(this.tintColor);
        }

        label = (TextView)this.findViewById(R.id.date_text);
        if (label != null) {
            label.setTextColor(this.tintColor);
        }

    }

    /**
     * The service is started as well as bound so that it keeps running after this activity unbinds
     * in onStop. A bind is requested only when not connected, because onServiceConnected will then
     * set up the seek bar; when already connected that callback will not fire again, so the seek
     * bar is refreshed here.
     */
    private void startAndBindAudio(Intent intent) {
        this.startService(intent);
        if (!this.audioConnected) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.setupSeekBar();
        }

    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int tint) {
        // A background of -1 leaves both header backgrounds unchanged, while the tint is always
        // forwarded, where -1 again means "take it from the theme".
        if (backgroundColor != -1) {
            this.headerColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }

            layout = (LinearLayout)this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }
        }

        this.applyTint(tint);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads are shown is decided by the shared static gate rather than by this instance.
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24812_activity_title);
    }

    /**
     * Checks the id before adding so that each context entry appears at most once even if this is
     * called again for the same menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }

    }

    /**
     * STOPPED and READY blank the label; every other status shows its own label. The label view is
     * looked up lazily and skipped if the layout lacks it.
     */
    private void updateStatusText(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Shows free text, such as a buffering, progress or error message, where updateStatusText
     * would only show a status label.
     */
    private void setStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(text);
        }

    }

    /**
     * Needs a playlist and a valid trackIndex; otherwise nothing happens. When bound, the service
     * first receives this playlist and autoplay, even on paths that send no intent. Local files
     * and assets are played straight away. A remote, non-live item needs the cache service: a
     * cached copy is played; otherwise STREAM mode streams it and any other mode tries to download
     * it first.
     */
    private void startPlayback(PlayMode mode) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(this.trackIndex)) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                }

                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null)
                {
                    // Local files and assets skip every cache check and take the branch at the
                    // bottom, where the cache service, if bound, is only told the saved position.
                    if (!item.isLocalFile() && !item.isAsset())
                    {
                        if (!item.isLiveStream() && item.isRemote()) {
                            if (this.cacheService != null) {

                                // A cached copy of a remote item is played through the same PLAY
                                // intent as streaming; the service picks the source.
                                if (this.cacheService.hasLocalFile(item.uri)) {
                                    Intent playIntent;
                                    int position;
                                    (playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                    // The seek bar position in milliseconds becomes both the
                                    // SEEK_TO extra and the cache's saved progress, so the resume
                                    // point survives even if the service never starts.
                                    position = this.getSeekPosition();
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                    this.cacheService.setProgress(item.uri, position);

                                    // Shows STREAMING only when the service is already streaming
                                    // this same URL, since that playback continues as a stream;
                                    // otherwise PLAYING.
                                    CacheStatus status = this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                                    this.updateStatusText(status);
                                    this.startAndBindAudio(playIntent);
                                    return;
                                }

                                Intent streamIntent;
                                // No local copy in STREAM mode: play over the network, starting at
                                // the seek bar position.
                                if (mode == PlayMode.STREAM) {
                                    (streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                    int position = this.getSeekPosition();
                                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                    this.cacheService.setProgress(item.uri, position);

                                    // The reverse of the cached case: if the service is already
                                    // playing a local file for this URL, the label says PLAYING
                                    // rather than STREAMING.
                                    CacheStatus status = this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                                    this.updateStatusText(status);
                                    this.startAndBindAudio(streamIntent);
                                } else if (this.canDownload(item.uri)) {
                                    String url;
                                    if ((url = item.uri) != null && url.length() > 0) {
                                        // The download needs external storage; when it is missing,
                                        // a toast is shown and no download starts. The seek
                                        // position is saved before the download is requested.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            this.cacheService.setProgress(item.uri, this.getSeekPosition());
                                            // startDownload reports with its boolean result
                                            // whether the download started; false shows an error
                                            // toast.
                                            if (!this.cacheService.startDownload(url, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                    }
                                }
                            } else {
                                // Remote items cannot be handled without the cache service, so the
                                // user gets a toast and no playback starts.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                                return;
                            }

                        }
                    } else {
                        Intent playIntent;
                        int position;
                        (playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        position = this.getSeekPosition();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(item.uri, position);
                        }

                        this.updateStatusText(CacheStatus.PLAYING);
                        this.startAndBindAudio(playIntent);
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. The buttons container gets
     * the matching click listener, so a tap anywhere on it pauses while playing and plays
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Refuses when the cache is unbound or the status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String url) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheStatus status = this.cacheService.getStatus(url);
            return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
        }
    }

    /**
     * Shows the item at index and makes it the current track; an index with no item changes
     * nothing, not even trackIndex. After filling the header it restores the status, the download
     * bar and the seek position from the cache, then updates the menus. It ends with
     * syncPlaybackState, which can overwrite the restored seek values with the service's live
     * state.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem item;
            if ((item = this.playlist.getItem(index)) != null)
            {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                String artist = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units and months; if parsing fails, the raw date string is shown instead.
                if (item.date != null && item.date.length() > 0) {
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    dateText = published != null ? DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date;
                }

                TextView textView = (TextView)this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)this.findViewById(R.id.track_text);
                String trackLabel;
                if (this.trackIndex != -1 && this.playlist != null) {
                    // Track numbers are shown one-based: trackIndex 0 in a 12-item playlist fills
                    // the format with 1 and 12.
                    trackLabel = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackLabel);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)this.findViewById(R.id.date_text);
                // An empty or missing date hides the date label instead of leaving a blank line.
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)this.findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by a placeholder string; an empty string is
                    // shown as it is.
                    if (description == null) {
                        description = this.getString(R.string.no_description);
                    }

                    textView.setText(description);
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                textView = (TextView)this.findViewById(R.id.artist_text);
                // artist is set to an empty string above and not changed in this method, so this
                // check goes to the else branch and hides the artist heading, divider and text.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The status label comes from the cache for this item's URL, and the download bar
                // stays visible only while that URL is DOWNLOADING, so a bar left over from
                // another episode is hidden.
                this.updateStatusFor(item.uri);
                if (this.getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // The item's duration is in seconds while the seek bar works in milliseconds: 90
                // seconds gives a maximum of 90000. A duration of 0 leaves the previous maximum
                // and total text unchanged.
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                this.restoreProgress(item.uri);

                // The menus are refreshed after the new trackIndex is set, because their
                // visibility depends on this track's URL and on whether the service is playing
                // another track.
                this.updateGotoCurrentItem();
                this.updateMenuItems();
                this.syncPlaybackState();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
            }
        }

    }

    /**
     * Counts only DOWNLOADING; isQueuedOrDownloading below also counts QUEUED.
     */
    private boolean isDownloading(String url) {
        if (this.cacheService == null) {
            return false;
        } else {
            return this.cacheService.getStatus(url) == CacheStatus.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String url) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheStatus status = this.cacheService.getStatus(url);
            return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }
    }

    /**
     * A null or empty URL never matches, so when no track is shown and getCurrentUrl returns "",
     * broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(this.getCurrentUrl());
    }

    /**
     * Without the cache service, NONE is returned, which loadTrack takes as "not downloading" and
     * so hides the download bar.
     */
    private CacheStatus getCacheStatus(String url) {
        return this.cacheService != null ? this.cacheService.getStatus(url) : CacheStatus.NONE;
    }

    /**
     * Leaves the label as it is when the cache service is unbound.
     */
    private void updateStatusFor(String url) {
        if (this.cacheService != null) {
            CacheStatus status = this.cacheService.getStatus(url);
            this.updateStatusText(status);
        }

    }

    /**
     * The position is in milliseconds. A saved value of 0 or less resets the seek bar and time text
     * to the start.
     */
    private void restoreProgress(String url) {
        // The position is written to the seek bar only if the seek bar exists. Example: a saved
        // 65000 sets progress 65000 and TimeFormatter.format(65000) as the current-time text.
        // Without the cache service, nothing changes.
        if (this.cacheService != null) {
            int position;
            if ((position = this.cacheService.getProgress(url)) > 0) {
                if (this.getSeekBar() != null) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else {
                this.resetProgress();
            }
        }

    }

    /**
     * Lazily caches the total-time label and quietly skips it if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Looks up the seek bar once and caches it; onStop clears the cache so the next call looks it
     * up again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * True when the service holds this same playlist, whatever its state and whichever track it is
     * on.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's own current index with the shown track and does not ask the
     * service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * True when the service holds this playlist and is positioned on the shown track; it does not
     * check whether that track is playing.
     */
    private boolean isTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
    }

    /**
     * Acts only when the service is on this playlist and this track, so pausing never stops
     * another episode. The cache status is set to PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
            if (active) {
                if (this.cacheService != null) {
                    this.cacheService.setStatus(this.getCurrentUrl(), CacheStatus.PAUSED);
                }

                this.startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
            }
        }

    }

    /**
     * Returns the seek bar's millisecond progress, or 0 when there is no seek bar, which makes
     * playback start from the beginning.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Returns "" rather than null when no playlist or item is available; callers compare URLs
     * against this value.
     */
    private String getCurrentUrl() {
        if (this.playlist != null) {
            AudioItem item;
            if ((item = this.playlist.getItem(this.trackIndex)) != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * The "go to current track" entry is shown only when the service is bound, a track is shown,
     * the service holds this playlist and the playlist's current index is a different track. The
     * menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        if (this.gotoCurrentItem != null) {
            boolean visible = this.gotoCurrentItem.isVisible();
            boolean shouldShow = this.audioService != null && this.trackIndex != -1 && this.isPlaylistPlaying() && !this.isCurrentTrack();
            if (visible != shouldShow) {
                this.gotoCurrentItem.setVisible(shouldShow);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Download and cancel are considered only for remote items without a local copy, and delete
     * only for remote items with one.
     * Without the cache service or a playlist, all three are hidden. The menu is invalidated once,
     * and only if something changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean remote = item != null && item.isRemote() && !this.cacheService.hasLocalFile(url);
            if (this.downloadItem != null) {
                boolean shouldShow = remote && this.canDownload(url);
                if (this.downloadItem.isVisible() != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                // Only DOWNLOADING counts here; onPrepareOptionsMenu also counts QUEUED the next
                // time the menu is prepared.
                boolean shouldShow = remote && this.isDownloading(url);
                if (this.cancelDownloadItem.isVisible() != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }

            if (this.deleteItem != null) {
                // The URL is looked up again, but it is the same value as url above, so delete is
                // offered exactly when a remote item has a local file.
                boolean shouldShow = item != null && item.isRemote() && this.cacheService.hasLocalFile(this.getCurrentUrl());
                if (this.deleteItem.isVisible() != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Brings the buttons, seek bar, blinking and status label in line with the service's state.
     * Playing sets up the seek bar, which starts the progress updater; Paused starts blinking the
     * time; Stopped rewinds the display. Preparing may show "buffering" and then returns without a
     * status update, as does any other state.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            PlaybackState state = this.audioService.getState();
            CacheStatus status;
            if (state == PlaybackState.Playing) {
                this.setupSeekBar();
                this.stopBlinking();
                // While playing, a more specific cache status such as DOWNLOADED wins over PLAYING
                // when the cache reports one.
                status = this.resolveStatus(this.getCurrentUrl(), CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                this.startBlinking();
                status = CacheStatus.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                this.resetProgress();
                this.stopBlinking();
                status = this.resolveStatus(this.getCurrentUrl(), CacheStatus.STOPPED);
            } else {
                if (state == PlaybackState.Preparing) {
                    this.stopBlinking();
                    if (this.playlist != null) {
                        AudioItem item;
                        // "Buffering" is shown only for remote items with no local copy, because a
                        // cached file needs no network wait.
                        if ((item = this.playlist.getItem(this.trackIndex)) != null && item.isRemote() && (this.cacheService == null || !this.cacheService.hasLocalFile(item.uri))) {
                            this.setStatusText(this.getString(R.string.buffering));
                        }
                    }

                    return;
                }

                return;
            }

            this.updateStatusText(status);
        }

    }

    /**
     * Sets the seek bar to 0 and the time text to "0:00"; the total time and maximum are left
     * alone.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call instead of trusting the cached field. Without a
     * bound service it does nothing more. When the service is prepared on this playlist and track,
     * the seek bar takes the service's live duration and position. Otherwise it shows the cache's
     * saved position. In both cases it installs the drag listener and updates the play and pause
     * buttons.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null) {
                boolean active = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Sharing the playlist is not enough: if the service is on another track, its
                // position and duration must not be shown on this episode's bar.
                if (active && this.audioService.trackIndex != this.trackIndex) {
                    active = false;
                }

                if (this.audioService.isPrepared() && active) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    int position = this.audioService.getPosition();
                    String timeText;
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing; a paused service
                        // gets a single static reading.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    AudioItem item = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(this.trackIndex);
                    }

                    // Not the live track: show the saved resume point. Example: a saved 30000
                    // shows progress 30000; with nothing saved, the bar and the text go back to
                    // 0:00.
                    if (this.cacheService != null && item != null) {
                        int position = this.cacheService.getProgress(item.uri);
                        String timeText;
                        if (position > 0) {
                            this.seekBar.setProgress(position);
                            timeText = TimeFormatter.format(position);
                        } else {
                            this.seekBar.setProgress(0);
                            timeText = "0:00";
                        }

                        this.setCurrentTimeText(timeText);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                }

                // Reacts only to user drags, not to programmatic progress updates. The service
                // seeks only when it is on this track, but the time text and the cache's saved
                // progress always follow the drag, so a later play starts from the new point.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Podcast24812_Episode.this.audioService != null) {
                            boolean trackActive = Podcast24812_Episode.this.playlist != null && Podcast24812_Episode.this.playlist.isSamePlaylist(Podcast24812_Episode.this.audioService.getPlaylist());
                            if (trackActive && Podcast24812_Episode.this.audioService.trackIndex != Podcast24812_Episode.this.trackIndex) {
                                trackActive = false;
                            }

                            if (trackActive) {
                                Podcast24812_Episode.this.audioService.seekTo(progress);
                            }

                            Podcast24812_Episode.this.setCurrentTimeText(TimeFormatter.format(progress));
                            if (Podcast24812_Episode.this.cacheService != null) {
                                Podcast24812_Episode.this.cacheService.setProgress(Podcast24812_Episode.this.getCurrentUrl(), progress);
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
                // The pause button shows only when the service is playing this very track, not
                // just any track.
                boolean playing = this.audioService.isPlaying() && this.isTrackActive();
                this.updatePlayPauseButtons(playing);
            }

        }
    }

    /**
     * Does nothing before blinker exists; the timer itself controls the tick rate.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }

    }

    /**
     * Also forces the time text visible, since a tick may have left it invisible. Skipped when the
     * time label has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each tick sets the current-time text to the state held in blinkVisible and then flips that
     * flag, so successive ticks alternate visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast24812_Episode.this.currentTimeText != null) {
                Podcast24812_Episode.this.currentTimeText.setVisibility(Podcast24812_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast24812_Episode.this.blinkVisible = !Podcast24812_Episode.this.blinkVisible;
            }

        }
    });
    /**
     * Refreshes the seek bar from the service's position while the service is playing or paused.
     * Only when the service is on this track does it touch the bar. It reposts itself every 1000
     * ms only while playing, so a pause ends the loop after this run. Example: position 12345 sets
     * progress 12345 and TimeFormatter.format(12345) as the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast24812_Episode.this.seekBar != null && Podcast24812_Episode.this.audioService != null && (Podcast24812_Episode.this.audioService.isPlaying() || Podcast24812_Episode.this.audioService.isPaused())) {
                boolean active = Podcast24812_Episode.this.playlist != null && Podcast24812_Episode.this.playlist.isSamePlaylist(Podcast24812_Episode.this.audioService.getPlaylist());
                if (active && Podcast24812_Episode.this.audioService.trackIndex != Podcast24812_Episode.this.trackIndex) {
                    active = false;
                }

                if (active) {
                    int position;
                    if ((position = Podcast24812_Episode.this.audioService.getPosition()) > 0) {
                        Podcast24812_Episode.this.seekBar.setProgress(position);
                        Podcast24812_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Podcast24812_Episode.this.seekBar.setProgress(0);
                        Podcast24812_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                if (Podcast24812_Episode.this.audioService.isPlaying())
                    Podcast24812_Episode.this.seekBar.postDelayed(Podcast24812_Episode.this.progressUpdater, 1000L);

            }
        }
    };

    @Override
    public void onBackPressed() {
        // The activity is finished first and the default back handling then runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases that break fall through to a
     * play analytics event at the end, and cases that return skip it. Unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            // Download and play: a PendingIntent built by Podcast24812 plays this track once the
            // download ends. Each call takes a fresh request code, so earlier pending intents are
            // not reused. Without the bound cache service, the same request goes to
            // AudioCacheService as a DOWNLOAD intent with autoplay extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem item;
                    if ((item = this.playlist.getItem(this.trackIndex)) != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24812.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.startDownloadWithAutoplay(this.getCurrentUrl(), false, true, playIntent);
                        } else {
                            Intent downloadIntent;
                            (downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUrl());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(downloadIntent);
                        }

                        break;
                    }
                }

                // Reached when the playlist or the item is missing: the selection is consumed with
                // no download and no analytics event.
                return true;
            // Plain download without autoplay, direct or through a DOWNLOAD intent if the cache
            // service is unbound.
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUrl(), false);
                    return true;
                }

                (intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUrl());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            // Cancel is silently dropped when the cache service is unbound, since no intent
            // fallback is sent.
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                }

                return true;
            // The stream entry forces STREAM whatever the preference, while the play entry uses
            // the preferred mode; both log a play event.
            case 14:
                this.startPlayback(PlayMode.STREAM);
                break;
            case 15:
                this.startPlayback(this.playMode);
                break;
            // Pause is passed on only when the service is on this track.
            case 16:
                if (this.isTrackActive()) {
                    this.pausePlayback();
                }

                return true;
            // STOP goes to the service whenever it holds this playlist, even if it is on another
            // track of it.
            case 17:
                if (this.isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                    return true;
                }

                return true;
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item, which may not be the shown track. The seek bar is reset only when the
            // shown track is the active one.
            case 18:
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem;
                        if ((currentItem = this.playlist.getCurrentItem()) != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null) {
                        if (this.isTrackActive()) {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                            return true;
                        }
                    }
                }

                return true;
            // Delete calls the bound service directly, or else sends a DELETE intent so the cached
            // file is removed anyway.
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentUrl());
                    return true;
                }

                (intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUrl());
                this.startService(intent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24812");
        return true;
    }

    /**
     * Sets up views and state that do not depend on the services: it inflates the controls stub,
     * wires and registers the buttons for long-press context menus, resolves podcastId and
     * restores trackIndex. It then loads a banner, makes the volume keys adjust music volume and
     * applies an initial tint. Playlist loading and service binding are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24812_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            controlsStub.setInflatedId(-1);
            // If inflation yields no view, the stub is hidden so it leaves no empty space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // podcastId is resolved by looking up this podcast's class name in the activity list, and
        // only once per instance.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812");
        }

        if (savedState != null) {
            // The "Track" key is written by onSaveInstanceState. Restoring trackIndex here lets
            // onStart reload that track, and a bundle without the key yields 0.
            int savedTrack = savedState.getInt("Track");
            this.trackIndex = savedTrack;
            if (this.playlist != null && savedTrack != -1) {
                this.loadTrack(savedTrack);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent;
            if ((intent = this.getIntent()) != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24812_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        // Volume keys adjust the music stream even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyTint(0xffffffff);
    }

    /**
     * Entries depend on where the track is and what the services are doing; without both the cache
     * service and the playlist only the header title is set. A remote item with no local copy may
     * get download, download-and-play, cancel, stream, pause and stop. Other items get play, pause
     * and stop from the service state. Rewind appears when the seek bar is past 0 and delete when
     * a local copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService != null && this.playlist != null) {
            AudioItem item;
            if ((item = this.playlist.getItem(this.trackIndex)) != null && item.isRemote() && !this.cacheService.hasLocalFile(this.getCurrentUrl())) {
                // Download entries need the static cache switch and a status that canDownload
                // accepts, so an item already queued or downloaded is not offered again.
                if (cacheEnabled)
                    if (this.canDownload(this.getCurrentUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                if (this.isQueuedOrDownloading(this.getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                if (this.cacheService != null) {
                    CacheStatus status;
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = (status = this.cacheService.getStatus(this.getCurrentUrl())) != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (this.isTrackActive() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (this.isTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!this.isTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!this.isTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (this.isTrackActive() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (this.isTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the seek bar is past 0, including a saved position with
            // nothing playing.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.cacheService.hasLocalFile(this.getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * Keeps references to the four items that later code toggles. When sharing is enabled, the
     * share item is pinned to the action bar with its icon; otherwise it is removed. The
     * superclass then completes the menu with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        (inflater = this.getMenuInflater()).inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem;
            if ((shareItem = menu.findItem(R.id.share)) != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stopping the blinker here keeps ticks from reaching the views after the activity is
        // destroyed.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see it, takes the playlist manager's
     * current playlist if there is one, and loads the requested track. A missing TRACK_INDEX (-1)
     * keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist;
            if ((currentPlaylist = Podcast24812_PlaylistManager.getCurrentPlaylist()) != null) {
                this.playlist = currentPlaylist;
            }

            int index;
            if ((index = intent.getIntExtra("TRACK_INDEX", -1)) != -1) {
                this.loadTrack(index);
            }

        }
    }

    /**
     * Handles the share, preferences, go-to-current, download, cancel, delete, rewind and stop
     * options; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        Intent activityIntent;
        switch(menuItem.getItemId()) {
            // Builds a "listening to" text. With a playlist and item it is "Title (Author, Album,
            // Date) uri", leaving out the parts that are missing, for example "Title (Author,
            // Date) uri". A date that cannot be parsed is dropped, so a date-only item may give
            // "Title () uri". Without a playlist, the activity title is shared.
            case R.id.share:
                String shareText = "";
                String sharedTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item;
                    if ((item = this.playlist.getItem(this.trackIndex)) != null) {
                        String title = item.title;
                        String author = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = title + " (";
                            Date published;
                            if (hasAuthor) {
                                details = details + author;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if (hasDate) {
                                    if ((published = DateParser.parse(date)) != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    if ((published = DateParser.parse(date)) != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                if ((published = DateParser.parse(date)) != null) {
                                    details = details + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = details + ")";
                        }

                        shareText = title + " ";
                        shareText = shareText + item.uri;
                    }

                    // With a playlist, the built text replaces the activity title even when the
                    // item lookup failed and the text is still empty.
                    sharedTitle = shareText;
                }

                activityIntent = new Intent("android.intent.action.SEND");
                activityIntent.setType("text/plain");
                activityIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, sharedTitle));
                this.startActivity(activityIntent);
                return true;
            case R.id.preferences:
                activityIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(activityIntent);
                return true;
            // Jumps to the playlist's current track, with a toast when no track is current (-1) or
            // no playlist is loaded.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex;
                    if ((currentIndex = this.playlist.getCurrentIndex()) != -1) {
                        this.loadTrack(currentIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Same download behaviour as context entry 12: a direct call when bound, otherwise a
            // DOWNLOAD intent without autoplay.
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUrl(), false);
                    return true;
                }

                (intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUrl());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            // Cancel needs the bound cache service; otherwise the option is consumed and nothing
            // happens.
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                    return true;
                }

                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentUrl());
                    return true;
                }

                (intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUrl());
                this.startService(intent);
                return true;
            // Same as context entry 18: the service and the current item's saved progress go to 0,
            // and the seek bar only if this track is the active one.
            case R.id.rewind:
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem;
                        if ((currentItem = this.playlist.getCurrentItem()) != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null) {
                        if (this.isTrackActive()) {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                            return true;
                        }
                    }
                }

                return true;
            case R.id.stop:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    return true;
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed on every preparation, not just when something changed.
        // Go-to-current shows when the service holds this playlist and its current index is a real
        // track other than the shown one.
        if (this.gotoCurrentItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }

        // Mirrors updateMenuItems, also gated on the static cache switch, and lets cancel appear
        // for QUEUED items too.
        if (cacheEnabled && this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentUrl();
            AudioItem item;
            boolean remote = (item = this.playlist.getItem(this.trackIndex)) != null && item.isRemote() && !this.cacheService.hasLocalFile(url);
            boolean shouldShow;
            if (this.downloadItem != null) {
                shouldShow = remote && this.canDownload(url);
                this.downloadItem.setVisible(shouldShow);
            }

            if (this.cancelDownloadItem != null) {
                shouldShow = remote && this.isQueuedOrDownloading(url);
                this.cancelDownloadItem.setVisible(shouldShow);
            }

            if (this.deleteItem != null) {
                shouldShow = item != null && item.isRemote() && this.cacheService.hasLocalFile(this.getCurrentUrl());
                this.deleteItem.setVisible(shouldShow);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the shown track after the activity is recreated.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Runs in a set order: load the playlist and track, read the play-mode preference, bind
     * AudioService, start and bind AudioCacheService or re-select its files if still bound,
     * register the receivers, then set up the seek bar. A stored trackIndex wins over the intent's
     * TRACK_INDEX. The seek bar call has an effect only if the audio service is already bound;
     * otherwise onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast24812_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            int index;
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                this.loadTrack(index);
            } else {
                Intent intent;
                if ((intent = this.getIntent()) != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getPlayMode(this);
        if (!this.audioConnected && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent audioIntent;
            (audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class)).putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent;
            // The cache service is started as well as bound, so running downloads outlive onStop's
            // unbind; BIND_IMPORTANT raises its priority while bound.
            this.startService(cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class));
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            // The shared cache file is selected first and the podcast's own file is merged into
            // it, matching what cacheConnection does on first connect.
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast24812_cache.dat");
        }

        IntentFilter filter;
        // Each filter requires the DEFAULT category in addition to one of the listed actions.
        if (this.audioReceiver == null) {
            (filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED")).addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.downloadReceiver == null) {
            (filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED")).addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            if ((this.downloadReceiver = new FileDownloaderReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            (filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED")).addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            if ((this.cacheReceiver = new AudioCacheServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        this.setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is requested before unbinding, because cacheService is cleared just below.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        // Unbinding and clearing both flags lets the next onStart bind again from scratch.
        if (this.audioConnected) {
            this.unbindService(this.audioConnection);
            this.audioConnected = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping these references forces a fresh lookup after restart, since onStart's
        // setupSeekBar looks the seek bar up again anyway.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Turns cache service broadcasts into status, menu and progress updates, always checking the
     * broadcast's URL against the shown track so that events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // A load of either cache file this activity uses can change which download options
                // apply, so the menu is refreshed.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24812_cache.dat"))) {
                    Podcast24812_Episode.this.updateMenuItems();
                }
            } else {
                String url;
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (url != null) {
                        if (url.length() > 0) {
                            if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                                Podcast24812_Episode.this.updateMenuItems();
                            }
                        }
                    }
                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                        url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (url != null) {
                            if (url.length() > 0) {
                                if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                                    // The deleted notice stays 4.5 seconds; then the label falls
                                    // back to PLAYING or PAUSED from the service, or to the cache
                                    // status, and the menu is refreshed, since delete becomes
                                    // download.
                                    Podcast24812_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                                    if (Podcast24812_Episode.this.handler != null) {
                                        Podcast24812_Episode.this.handler.postDelayed(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (Podcast24812_Episode.this.audioService != null) {
                                                    CacheStatus status;
                                                    if (Podcast24812_Episode.this.audioService.isPlaying()) {
                                                        status = CacheStatus.PLAYING;
                                                        Podcast24812_Episode.this.updateStatusText(status);
                                                    } else if (Podcast24812_Episode.this.audioService.isPaused()) {
                                                        status = CacheStatus.PAUSED;
                                                        Podcast24812_Episode.this.updateStatusText(status);
                                                    } else if (Podcast24812_Episode.this.cacheService != null) {
                                                        status = Podcast24812_Episode.this.cacheService.getStatus(Podcast24812_Episode.this.getCurrentUrl());
                                                        Podcast24812_Episode.this.updateStatusText(status);
                                                    }
                                                } else if (Podcast24812_Episode.this.cacheService != null) {
                                                    CacheStatus status = Podcast24812_Episode.this.cacheService.getStatus(Podcast24812_Episode.this.getCurrentUrl());
                                                    Podcast24812_Episode.this.updateStatusText(status);
                                                }

                                                Podcast24812_Episode.this.updateMenuItems();
                                            }
                                        }, 4500L);
                                    }

                                    Toast.makeText(Podcast24812_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                        url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (url != null) {
                            if (url.length() > 0) {
                                if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                                    Podcast24812_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                                    Podcast24812_Episode.this.updateMenuItems();
                                }
                            }
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorUrl != null) {
                            if (errorUrl.length() > 0) {
                                if (errorUrl.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        Podcast24812_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                                    } else {
                                        Podcast24812_Episode.this.updateStatusText(CacheStatus.ERROR);
                                    }

                                    Podcast24812_Episode.this.updateMenuItems();
                                }
                            }
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        // This action names its URL in the FILE extra, not FROM_URI.
                        url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                        if (url != null) {
                            if (url.length() > 0) {
                                if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                                    if (statusName != null) {
                                        // valueOf throws IllegalArgumentException for a name that
                                        // is not a CacheStatus constant.
                                        CacheStatus status = CacheStatus.valueOf(statusName);
                                        Podcast24812_Episode.this.updateStatusText(status);
                                        Podcast24812_Episode.this.updateMenuItems();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Completion hides the download bar, refreshes the menu and marks the item
                    // DOWNLOADED. If the service is on this track, its live position is saved
                    // together with the status so that playback can resume there from the file;
                    // otherwise only the status changes.
                    String downloadedUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (downloadedUrl != null) {
                        if (downloadedUrl.length() > 0) {
                            if (downloadedUrl.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                                Podcast24812_Episode.this.hideDownloadProgress();
                                Podcast24812_Episode.this.updateMenuItems();
                                Podcast24812_Episode.this.updateStatusText(CacheStatus.DOWNLOADED);
                                Podcast24812_Episode episode = Podcast24812_Episode.this;
                                if (episode.cacheService != null && episode.playlist != null) {
                                    int position;
                                    if (episode.isTrackActive()) {
                                        position = episode.audioService.getPosition();
                                    } else {
                                        position = -1;
                                    }

                                    if (position != -1) {
                                        episode.cacheService.setProgressWithStatus(downloadedUrl, position, CacheStatus.DOWNLOADED);
                                    } else {
                                        episode.cacheService.setStatus(downloadedUrl, CacheStatus.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts: state changes drive buttons, seek bar and label;
     * position changes move the seek bar; track changes follow the service to a new index; errors
     * set the ERROR label. NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheStatus status;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change is applied only when it comes with player type 2, the playlist's
                // current index is the shown track and the broadcast item matches the playlist's
                // current item; any other state change resets this screen to not playing.
                if (playerType == 2 && Podcast24812_Episode.this.playlist != null && currentItem != null && Podcast24812_Episode.this.playlist.getCurrentIndex() == Podcast24812_Episode.this.trackIndex && currentItem.isSameAs(Podcast24812_Episode.this.playlist.getCurrentItem())) {
                    // valueOf throws for an unknown or missing state name, so only broadcasts that
                    // carry a valid state name get past this line.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    Podcast24812_Episode.this.updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        Podcast24812_Episode.this.setupSeekBar();
                        Podcast24812_Episode.this.stopBlinking();
                        status = Podcast24812_Episode.this.resolveStatus(Podcast24812_Episode.this.getCurrentUrl(), CacheStatus.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        Podcast24812_Episode.this.startBlinking();
                        status = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        Podcast24812_Episode.this.resetProgress();
                        Podcast24812_Episode.this.stopBlinking();
                        status = Podcast24812_Episode.this.resolveStatus(Podcast24812_Episode.this.getCurrentUrl(), CacheStatus.STOPPED);
                    } else {
                        if (state != PlaybackState.Preparing) {
                            return;
                        }

                        Podcast24812_Episode.this.stopBlinking();
                        if (Podcast24812_Episode.this.playlist == null) {
                            return;
                        }

                        AudioItem item;
                        if ((item = Podcast24812_Episode.this.playlist.getItem(Podcast24812_Episode.this.trackIndex)) != null && item.isRemote() && (Podcast24812_Episode.this.cacheService == null || !Podcast24812_Episode.this.cacheService.hasLocalFile(item.uri))) {
                            Podcast24812_Episode.this.setStatusText(Podcast24812_Episode.this.getString(R.string.buffering));
                        }

                        return;
                    }

                    Podcast24812_Episode.this.updateStatusText(status);
                    // Only the start of playback refreshes the go-to-current entry, since that is
                    // when the service's current track becomes settled.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        Podcast24812_Episode.this.updateGotoCurrentItem();
                    }
                } else {
                    Podcast24812_Episode.this.resetProgress();
                    Podcast24812_Episode.this.updatePlayPauseButtons(false);
                    Podcast24812_Episode.this.stopBlinking();
                }
            } else {
                String file;
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                    file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                    if (Podcast24812_Episode.this.isCurrentFile(file)) {
                        // The position defaults to 0 when the extra is missing. It updates the bar
                        // and becomes the saved resume point for this file.
                        int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        if (Podcast24812_Episode.this.getSeekBar() != null) {
                            Podcast24812_Episode.this.seekBar.setProgress(position);
                            Podcast24812_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
                        }

                        if (Podcast24812_Episode.this.cacheService != null) {
                            Podcast24812_Episode.this.cacheService.setProgress(file, position);
                        }
                    }
                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    int index;
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                        index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                        // The screen follows the service to its new track only when the service is
                        // playing this playlist and the index differs from the shown one.
                        if (index != Podcast24812_Episode.this.trackIndex && Podcast24812_Episode.this.isPlaylistPlaying()) {
                            Podcast24812_Episode.this.loadTrack(index);
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                        // A playback error changes the label only while the service is bound.
                        if (Podcast24812_Episode.this.audioService != null) {
                            status = CacheStatus.ERROR;
                            Podcast24812_Episode.this.updateStatusText(status);
                        }
                    }
                }
            }

        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown track's URL in the status
     * label and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null) {
                    if (url.length() <= 0) {
                        return;
                    }

                    if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                        // With a known size, both byte counts go through
                        // TimeFormatter.toProgressUnits before filling the bar, and the bar hides
                        // itself once progress reaches the maximum. With an unknown size (0 or
                        // less), only the byte count is shown as text.
                        if (totalBytes > 0L) {
                            text = context.getString(R.string.downloading_x_of_y_bytesize);
                            String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, text);
                            Podcast24812_Episode.this.setStatusText(status);
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            Podcast24812_Episode episode;
                            if ((episode = Podcast24812_Episode.this).downloadProgress == null) {
                                episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                            }

                            if (episode.downloadProgress != null) {
                                episode.downloadProgress.setMax(max);
                                episode.downloadProgress.setProgress(progress);
                                episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            text = context.getString(R.string.downloading_x_bytesize);
                            text = TimeFormatter.formatProgress(context, progressBytes, text);
                            Podcast24812_Episode.this.setStatusText(text);
                        }

                        // Each progress broadcast refreshes the menu so that download turns into
                        // cancel while bytes arrive.
                        Podcast24812_Episode.this.updateMenuItems();
                        return;
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                            Podcast24812_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                            // Both cancellation and error hide the bar, because no more progress
                            // broadcasts will come for this URL.
                            Podcast24812_Episode.this.hideDownloadProgress();
                            Podcast24812_Episode.this.updateMenuItems();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (url != null) {
                    if (url.length() > 0) {
                        if (url.equals(Podcast24812_Episode.this.getCurrentUrl())) {
                            if (text != null && text.length() > 0) {
                                Podcast24812_Episode.this.setStatusText(context.getString(R.string.error_message, text));
                            } else {
                                Podcast24812_Episode.this.updateStatusText(CacheStatus.ERROR);
                            }

                            Podcast24812_Episode.this.hideDownloadProgress();
                            Podcast24812_Episode.this.updateMenuItems();
                        }
                    }
                }
            }

        }
    }

    /**
     * On connect, reconciles the activity's playlist with the service's. A matching playlist is
     * adopted from the service. A different one is pushed to the service only if the service is
     * not preparing, playing or paused, so running playback is kept. An empty or missing service
     * playlist always receives ours. With no playlist of our own, a player-type-2 service playlist
     * is adopted when its activity class or owner name matches this class, and its current track
     * is shown.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast24812_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (Podcast24812_Episode.this.audioService != null) {
                Podcast24812_Episode.this.audioConnected = true;
                Podcast24812_Episode.this.setupSeekBar();
                if (Podcast24812_Episode.this.playlist != null) {
                    Playlist servicePlaylist;
                    if ((servicePlaylist = Podcast24812_Episode.this.audioService.getPlaylist()) != null && servicePlaylist.size() != 0) {
                        if (Podcast24812_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast24812_Episode.this.playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                            Podcast24812_Episode.this.audioService.setPlaylist(Podcast24812_Episode.this.playlist);
                            Podcast24812_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast24812_Episode.this.audioService.setPlaylist(Podcast24812_Episode.this.playlist);
                        Podcast24812_Episode.this.audioService.playerType = 2;
                    }

                    Podcast24812_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on exactly this item, blinking resumes right away
                    // instead of waiting for the next state broadcast.
                    if (Podcast24812_Episode.this.audioService != null && Podcast24812_Episode.this.playlist.getCurrentIndex() == Podcast24812_Episode.this.trackIndex && Podcast24812_Episode.this.audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem;
                        if ((currentItem = Podcast24812_Episode.this.playlist.getCurrentItem()) != null && currentItem.isSameAs(Podcast24812_Episode.this.audioService.getCurrentItem())) {
                            Podcast24812_Episode.this.startBlinking();
                        }
                    }
                } else {
                    Playlist servicePlaylist;
                    if ((servicePlaylist = Podcast24812_Episode.this.audioService.getPlaylist()) != null && servicePlaylist.size() > 0 && Podcast24812_Episode.this.audioService.getPlayerType() == 2) {
                        String className = Podcast24812_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                            Podcast24812_Episode.this.playlist = servicePlaylist;
                            Podcast24812_Episode.this.loadTrack(Podcast24812_Episode.this.playlist.getCurrentIndex());
                        }
                    }

                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later calls fall back to intents or skip playback
            // updates.
            Podcast24812_Episode.this.audioConnected = false;
            Podcast24812_Episode.this.audioService = null;
        }
    };
    /**
     * On connect, selects the shared cache file and merges the podcast's own file, then shows the
     * shown track's cache status. The saved progress is restored only when the service is not on
     * this track, so a live position from the audio service wins. Finally the menus are refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast24812_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Podcast24812_Episode.this.cacheBound = true;
            if (Podcast24812_Episode.this.cacheService != null) {
                Podcast24812_Episode.this.cacheService.selectCache("audio_cache.dat");
                Podcast24812_Episode.this.cacheService.loadAndMerge("Podcast24812_cache.dat");
                if (Podcast24812_Episode.this.playlist != null) {
                    AudioItem item;
                    boolean trackActive;
                    if ((item = Podcast24812_Episode.this.playlist.getItem(Podcast24812_Episode.this.trackIndex)) != null) {
                        Podcast24812_Episode.this.updateStatusFor(item.uri);
                        if (Podcast24812_Episode.this.audioService == null) {
                            trackActive = false;
                        } else {
                            trackActive = Podcast24812_Episode.this.playlist.isSamePlaylist(Podcast24812_Episode.this.audioService.getPlaylist()) && Podcast24812_Episode.this.audioService.trackIndex == Podcast24812_Episode.this.trackIndex;
                        }

                        if (!trackActive) {
                            Podcast24812_Episode.this.restoreProgress(item.uri);
                        }
                    }

                    Podcast24812_Episode.this.updateMenuItems();
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the cache-dependent menu entries hide on their next
            // update.
            Podcast24812_Episode.this.cacheBound = false;
            Podcast24812_Episode.this.cacheService = null;
        }
    };
}
