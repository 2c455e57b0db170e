/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services: AudioService plays audio, and AudioCacheService tracks downloads, cache status
 * and saved positions keyed by item URI. onStart binds both services and registers three local
 * broadcast receivers; onStop unbinds and unregisters them. Either connection can arrive first or
 * be absent, so helpers null-check both service references. showTrack is the central refresh: it
 * fills the text views, then works out status, seek bar, menu items and play/pause buttons from
 * whichever services are connected. Play, pause, download, delete, rewind and stop come from the
 * buttons and two menus, as direct service calls or intents.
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

public class Podcast24822_Episode extends AndromoActivity {
    /**
     * Gates the two download entries of the context menu and, in onPrepareOptionsMenu, all three
     * cache items of the options menu. It is static, so every instance of this screen sees the
     * same value.
     */
    private static boolean downloadEnabled = true;
    /**
     * One ad gate shared by all instances of this screen; shouldShowAds asks it with the string
     * "none".
     */
    private static AdGate adManager = new AdGate();

    private Playlist playlist;
    /**
     * Index of the parent podcast activity. It is -1 until onCreate looks it up by class name
     * through AppUtils, and showTrack uses it to name the activity in its analytics event.
     */
    int podcastIndex = -1;
    /**
     * Position in the playlist of the episode on screen, where -1 means none is shown. It is
     * assigned in showTrack, only after the item lookup succeeds, and in onCreate from the saved
     * "Track" entry.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
	/**
	 * Play mode used by the play button and context entry 15. It starts as STREAM and is replaced
	 * from PodcastPreferences on each onStart. Any other mode makes playTrack download an uncached
	 * remote item instead of streaming it.
	 */
	private PlayMode playMode = PlayMode.STREAM;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Created with the activity on the main thread, so the delayed status refresh posted after a
     * DELETED broadcast runs where the views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Options menu items stay null until onCreateOptionsMenu runs. updateGotoCurrentVisibility,
     * updateCacheMenuItems and onPrepareOptionsMenu null-check them before toggling visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These views are looked up lazily. onStop clears statusText and seekBar, so their next use
     * finds them again with findViewById.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private int headerColor;
    private int accentColor = 0xdfffffff; // White, 87% opaque

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * One instance of each listener is kept, so updatePlayButtons can swap which one handles taps
     * on buttonsView as playback starts and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * audioServiceBound turns true only after onServiceConnected gets a live service.
     * audioBindRequested is set when bindService is called, so onStart does not bind again while a
     * connection is pending. onStop resets both flags.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once binding succeeds. It settles which playlist is current
        // between service and screen, then refreshes the menu and the blink state of the elapsed
        // time.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference that can yield null. In that case
            // the method returns and audioServiceBound stays false, so later onStart calls still
            // see a pending request.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Runs before the playlist handshake. The seek bar therefore compares the service's
            // playlist with this screen's playlist as it stands at this moment.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Handshake so service and activity agree on which playlist is current
                // and what state the service is in.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist; hand it this one
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen also puts in every PLAY and START
                    // intent it sends and requires in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else {
                    // When both sides describe the same playlist, the service's instance is
                    // adopted. The current index and playback state read from the playlist
                    // afterwards are then the service's own.
                    if (playlist.matches(servicePlaylist)) {
                        // Synchronize UI if needed
                        playlist = servicePlaylist;
                    } else {
                        // A playlist that is preparing, playing or paused is left in place, so
                        // opening this screen does not cut off audio that belongs to another
                        // playlist.
                        if ((servicePlaylist.playbackState != PlaybackState.Preparing) &&
                                (servicePlaylist.playbackState != PlaybackState.Playing) &&
                                (servicePlaylist.playbackState != PlaybackState.Paused)) {
                            // Service holds an idle playlist not related to this UI's playlist;
                            // replace it with the UI's playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Makes onPrepareOptionsMenu run again now that audioService is set, so the
                // go-to-current item can be shown.
                supportInvalidateOptionsMenu();

                // Refresh the status display
                if (audioService != null) {
                    // stopBlinking is called only when the playlist's current item is the one on
                    // screen, the service is paused and holds that same item. That call starts the
                    // blink timer, so the paused elapsed time flashes.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if ((audioItem != null) && (audioItem.isSameAs(audioService.getCurrentItem()))) {
                                stopBlinking();
                            }
                        }
                    }
                }
			} else {
                // No playlist in this activity; ask the service for its current playlist
                // and use it if it belongs to this activity.
                Playlist playlist = audioService.getPlaylist();
                // The playlist above is a local variable that hides the field. The field is
                // assigned only below, when the service's playlist is non-empty, uses player type
                // 2 and belongs to this screen.
                if ((playlist != null) && (playlist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    // Match on this activity's class name
                    String activityTitle = Podcast24822_Episode.this.getClass().getName();

                    // Either the playlist's recorded activity class name equals this class's name,
                    // or this class's name contains the playlist's owner name.
                    if (activityTitle.equals(playlist.activityClassName) || (activityTitle.contains(playlist.ownerName))) {
                        // Use this playlist for the UI
                        Podcast24822_Episode.this.playlist = playlist;

                        // Showing the service's current track also refreshes status, seek bar,
                        // menus and buttons for it.
                        showTrack(Podcast24822_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The reference is cleared so helpers see no service. audioBindRequested keeps its
            // value until onStop resets it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Unlike the audio connection, this one is marked bound even when the reference is
            // null. The code below checks audioCacheService before using it.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first, then this podcast's own cache file is
                // merged into it. This makes the statuses and saved positions of its episodes
                // available to the lookups that follow.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24822_cache.dat");

                if (playlist != null) {
                    // Null when trackIndex is -1 or has no item. In that case neither the status
                    // line nor the saved position is refreshed.
                    AudioItem activeItem = playlist.getItem(trackIndex);
                    if (activeItem != null) {
                        refreshCacheStatus(activeItem.uri);
                    }

					// The saved position is applied only when the audio service is unbound, or is
					// on another playlist or track. When the service is on this track,
					// setupSeekBar and progressUpdater show the live position, and the stored
					// value would overwrite it.
					boolean usingThisPlaylist = (audioService != null) && (playlist.matches(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
					if ((audioService == null) || (!usingThisPlaylist)) {
						if (activeItem != null) {
							updateProgressFromCache(activeItem.uri);
						}
					}

                    // Download, cancel and delete all depend on the cache service, so their
                    // visibility is recomputed now that it is available.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

	/**
	 * Each run flips the elapsed-time text between visible and invisible, using blinkVisible to
	 * remember the next state.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Reposts itself every 1000 ms while the service is playing. A pause, a stop, a lost service
     * or a missing seek bar ends the chain because nothing is reposted. Positions are
     * milliseconds, matching the bar maximum set in showTrack and setupSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean usingThisPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
                boolean playingThisItem = usingThisPlaylist && (audioService.trackIndex == trackIndex);
                if (playingThisItem) {
                    int position = audioService.getPosition();
                    // A position of zero or below shows as 0:00 rather than being passed to the
                    // formatter.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Starts false, so the first blink tick hides the elapsed-time text and the second shows it
	 * again.
	 */
	private boolean blinkVisible;

	/**
	 * Example: if the cache reports DOWNLOADED and the caller passes PLAYING, DOWNLOADED is
	 * returned. If the cache service is unbound, or reports NONE for the file, PLAYING is
	 * returned.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus defaultState) {
		// Prefer the cache's status for this file; fall back to the given state.
		CacheStatus cacheState = CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(filename);
		}

		if (cacheState != CacheStatus.NONE) {
			return cacheState;
		}

		return defaultState;
	}

    private void applyAccentColor(int accentColor) {
        // -1 means no custom accent colour; use the toolbar theme's colour
        // if there is one.
        if (accentColor == 0xffffffff) {
            // A theme lookup of 0 means the toolbar_theme attribute is not set. The field then
            // keeps its current value, and the colour filters below still use it.
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // Apply the accent colour we're using
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colours with the accent, so
            // the same drawable can take any theme colour.
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * The service is started before binding, so it keeps running after onStop unbinds this screen.
     * If it is already bound, onServiceConnected will not fire again, so the seek bar is set up
     * directly.
     */
    private void startAndBindAudio(Intent action) {
        startService(action);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(action, audioConnection, BIND_AUTO_CREATE);
        } else {
            // Already bound, setup the seekbar without waiting for onServiceConnected
            setupSeekBar();
        }
    }

    /**
     * An id already in the menu is left alone, so each entry appears at most once however the
     * caller's checks combine.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemResId) {
        // Add a menu item only if it doesn't already exist.
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            menu.add(Menu.NONE, menuItemId, 0, menuItemResId);
        }
    }

	private void updateStatus(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other status, including NONE and
			// PLAYING, shows its own label.
			if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

    /**
     * Returns early, leaving trackIndex unchanged, when there is no playlist or getItem yields no
     * item for the index. Only after that does the screen switch tracks and refresh the text,
     * status, progress, menus, buttons and analytics.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String itemTitle = audioItem.title;
        String itemDescription = audioItem.description;
        String indexOfTotalText = "";

        String itemDate = "";
        // A date DateParser can read is shown relative to now at minute granularity, with
        // abbreviated units and month names. A date it cannot read is shown as stored. A null or
        // empty date hides the date line.
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            // Format the date appropriately for display
            Date date = DateParser.parse(audioItem.date);
            Date currentDate = new Date();

            if (date != null) {
                itemDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                itemDate = audioItem.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(itemTitle);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (playlist != null)) {
            // The displayed position is one-based: trackIndex 0 in a 12-item playlist fills the
            // x_of_y string with 1 and 12.
            indexOfTotalText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (textView != null) {
                textView.setText(indexOfTotalText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if ((itemDate != null) && (itemDate.length() > 0)) {
            if (textView != null) {
                textView.setText(itemDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string instead; an empty one is shown as
            // it is.
            textView.setText((itemDescription != null) ? itemDescription : getString(R.string.no_description));
        }

        final String artistHeaderText = "";
        textView = (TextView)findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        if (artistHeaderText.length() > 0) {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }

            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

		String description = "";
        textView = (TextView)findViewById(R.id.artist_text);
        if (description.length() > 0) {
            if (textView != null) {
				textView.setText(description);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

		// Update status
		refreshCacheStatus(audioItem.uri);
		// The download bar stays visible only while this item is downloading, so PROGRESS
		// broadcasts can keep updating it. With the cache service unbound the state reads as NONE,
		// and the bar is hidden.
		if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING) {
			// Hide the download progress indicator
			hideDownloadProgress();
		}

		// Update duration
		if (audioItem.duration > 0) {
			// Durations are stored in seconds and the bar works in milliseconds, so an 1800-second
			// episode gets a maximum of 1,800,000. A duration of zero or less leaves the total
			// time and the previous maximum unchanged.
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);		// Value is in milliseconds
			}
		}
		// Runs after the maximum is set, so a saved position lands in the new range. When nothing
		// is saved, the bar and time go back to zero.
		updateProgressFromCache(audioItem.uri);

		// Update menu options
		updateGotoCurrentVisibility();
		updateCacheMenuItems();

		// Update UI based on current playback state
		syncPlaybackState();

		// Send analytics tracking report
		Analytics.logEvent("Podcast ("+AppUtils.getActivityName(this, podcastIndex)+")", "Show Track", itemTitle);
    }

    /**
     * Nothing can be downloaded while the cache service is unbound. Otherwise a download is
     * refused for queued, downloading, downloaded or playing items. PAUSED, STREAMING, NONE and
     * any other status allow it.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            if ((status == CacheStatus.QUEUED) ||
                    (status == CacheStatus.DOWNLOADING) ||
                    (status == CacheStatus.DOWNLOADED) ||
                    (status == CacheStatus.PLAYING)) {
                return false;
            }

            return true;
        }

        return false;
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            return (status == CacheStatus.DOWNLOADING);
        }

        return false;
    }

    /**
     * Unlike isDownloading, a queued item also counts here. The context menu and
     * onPrepareOptionsMenu use this check for the cancel entry, while updateCacheMenuItems uses
     * isDownloading.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
        }

        return false;
    }

    /**
     * A null or empty name never matches, so the empty string that getCurrentFile returns when no
     * track is shown cannot match a broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile());
    }

    /**
     * Returns NONE while the cache service is unbound, which callers handle like a file the cache
     * does not know.
     */
    private CacheStatus getCacheState(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        }

        return CacheStatus.NONE;
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void refreshCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            updateStatus(status);
        }
    }

    /**
     * The progress is the saved playback position kept per URI by the cache service; a value of
     * zero or less resets the bar and time to zero. With the cache service unbound, the display is
     * left untouched.
     */
    private void updateProgressFromCache(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Looks the bar up once and keeps it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the service holds this screen's playlist, whichever track it is on. isCurrentTrack
     * compares the playlist's own current index with the shown track. isServiceOnThisTrack needs
     * both the same playlist and a matching service trackIndex.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

    private boolean isServiceOnThisTrack() {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
			return (playlist.matches(serviceList) && (audioService.trackIndex == trackIndex));
        }

        return false;
    }

    /**
     * Acts only when the service is on this playlist and this track, so a pause from a screen
     * showing another episode does nothing. The cache entry is marked PAUSED before the PAUSE
     * intent goes to the service through startService.
     */
    private void pausePlayback() {
        if (isServiceOnThisTrack()) {
            // Update cache state for this item and pause playback
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns the shown item's URI, which is the key for every cache call. It returns an empty
     * string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible only while the service plays this screen's playlist and the playlist's current index
     * differs from the shown track, for example playback at index 4 while index 2 is on screen.
     * The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoCurrentVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean menuItemChanged = false;
			boolean currentState = gotoCurrentTrackItem.isVisible();
			boolean newState = (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
					!isCurrentTrack();
			if (currentState != newState) {
				gotoCurrentTrackItem.setVisible(newState);
				menuItemChanged = true;
			}

            if (menuItemChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * An item can be cached when it is remote and has no local file yet. Download needs such an
     * item that canDownload allows, and cancel needs one that is downloading. Delete needs a
     * remote item whose local file exists, so download and delete depend on opposite answers from
     * hasLocalFile.
     */
    private void updateCacheMenuItems() {
        boolean invalidateOptionsMenu = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String fileToCheck = getCurrentFile();

			// Determine whether  the file is cacheable
			boolean isCachableItem = false;
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isRemote() && !audioCacheService.hasLocalFile(fileToCheck)) {
				isCachableItem = true;
			}

            if (downloadItem != null) {
				boolean newState = false;
				boolean currentState = downloadItem.isVisible();
				if (isCachableItem && canDownload(fileToCheck)) {
					newState = true;
				}
				if (currentState != newState) {
					downloadItem.setVisible(newState);
					invalidateOptionsMenu = true;
				}
            }

			if (cancelDownloadItem != null) {
				boolean newState = false;
				boolean currentState = cancelDownloadItem.isVisible();
				if (isCachableItem && isDownloading(fileToCheck)) {
					newState = true;
				}
				if (currentState != newState) {
					cancelDownloadItem.setVisible(newState);
					invalidateOptionsMenu = true;
				}
			}

            if (deleteItem != null) {
				boolean currentState = deleteItem.isVisible();
				boolean newState = false;
				if (item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFile())) {
					newState = true;
				}
				if (currentState != newState) {
					deleteItem.setVisible(newState);
					invalidateOptionsMenu = true;
				}
            }
        } else {
            // With no cache service or no playlist, nothing can be downloaded, cancelled or
            // deleted, so all three items are hidden.
            if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
            }

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}

            if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidateOptionsMenu = true;
                }
            }
        }

        // The menu is rebuilt once at the end, and only if any item changed.
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * Applies the service's current state to the buttons, seek bar, blink timer and status line,
	 * with the same steps AudioServiceReceiver uses for a STATE_CHANGED broadcast.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// Update playback state (status display and play/pause buttons)
			updatePlayButtons(audioService.isPlaying());
			// Only Playing, Paused, Stopped and Preparing change the display. For Playing and
			// Stopped, a cache status other than NONE takes precedence over the default status.
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				updateStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlinking();
				updateStatus(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				updateStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(trackIndex);
					if (activeItem != null) {
						if (activeItem.isRemote()) {
							// Buffering is shown for a remote item with no local copy, or for any
							// remote item while the cache service is unbound. Local and cached
							// items prepare without that message.
							if ((audioCacheService == null) || !audioCacheService.hasLocalFile(activeItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again instead of trusting the cached field. Without the audio
     * service it returns early, before any seek listener is attached. The maximum set by showTrack
     * is then kept.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        boolean usingThisPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
        boolean playingThisItem = usingThisPlaylist && (audioService.trackIndex == trackIndex);
        // When the service has prepared this track, its duration and live position replace any
        // stored values. Otherwise the position saved in the cache for the shown item is
        // displayed.
        if (audioService.isPrepared() && playingThisItem) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime((duration > 0) ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the progressUpdater chain, which then repeats once a second while
                // playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if ((audioCacheService != null) && (item != null)) {
                int position = audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache service or no shown item, the bar is set to zero.
                seekBar.setProgress(0);
            }
        }

        // Only drags by the user act. The service seeks only when it is on this track, but the
        // cache stores the position either way. A later playTrack therefore reads the same value
        // from the bar and sends it as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null))
                {
					boolean usingThisPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
					boolean playingThisItem = usingThisPlaylist && (audioService.trackIndex == trackIndex);
					if (playingThisItem) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only when the service is playing this very track; in every other case
        // Play is shown.
        boolean usePlay = true;
        if (audioService.isPlaying() && playingThisItem)
        {
            usePlay = false;
        }

        updatePlayButtons(!usePlay);
    }

    /**
     * Starts the blink timer, so the elapsed time flashes. The callers use it for the Paused
     * state.
     */
    private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
    }

    /**
     * Stops the blink timer and forces the elapsed time visible, so it stays steady. Does nothing
     * while currentTimeText is still null.
     */
    private void startBlinking() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
    }

    /**
     * True shows Pause and routes taps on the whole buttons area to pausePlayback. False shows
     * Play and routes those taps to playTrack.
     */
    private void updatePlayButtons(boolean wasPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(wasPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(wasPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(wasPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a playlist and a valid trackIndex. When bound, the service gets this playlist with
     * autoplay before any intent is sent. Local files and assets play at once. Remote items play
     * from a cached copy, stream in STREAM mode, or are downloaded in any other mode.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null) {
            return;
        }

        // Tell AudioService about the playlist we're using.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
			audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Playback starts from the current bar position, and the same value is saved in the
            // cache so the stored position matches the request.
            int seekTo = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }

            // The status line is set before the service starts, so the screen reacts at once
            // instead of waiting for a STATE_CHANGED broadcast.
            updateStatus(CacheStatus.PLAYING);
            startAndBindAudio(intent);
            return;
        } else if (item.isLiveStream()) {
        } else if (item.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.hasLocalFile(item.uri)) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);

					CacheStatus state = CacheStatus.PLAYING;
					// If the service already holds this URI, its streaming flag decides between
					// STREAMING and PLAYING for the status line.
					if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
						// Get the nuanced state being maintained by the service, if possible
						boolean streaming = audioService.isStreaming();
						if (streaming) {
							state = CacheStatus.STREAMING;
						}
					}
                    updateStatus(state);
                    startAndBindAudio(intent);
                    return;
                } else {
                    // STREAM mode plays the remote URI directly. STREAMING is shown unless the
                    // service already holds this URI and reports that it plays a local file, in
                    // which case PLAYING is shown.
                    if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);

						CacheStatus state = CacheStatus.STREAMING;
						if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
							boolean streaming = audioService.isPlayingLocalFile();
							if (streaming) {
								state = CacheStatus.PLAYING;
							}
						}
                        updateStatus(state);
                        startAndBindAudio(intent);
                        return;
                    } else {
						// Any other mode downloads instead, but only if canDownload allows it and
						// the URI is non-empty. The bar position is saved first. A toast reports
						// missing external storage or a download that fails to start.
						if (canDownload(item.uri)) {
							String filename = item.uri;
							if ((filename != null) && (filename.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekProgress());

									if (!audioCacheService.startDownload(filename, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // Remote items cannot be played while the cache service is unbound, so an error
                // toast is shown instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Plays the shown track in the preferred mode and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);

            // Send analytics tracking report
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24822");
        }
    } ;

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    } ;

    /**
     * Receives AudioService broadcasts through LocalBroadcastManager on the main thread, from
     * onStart until onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Example: a broadcast about index 3 while index 1 is shown goes to the reset
				// branch, as does any broadcast with a player type other than 2 or no current
				// item.
				if ((playerType != 2) || (playlist == null) || (currentItem == null) ||
						(playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem())) {
					// If the audio player is not in Playlist playback mode or the item being broadcast is
					// not the item we're displaying, don't show any playback state.
					resetProgress();
					updatePlayButtons(false);
					startBlinking();
				} else {
					// The broadcast is about the item we're displaying; show its playback state.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updatePlayButtons((playbackState == PlaybackState.Playing));

					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						updateStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						updateStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						updateStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem activeItem = playlist.getItem(trackIndex);
							if (activeItem != null) {
								if (activeItem.isRemote()) {
									if ((audioCacheService == null) || !audioCacheService.hasLocalFile(activeItem.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// Only a change to Playing refreshes the go-to-current menu item.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoCurrentVisibility();
					}
				}
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. For the shown file the bar follows the
                // service, and the position is written to the cache for later display and
                // playback.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this screen's playlist
                // and the index differs from the one already shown.
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors change the status line only while the audio service is bound, and they
                // apply to whichever item is on screen.
                if (audioService != null) {
                    updateStatus(CacheStatus.ERROR);
                }
            }
		}
	}

	/**
	 * Receives AudioCacheService broadcasts. Most branches act only when the FROM_URI or FILE
	 * extra equals the URI of the shown item.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if ((filename != null) &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast24822_cache.dat"))) {
					updateCacheMenuItems();
				}
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();

						// DOWNLOADED is shown both for a finished download and for an item already
						// in the cache.
						updateStatus(CacheStatus.DOWNLOADED);

                        if (audioCacheService != null) {
                            if (playlist != null) {
                                // -1 marks that the service is not on this track. In that case only
                                // the status is stored and any saved position is kept.
                                int position = -1;
                                if (isServiceOnThisTrack()) {
									position = audioService.getPosition();
                                }

                                if (position != -1) {
                                    // Example: with the service 95,000 ms into this track, that
                                    // position and DOWNLOADED are stored together in one call.
                                    audioCacheService.setProgressWithStatus(filename, position, CacheStatus.DOWNLOADED);
                                } else {
									audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The deleted message stays for 4500 ms, that is 4.5 seconds. After
                            // that the status is recomputed: PLAYING or PAUSED from the service,
                            // otherwise whatever the cache now reports for the shown item.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
											updateStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
											updateStatus(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
												updateStatus(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
											updateStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }

                                    // Download and delete visibility is also recomputed after the
                                    // delay, together with the status.
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24822_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
						updateStatus(CacheStatus.CANCELLED);

                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        // A non-empty message from the broadcast is shown through the
                        // error_message string. Without one the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
							updateStatus(CacheStatus.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ((filename != null) && (filename.length() > 0)) {
					if (filename.equals(getCurrentFile())) {
						// This statusText is the broadcast extra, not the field. It must name a
						// CacheStatus constant exactly for valueOf to accept it.
						String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusText != null) {
							CacheStatus status = CacheStatus.valueOf(statusText);
							updateStatus(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

    /**
     * Receives FileDownloader broadcasts for byte progress, cancellation and errors. It uses only
     * those whose FROM_URI equals the shown item's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        long received = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows received of total and the bar
                        // fills. With a total of 0, only the received size is shown and the bar is
                        // left as it is.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, received, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both counts go through the same unit conversion, so their ratio is
                            // kept. For example, 5 MB received of 20 MB fills a quarter of the
                            // bar, and the bar hides once progress reaches max.
                            int progress = TimeFormatter.toProgressUnits(received);
                            int max = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, received, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
						updateStatus(CacheStatus.CANCELLED);

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
							updateStatus(CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether banners show is decided by the shared AdGate.
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24822_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A body colour of 0xffffffff (-1) counts as none supplied and leaves both header bars
     * unchanged. The accent colour is applied either way, and there the same value selects the
     * toolbar theme colour.
     */
    @Override
    protected final void applyThemeColors(int bodyColor, int accentColor) {
        // Apply fixed body colour if the themes supplied one
        if (bodyColor != 0xffffffff) {
            headerColor = bodyColor;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(headerColor);
            }

            toolbar = (LinearLayout)findViewById(R.id.episode_header);
            if (toolbar != null) {
                toolbar.setBackgroundColor(headerColor);
            }
        }

        applyAccentColor(accentColor);
    }

	@Override
	public void onBackPressed() {
		// finish is requested before the default back handling runs.
		finish();
		super.onBackPressed();
	}

    /**
     * Ids 11 to 19 are the entries that onCreateContextMenu adds. Download, delete and cancel act
     * on the shown item's URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Create the pending intent to use when the file is downloaded
                        int pendingCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24822.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingCode);

                        if (audioCacheService != null) {
                            // With the cache service unbound, the same download with autoplay is
                            // requested by a DOWNLOAD intent, which also starts the service.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        // Send analytics tracking report
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24822");
                    }
                }

                return true;
            case 12:
				if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                // Cancelling needs the bound service; with none, the entry does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case 14:
                // Stream ignores the play-mode preference, while entry 15 follows it.
                playTrack(PlayMode.STREAM);
				// Send analytics tracking report
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24822");
				break;
            case 15:
                playTrack(playMode);
				// Send analytics tracking report
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24822");
				break;
            case 16:
                pausePlayback();

                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case 18:
                // Rewind resets the service and the saved position of the playlist's current item.
                // It moves this screen's bar only when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isServiceOnThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by the two play entries, which break out of the switch instead of returning.
        return true;
    }

    /**
     * Builds the controls and wires the buttons. Binding and receiver registration wait until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24822_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the stub's id is not copied onto the inflated root, which keeps the id
            // its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play or pause button, or the buttons area, opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastIndex == -1) {
            podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822");
        }

        // The shown track survives recreation through the "Track" entry, and onStart shows it once
        // a playlist is known.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    playlist = Podcast24822_PlaylistManager.getCurrentPlaylist();

                    showTrack(newIndex);
                }
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Ensure that volume controls affect media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the accent colour to track text
        applyAccentColor(0xffffffff);
    }

    /**
     * Built afresh on each long press from the current cache and playback state. Without the cache
     * service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);

            // A remote item with no local copy gets download, cancel, stream, pause and stop
            // entries as its state allows. Any other item gets play, pause and stop.
            if ((item != null) && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer "Stream" unless the item is already streaming, downloading, downloaded, playing or paused
				String filename = getCurrentFile();
				boolean showStream = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(filename);
					if ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
							(status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) &&
							(status != CacheStatus.PAUSED)) {
						showStream = true;
					}
				}

                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isServiceOnThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
				// Play / Pause / Stop
				if (audioService == null) {
					// With no audio service, isServiceOnThisTrack is false, so Play is added and
					// isPlaying is never reached.
					if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isServiceOnThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
            }

			// Additional menu options (Rewind and Delete)
			if (seekBar != null) {
				// Rewind is offered only once the bar has moved past zero.
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			// Delete appears whenever the cache reports a local file for the shown URI.
			if (audioCacheService.hasLocalFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
        }
    }

    /**
     * The go-to-current and cache items are kept, so later state changes can toggle their
     * visibility directly.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer changes views of a destroyed activity.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * An existing instance gets the newest intent, and setIntent makes getIntent return it later.
     * The playlist manager's current playlist replaces the shown one when present. A TRACK_INDEX
     * extra switches the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24822_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Jumps to the playlist's current index. An index of -1 means nothing is current, and a
        // toast says so.
        if (itemId == R.id.goto_current_track) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    showTrack(index);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return true;
        } else if (itemId == R.id.download) {
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFile(), false);
            } else {
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }

            return true;
        } else if (itemId == R.id.delete) {
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentFile());
            } else {
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
            }

            return true;
        } else if (itemId == R.id.cancel_download) {
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }

            return true;
        } else if (itemId == R.id.rewind) {
            // Same steps as context entry 18: the service goes to zero, the current item's saved
            // position is cleared, and the bar moves only when the service is on the shown track.
            if (isPlaylistActive()) {
                audioService.seekTo(0);

                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
                    if (isServiceOnThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            return true;
        } else if (itemId == R.id.stop) {
            if (isPlaylistActive()) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }

            return true;
        } else if (itemId == R.id.preferences) {
            Intent settingsActivity = new Intent(this, PodcastPreferences.class);
            startActivity(settingsActivity);
            return true;
        } else if (itemId == R.id.share) {
            // The window title is shared when there is no playlist.
            String sermonTitle = getTitle().toString();
            if (playlist != null) {
                String shareText = "";
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    shareText = audioItem.title;

                    String publishText = audioItem.artist;
                    String publishSeries = audioItem.album;
                    String publishDate = audioItem.date;

                    boolean validText = (publishText != null) && (publishText.length() > 0);
                    boolean validSeries = (publishSeries != null) && (publishSeries.length() > 0);
                    boolean validDate = (publishDate != null) && (publishDate.length() > 0);

                    // Example: title T, artist A, series S and a readable date D give "T (A, S, D)
                    // uri". Series and date alone give "T (S, D) uri", and a date alone gives "T
                    // (D) uri". A date DateParser cannot read is left out.
                    if (validText || validSeries || validDate) {
                        shareText += " (";

                        if (validText) {
                            shareText += publishText;

                            if (validSeries) {
                                shareText += ", " + publishSeries;
                            }

                            if (validDate) {
                                Date parsedDate = DateParser.parse(publishDate);
                                if (parsedDate != null) {
                                    shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else {
                            if (validSeries) {
                                shareText += publishSeries;

                                if (validDate) {
                                    Date parsedDate = DateParser.parse(publishDate);
                                    if (parsedDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                        }

                        if (validDate && !validText && !validSeries) {
                            Date parsedDate = DateParser.parse(publishDate);
                            if (parsedDate != null) {
                                shareText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        shareText += ")";
                    }

                    shareText += " ";
                    shareText += audioItem.uri;
                }

                sermonTitle = shareText;
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The result goes into the listening_to string and is offered to any app that accepts
            // plain text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sermonTitle));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility each time the menu is prepared, in the same way as
     * updateCacheMenuItems and updateGotoCurrentVisibility, and also respects downloadEnabled.
     * Cancel here uses isQueuedOrDownloading, so a queued download can be cancelled too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                int activeTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isActive && (activeTrackIndex != -1) && (activeTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String trackUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isCachableItem = ((item != null) && item.isRemote() && !audioCacheService.hasLocalFile(trackUri));

            if (downloadItem != null) {
                downloadItem.setVisible(isCachableItem && canDownload(trackUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCachableItem && isQueuedOrDownloading(trackUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFile()));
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

        // Saved so onCreate can restore the shown episode after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    /**
     * The track is shown first from whatever is known, and the services are bound afterwards.
     * Connections arrive later, so their callbacks repeat the refresh of status, seek bar and
     * menus.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // No playlist yet; use the current one
            playlist = Podcast24822_PlaylistManager.getCurrentPlaylist();
        }

        // An index already set, restored or previously shown, wins over the intent's TRACK_INDEX.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        // Get the current play mode from the app preferences
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind the audio service
        if (!audioServiceBound && !audioBindRequested) {
            // The audio service is only bound here, with START and player type 2. It is started
            // through startService by the play, pause and stop actions.
            audioBindRequested = true;

            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind the cache service; if already bound, reload this podcast's cache
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is also started, so it keeps running after onStop unbinds it.
            // BIND_IMPORTANT raises its priority to that of this activity.
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24822_cache.dat");
            }
        }

        // Register to receive state changes from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive state changes from the file downloader
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register to receive state changes from AudioCacheService
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Initialize the seekbar
        setupSeekBar();
    }

    /**
     * Saving the cache is requested first, while audioCacheService still refers to the bound
     * service; the reference is cleared below.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Ask the cache service to save the cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // The request flags are reset along with the bound flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one. Broadcasts
        // sent while the screen is stopped are not received.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again.
        statusText = null;
        seekBar = null;
    }
}
