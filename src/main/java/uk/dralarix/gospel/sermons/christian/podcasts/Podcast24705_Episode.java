/*
 * Runs the screen for a single podcast episode: it shows the selected track of a shared playlist
 * and lets the user play, pause, stop, rewind, seek, download, cancel, delete and share it.
 * onStart fetches the playlist, binds AudioService for playback and AudioCacheService for
 * downloads and stored progress, and registers three local broadcast receivers; onStop undoes all
 * of this, so every service-dependent path must allow audioService or cacheService to be null.
 * showTrack is the central refresh: it fills the text views, then asks the cache and audio service
 * for status, seek position and menu visibility. The fields playlist and trackIndex are shared by
 * all of these paths, and each broadcast handler acts only when the event's URI matches the track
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
 * Activity built on AndromoActivity; the final overrides just below supply the base class with its
 * ad policy, analytics type, title, class list and layout.
 */
public class Podcast24705_Episode extends AndromoActivity {
  /**
   * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack passes it to
   * AppUtils.getActivityName to build the analytics category.
   */
  int podcastId = -1;
  /**
   * Gates the download entries in both the context menu and the options menu; nothing in this
   * class assigns it, so those entries depend only on the cache checks.
   */
  private static boolean downloadsEnabled = true;
  /**
   * Index in playlist of the track on screen, or -1 when none is shown. Only showTrack (when the
   * item exists) and the restore in onCreate set it, and onSaveInstanceState stores it under
   * "Track".
   */
  private int trackIndex = -1;
  /**
   * Captured in onCreateOptionsMenu and null until the options menu has been built, which is why
   * every method that toggles it checks for null first.
   */
  private MenuItem gotoTrackItem;
  /**
   * Looked up lazily by findViewById on the first progress broadcast or hide request, then reused.
   */
  private ProgressBar downloadProgress;
  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
   * from the menu.
   */
  private boolean showShareItem = true;
  /**
   * Shared with AudioService: when both sides hold the same playlist, audioConnection swaps in the
   * service's own object, so getCurrentIndex here follows the service's playback position.
   */
  private Playlist playlist;
  /**
   * Used by the play button and context item 15; onStart reloads it from PodcastPreferences on
   * every start, so a change made in the preferences screen applies on return.
   */
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * Posts the delayed status restore after a DELETED broadcast on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Set just before bindService is called and cleared only in onStop, so a second onStart that
   * arrives before the connection callback does not bind again.
   */
  private boolean audioServiceBinding;
  /**
   * Set by audioConnection once a non-null service reference arrives; onStop unbinds only when
   * this is true.
   */
  private boolean audioServiceConnected;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private SeekBar seekBar;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  /**
   * Last header colour applied by applyThemeColors; it is kept only when the caller did not pass
   * the 0xffffffff sentinel.
   */
  private int headerColor;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped on each blink tick so currentTimeText alternates between VISIBLE and INVISIBLE.
   */
  private boolean timeVisible;
  /**
   * Each receiver field is non-null exactly while it is registered with broadcastManager; onStop
   * unregisters it and nulls it so the next onStart registers a fresh one.
   */
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  /**
   * Same two-flag scheme as the audio service: binding guards against double bindService, bound
   * records that the connection callback has run.
   */
  private boolean cacheServiceBinding;
  private boolean cacheServiceBound;
  private int tintColor = 0xdfffffff; // default colour for the player buttons and texts

  /**
   * Container of the playback buttons; setPlayPauseVisibility switches its click listener between
   * play and pause so a tap anywhere on it follows the visible button.
   */
  private View buttonsView;

  /**
   * Static, so every instance of this activity shares one ad gate; shouldShowAds asks it with the
   * placement key "none".
   */
  private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
  @Override
  protected final boolean shouldShowAds() {
    return activityHelper.isAllowed(this, "none");
  }

  @Override
  protected final String getActivityType() {
    return "Podcast Episode";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast24705_activity_title);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returning true tells the base class to treat this screen as a home activity.
   */
  @Override
  protected final boolean isHomeActivity() {
    return true;
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * A value of 0xffffffff acts as a sentinel meaning "take the text colour of the toolbar theme".
   * If the theme attribute resolves to 0, tintColor keeps its previous value, which is 0xdfffffff
   * on a fresh instance. SRC_IN replaces each opaque icon pixel with the tint and keeps the icon's
   * alpha, so the play and pause shapes stay intact. Each findViewById result is checked because
   * it may be null for the current layout.
   */
  private void applyTintColor(int newTintColor) {
    if (newTintColor == 0xffffffff) { // resolve the colour from the toolbar theme
      int root = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (root != 0) {
        tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, root));
      }
    } else {
      tintColor = newTintColor;
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(tintColor);
    }
    TextView status = (TextView) findViewById(R.id.status_text);
    if (status != null) {
      status.setTextColor(tintColor);
    }
    TextView total = (TextView) findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(tintColor);
    }
    TextView track = (TextView) findViewById(R.id.track_text);
    if (track != null) {
      track.setTextColor(tintColor);
    }
    TextView date = (TextView) findViewById(R.id.date_text);
    if (date != null) {
      date.setTextColor(tintColor);
    }
  }

  /**
   * The header colour is applied only when it differs from the 0xffffffff sentinel, while the tint
   * is always forwarded so applyTintColor can resolve the sentinel itself.
   */
  @Override
  protected final void applyThemeColors(int newHeaderColor, int newTintColor) {
    if (newHeaderColor != 0xffffffff) {
      headerColor = newHeaderColor;
      // Both the inflated controls bar and the episode header get the same background so they read
      // as one block.
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(headerColor);
      }
      LinearLayout episodeHeader = findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(headerColor);
      }
    }

    applyTintColor(newTintColor);
  }

  /**
   * Loads the base class ads first, then a banner into the content ad container of this layout.
   */
  @Override
  public final void loadAds() {
    super.loadAds();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  @Override
  public void onBackPressed() {
    finish();

    // Call the original back handler.
    super.onBackPressed();
  }

  /**
   * Handles the ids 11 to 19 that onCreateContextMenu adds; each handled id returns true to
   * consume the click, and any other id falls through to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    switch (item.getItemId()) {
    case 14: // stream
      playTrack(PlayMode.STREAM);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24705");
      return true;
    case 15: // play
      playTrack(playerType);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24705");
      return true;
    // Download-and-play builds a PendingIntent that replays this exact playlist and track, so the
    // cache service can start playback when the download finishes.
    case 11: // download and play
      if (playlist != null) {
        String title;
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
          title = trackItem.title;
        } else {
          // A missing item still consumes the click, so the base class never sees id 11.
          return true;
        }
        // A fresh request code from RequestCodes.next keeps this PendingIntent from matching an
        // earlier one that was built the same way, so its extras are not reused.
        int requestCode = RequestCodes.next();
        PendingIntent pi = Podcast24705.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
        // With a bound cache service the call is direct; otherwise the same request goes out as an
        // explicit DOWNLOAD intent. That covers the window before cacheConnection fires, because
        // startService creates the service if needed.
        if (cacheService != null) {
          cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pi);
        } else {
          Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
          i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
          i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
          startService(i);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24705");
      }
      return true;
    case 12: // download
      // Plain download: the same direct-or-intent fallback as above, with AUTOPLAY false and no
      // PendingIntent attached.
      if (cacheService != null) {
        cacheService.startDownload(getCurrentFileUri(), false);
      } else {
        Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
        startService(i);
      }
      return true;
    case 13: // cancel download
      // Cancelling has no intent fallback, so it does nothing until the cache service is bound.
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentFileUri());
      }
      return true;
    case 17: // stop
      // Stop is sent only when the service is playing this activity's playlist, so it cannot
      // interrupt audio started from another playlist.
      if (isServiceOnCurrentPlaylist()) {
        Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(service);
      }
      return true;
    case 16: // pause
      if (isPlayingThisTrack()) {
        pausePlayback();
      }
      return true;
    case 18: // rewind
      // Rewind seeks the service to 0 and clears the stored progress of the playlist's current
      // item, which may differ from the track on screen; the visible seek bar is reset only when
      // the service is on this very track.
      if (isServiceOnCurrentPlaylist()) {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
          AudioItem currentTrackItem = playlist.getCurrentItem();
          if (currentTrackItem != null) {
            cacheService.setProgress(currentTrackItem.uri, 0);
          }
        }
        if (getSeekBar() != null && isPlayingThisTrack()) {
          seekBar.setProgress(0);
          setCurrentTime("0:00"); // reset time
        }
      }
      return true;
    case 19: // delete
      // Delete follows the direct-call-or-DELETE-intent pattern; the DELETED broadcast then
      // updates the status line.
      if (cacheService != null) {
        cacheService.deleteItem(getCurrentFileUri());
      } else {
        Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
        startService(i);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Sets up views and wiring only; services, receivers and the playlist are handled in onStart,
   * which runs after this method.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Call the 'super' method first to start normal processing.
    super.onCreate(savedInstanceState);

    // Used to register the broadcast receivers
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the activity title
    setActivityTitle(R.string.Podcast24705_activity_title);

    // Inflate the media controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // Replaces the stub with the episode_controls layout; NO_ID leaves the inflated root with the
    // id from its own layout. If inflation returns null, the stub is hidden so it takes no space.
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are registered for context menus so that a long press opens the menu built in
    // onCreateContextMenu, while a normal tap plays or pauses.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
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

    if (podcastId == -1) {
      podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705");
    }

    // Check if we have saved state
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // if no saved state then fall back to using the playlist selected in the prior activity
    if (playlist != null && trackIndex == -1) {
      // TRACK_INDEX carries the position chosen in the previous screen, and -1 when the extra is
      // absent.
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast24705_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

    // Load the advert
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Set the volume control stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The sentinel asks applyTintColor to take the tint from the toolbar theme.
    applyTintColor(0xffffffff);
  }

  /**
   * Built anew on each long press, so every entry reflects the current service state. Everything
   * after the header needs both the cache service and the playlist, so before the cache service
   * binds the menu shows only its title.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // This branch covers remote episodes with no local copy yet; local, asset or already
      // downloaded items go to the else branch, which offers only play, pause and stop.
      if (item != null && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFileUri())) {

        // Download the track
        if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }

        // Cancel the download
        if (isQueuedOrDownloading(getCurrentFileUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        // Stream the track
        CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUri());
        // Streaming is offered only when nothing is already under way for this URI; for example,
        // QUEUED or NONE gives true, while PAUSED or DOWNLOADED gives false.
        boolean canStream = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                             status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
                             status != CacheItem.CacheStatus.PAUSED);
        if (canStream) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }

        // Pause the playback
        if (isPlayingThisTrack() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }

        // Stop the playback
        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }

      } else { // Not downloadable
        if (audioService == null) {
          if (!isPlayingThisTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        } else {
          // Play is offered unless this track is the one actively playing, so a paused or
          // different track can be started from here.
          if (!isPlayingThisTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isPlayingThisTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind the track
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete the track
      if (cacheService.hasLocalFile(getCurrentFileUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Adds the item only if its id is not already in the menu, so an id that the base class or an
   * earlier step added is never duplicated.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
    MenuItem item = menu.findItem(itemId);
    if (item == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }
  }

  /**
   * Caches references to the toggled items so that onPrepareOptionsMenu, updateMenuItems and
   * updateGotoTrackItem can change their visibility later; the final menu is returned by the base
   * class createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShareItem) {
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

  /**
   * Stops the blink timer so its runnable no longer changes currentTimeText once the activity is
   * gone.
   */
  @Override
  public void onDestroy() {
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Reached when the activity is brought back with a new intent. The playlist is replaced only if
   * the manager has one, and an index of -1 leaves the current track on screen.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // Save the intent and parameters
      setIntent(intent);
      Playlist newPlaylist = Podcast24705_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) {
        showTrack(index);
      }
    }
  }

  /**
   * The options menu mirrors several context menu actions and adds preferences, jump to current
   * track and share; unhandled ids go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;

    switch (item.getItemId()) {
    case R.id.delete:
      if (cacheService != null) {
        cacheService.deleteItem(getCurrentFileUri());
      } else {
        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
        startService(intent);
      }
      return true;
    case R.id.download:
      if (cacheService != null) {
        cacheService.startDownload(getCurrentFileUri(), false);
      } else {
        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true;
    case R.id.cancel_download:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentFileUri());
      }
      return true;
    case R.id.stop:
      if (isServiceOnCurrentPlaylist()) {
        Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(service);
      }
      return true;
    // Jumps to the track the playlist marks as current; -1 means nothing is current and shows a
    // toast instead of changing the screen.
    case R.id.goto_current_track:
      if (playlist != null) {
        int currentTrackIndex = playlist.getCurrentIndex();
        if (currentTrackIndex != -1) {
          showTrack(currentTrackIndex);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return true;
    case R.id.rewind:
      // Same rewind steps as context item 18: seek the service, clear the stored progress of the
      // playlist's current item, and reset the bar only when this track is the one playing.
      if (isServiceOnCurrentPlaylist()) {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
          AudioItem playlistItem = playlist.getCurrentItem();
          if (playlistItem != null) {
            cacheService.setProgress(playlistItem.uri, 0);
          }
        }
        if (getSeekBar() != null && isPlayingThisTrack()) {
          seekBar.setProgress(0);
          setCurrentTime("0:00"); // reset time
        }
      }
      return true;
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      return true;
    // Share text defaults to the activity title when no playlist exists and becomes empty when the
    // track index has no item. Otherwise it reads "title (artist, album, date) uri", leaving out
    // absent parts; for example, with only an album "B" and a parsable date it becomes "title (B,
    // <short date>) <uri>". A date that cannot be parsed is dropped, so with only such a date the
    // text holds "title () <uri>".
    case R.id.share:
      String shareText = getTitle().toString();
      if (playlist != null) {
        AudioItem playlistItem = playlist.getItem(trackIndex);
        if (playlistItem != null) {
          shareText = playlistItem.title;
          String artist = playlistItem.artist;
          String album = playlistItem.album;
          String publishDate = playlistItem.date;
          boolean hasArtist = (artist != null && artist.length() > 0);
          boolean hasAlbum = (album != null && album.length() > 0);
          boolean hasDate = (publishDate != null && publishDate.length() > 0);
          if (hasArtist || hasAlbum || hasDate) {
            shareText += " (";
            if (hasArtist) {
              shareText += artist;
              if (hasAlbum) {
                shareText += ", " + album;
              }
              if (hasDate) {
                Date date = DateParser.parse(publishDate);
                if (date != null) {
                  shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            } else if (hasAlbum) {
              shareText += album;
              if (hasDate) {
                Date date = DateParser.parse(publishDate);
                if (date != null) {
                  shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            } else if (hasDate) {
              Date date = DateParser.parse(publishDate);
              if (date != null) {
                shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
            shareText += ")";
          }
          shareText += " ";
          shareText += playlistItem.uri;
        } else {
          shareText = "";
        }
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      // The final text goes through the listening_to format string before being sent as plain text
      // with ACTION_SEND, which lets the user choose the target app.
      intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
      startActivity(intent);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Runs before the options menu is shown and after each invalidate. Go-to-track appears only when
   * the service plays this playlist and its current index is set and differs from the shown track;
   * for example, current 3 and shown 5 gives visible. Download items follow the same cache checks
   * as the context menu.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if (gotoTrackItem != null) {
      int currentIndex;
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        currentIndex = playlist.getCurrentIndex();
        visible = (onPlaylist && currentIndex != -1 && currentIndex != trackIndex);
      }
      gotoTrackItem.setVisible(visible);
    }

    // Without downloads, a bound cache service or a playlist, all three download items are hidden.
    if (downloadsEnabled && cacheService != null && playlist != null) {
      String fileUri = getCurrentFileUri();
      AudioItem item = playlist.getItem(trackIndex);
      // True only for remote episodes that have no local copy; delete uses the opposite local-copy
      // test, so download and delete are never visible together.
      boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUri));
      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadable && isDownloadable(fileUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri()));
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
  protected void onRestoreInstanceState(Bundle savedInstanceState){
      super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Only the track index is saved; the playlist itself is fetched again from
   * Podcast24705_PlaylistManager in onStart.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("Track", trackIndex);
  }

  /**
   * Order matters here: the playlist and track come first so that the connection callbacks and
   * receivers registered below find trackIndex already set, and setupSeekBar runs last against
   * whichever services are already connected.
   */
  @Override
  public void onStart() {
    // Call the 'super' method first to start normal processing.
    super.onStart();

    // First check the playlist and track data
    if (playlist == null) {
      // An existing playlist is kept, so one adopted from the audio service in audioConnection
      // survives a stop and start cycle.
      playlist = Podcast24705_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A restored or earlier trackIndex takes priority over the launching intent; the intent is
      // read only when no track is set yet.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }

    // Next check the player type from prefs (may change while activity is running)
    playerType = PodcastPreferences.getPlayMode(this);

    // Start the audio service
    if (!audioServiceConnected && !audioServiceBinding) {
      // The binding flag is raised before bindService, so the check above blocks a second bind
      // while this one is pending.
      audioServiceBinding = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Start and bind the cache service
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds it
      // and downloads can continue off screen.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && cacheService != null) {
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24705_cache.dat");
    }

    // Start listening for events from the audio service
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Audio events cover state, position, track and error; NOW_PLAYING_TEXT_CHANGED is
      // registered but ignored by the receiver.
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Start listening for events from the audio downloader
    if (downloadReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, intentFilter);
      }
    }

    // Start listening for events from the audio cache
    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Cache events go to AudioCacheServiceReceiver; its LOADED and DOWNLOADING branches react
      // only to actions that this filter does not list.
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    // Reads the seek bar afresh; this is needed because onStop nulls it.
    setupSeekBar();
  }

  /**
   * Teardown mirrors onStart. The cache save is requested first, while cacheService is still set,
   * because unbinding below clears it.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save any cache data changes
    AudioCacheService.requestSaveCache(this, cacheService);

    // Both flags are reset so the next onStart binds again.
    if (audioServiceConnected) {
      // Stop broadcasting this activity to the audio service
      unbindService(audioConnection);
      audioServiceConnected = false;
      audioServiceBinding = false;
      audioService = null;
    }

    if (cacheServiceBound) {
      // Unbind from the cache service
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Clear UI references
    statusText = null;
    seekBar = null;
  }

  /**
   * Set only by audioConnection and cleared on disconnect or onStop; every use in this class
   * either checks it for null or runs under a condition that already did.
   */
  private AudioService audioService;

  private AudioCacheService cacheService;

  /**
   * The binder hands the service over through serviceRef; a null result leaves the activity
   * unconnected and skips all sync work.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      if (audioService == null) {
        return;
      }
      audioServiceConnected = true;
      setupSeekBar();

      // Get the current playback state
      if (playlist != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(newPlaylist)) {
            // Save the current playback playlist
            playlist = newPlaylist;
          } else {
            AudioService.PlaybackState state = newPlaylist.playbackState;
            if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
              // Keep the playlist that is already in use
            } else {
              // Otherwise use the selected playlist
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        } else {
          // An empty or missing service playlist is simply replaced by this one.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Menu visibility depends on the playlist just settled, so the options menu is rebuilt.
        supportInvalidateOptionsMenu();
        // If the service is paused on the very item shown here, blinking stops so the paused time
        // stays steady.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
          if (audioService.state == AudioService.PlaybackState.Paused) {
            // audioService is Paused on this track
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (item.isSameAs(currentItem)) {
                stopBlinking();
              }
            }
          }
        }
      } else {
        // With no local playlist yet, the service's playlist is adopted only when the player type
        // matches and the playlist belongs to this screen, either by exact class name or because
        // the class name contains the owner name.
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String screenClassName = Podcast24705_Episode.this.getClass().getName();
          if (screenClassName.equals(newPlaylist.activityClassName) ||
              screenClassName.contains(newPlaylist.ownerName)) {
            playlist = newPlaylist;
            showTrack(playlist.getCurrentIndex()); // updates the progress bar
          }
        }
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      audioServiceConnected = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // The bound flag is set before the null check, so onStop will still unbind even if the service
    // reference came back null.
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      if (cacheService == null) {
        return;
      }
      // The shared audio cache is selected first and this podcast's own cache file merged into it;
      // status and progress lookups below read the merged data.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24705_cache.dat");

      // Update the status
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          updateCacheStatus(item.uri);
          // Stored progress is applied only when the service is not on this track; when it is,
          // setupSeekBar and the position broadcasts supply the live position instead.
          if (audioService == null ||
            (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)) {
            updateProgressFromCache(item.uri);
          }
        }
        updateMenuItems();
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheService = null;
    }
  };

  /**
   * Each tick toggles the current time between VISIBLE and INVISIBLE; startBlinking and
   * stopBlinking drive it from the playback state.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }});

  /**
   * A tap plays using the play mode from preferences, as context item 15 does.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playTrack(playerType);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24705");
    }
  }
  private PlayClickListener playClickListener = new PlayClickListener();

  /**
   * A tap pauses only when the service is on this playlist and track, as checked in pausePlayback.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Applies audio service events to the screen, but only those that concern the track on screen;
   * events for other tracks reset the controls to a neutral, not-playing look.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        // State is shown only when the event has the matching player type, the playlist's current
        // index equals the shown track, and the broadcast item is the same as the playlist's
        // current item.
        if (playerType == 2 && playlist != null && item != null &&
            playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
          // valueOf needs an exact PlaybackState constant name and throws for an unknown or null
          // string.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
          setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            // A cache status such as DOWNLOADED or STREAMING wins over the plain PLAYING label;
            // PLAYING is used only when the cache reports NONE.
            CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            setStatusText(status);
          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            setStatusText(status);
          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(trackIndex);
              // "Buffering" is shown only for a remote episode without a local copy, and also when
              // the cache service is unbound, because then no local copy can be confirmed.
              if (trackItem != null && trackItem.isDownloadable() &&
                  (cacheService == null || !cacheService.hasLocalFile(trackItem.uri))
                ) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          // The state is parsed a second time only to decide whether the go-to-track item needs a
          // refresh.
          AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
          if (newState == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          // Avoid showing playback state for different track
          resetSeekBar();
          setPlayPauseVisibility(false);
          startBlinking();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the bar only for the shown track, and the same position is written
        // to the cache so it can be restored later.
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (isCurrentTrack(file)) {
          int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          if (cacheService != null) {
            cacheService.setProgress(file, position);
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // ignore - not on this interface
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service as it advances through the playlist, but only when the service is on
        // this playlist and the new index differs from the shown one.
        int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        if (index != trackIndex && isServiceOnCurrentPlaylist()) {
          // Event from the audio handler when it moves from one track to the next
          showTrack(index);
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        // Error reported by the audio service
        if (audioService != null) {
          // The error is shown only while the audio service is connected.
          setStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Tracks FileDownloader progress, cancellation and error for the URI on screen; broadcasts for
   * any other URI are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
          // A known total shows "x of y" and a determinate bar; an unknown total (0) shows only
          // the bytes so far. ProgressBar takes int values while byte counts are long, so both go
          // through TimeFormatter.toProgressUnits. The bar hides once progress reaches the total.
          if (totalBytes > 0) {
            String downloading = context.getString(R.string.downloading_x_of_y_bytesize);
            String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, downloading);
            setStatusMessage(progress);
            int progressDlUnits = TimeFormatter.toProgressUnits(progressBytes);
            int totalDlUnits = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalDlUnits);
              downloadProgress.setProgress(progressDlUnits);
              downloadProgress.setVisibility(progressDlUnits < totalDlUnits ? View.VISIBLE : View.GONE);
            }
          } else {
            String downloading = context.getString(R.string.downloading_x_bytesize);
            String progress = TimeFormatter.formatProgress(context, progressBytes, downloading);
            setStatusMessage(progress);
          }
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          setStatusText(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          // A non-empty error message from the downloader is shown inside the error_message
          // format; otherwise the generic ERROR label is used.
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            String message = context.getString(R.string.error_message, errorMessage);
            setStatusMessage(message);
          } else {
            setStatusText(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Applies cache service events for the shown URI to the status line, the download progress bar
   * and the download menu items.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Menus refresh only when one of the two cache files this screen uses has been loaded.
        if (fileName != null) {
          if (fileName.equals("audio_cache.dat") ||
            fileName.equals("Podcast24705_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          hideDownloadProgress();
          updateMenuItems();
          setStatusText(CacheItem.CacheStatus.DOWNLOADED);

          // Update the cache status for the downloaded track
          if (cacheService != null && playlist != null) {
            // A position of -1 means the audio service is not on this track. In that case only the
            // status is stored, and no progress is saved.
            int position = -1;
            // The position is taken from the service only when it is playing this track; otherwise
            // the status alone is stored, as the comment below explains.
            if (isPlayingThisTrack()) {
              position = audioService.getPosition();
            }
            if (position != -1) {
              cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
            } else {
              cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(getCurrentFileUri())) {
          // The "deleted" message stays up for 4500 ms. The delayed runnable then shows the real
          // state: PLAYING or PAUSED from the audio service, otherwise the cache status.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                  } else if (cacheService != null) {
                    setStatusText(cacheService.getStatus(getCurrentFileUri()));
                  }
                } else if (cacheService != null) {
                  setStatusText(cacheService.getStatus(getCurrentFileUri()));
                }
                updateMenuItems();
              }
            }, 4500);
          }
          // The toast confirms the deletion right away, while the status line catches up after the
          // delay.
          Toast.makeText(Podcast24705_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentFileUri())) {
          setStatusText(CacheItem.CacheStatus.CANCELLED);
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            String message = context.getString(R.string.error_message, errorMessage);
            setStatusMessage(message);
          } else {
            setStatusText(CacheItem.CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          // STATUS must be a CacheStatus constant name; a null extra is skipped, but an unknown
          // name makes valueOf throw.
          String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
          if (statusText != null) {
            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
            setStatusText(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Makes index the shown track and refreshes everything derived from it. An index with no item
   * changes nothing, including trackIndex. The status lines come first, then times and progress,
   * then menus, and syncPlayerState last, so a live playback state overrides the cache status just
   * written.
   */
  private void showTrack(int index) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        trackIndex = index; // save

        // Format the data
        String title = item.title;
        // artist stays empty in this method, so the block below always hides the artist heading,
        // line and text.
        String artist = "";
        String summary = item.description;
        String publishDate = item.date;
        if (publishDate != null && publishDate.length() > 0) {
          Date date = DateParser.parse(publishDate);
          Date now = new Date();
          if (date != null) {
            // A parsable date becomes relative text measured to the nearest minute, for example "3
            // days ago" style output; an unparsable date is shown as its raw string.
            publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            publishDate = item.date;
          }
        } else {
          publishDate = "";
        }
        String trackNumberText = "";

        // Update the UI views
        TextView view = (TextView) findViewById(R.id.title_text);
        if (view != null) {
          view.setText(title);
        }
        view = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The zero-based index is shown one-based; index 0 in a playlist of 12 passes 1 and 12
          // to the x_of_y format.
          trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (view != null) {
            view.setText(trackNumberText);
            view.setVisibility(View.VISIBLE);
          }
        } else if (view != null) {
          view.setVisibility(View.GONE);
        }
        view = (TextView) findViewById(R.id.date_text);
        if (publishDate != null && publishDate.length() > 0) {
          if (view != null) {
            view.setText(publishDate);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        view = (TextView) findViewById(R.id.description_text);
        if (view != null) {
          view.setText(summary == null ? getString(R.string.no_description) : summary);
        }
        TextView headerView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        view = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(artist);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        // Update the status message if required
        updateCacheStatus(item.uri);      // cache status
        // The progress bar stays only while this URI is downloading, so switching tracks hides a
        // bar that belonged to the previous one.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress(); // if not being downloaded
        }

        // Update the play-back data
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        updateProgressFromCache(item.uri);

        // Update the menu items
        updateGotoTrackItem();
        updateMenuItems();
        syncPlayerState();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
      }
    }
  }

  /**
   * Counts only DOWNLOADING; a queued download returns false here.
   */
  private boolean isDownloading(String fromUri) {
    if (cacheService == null) {
      return false;
    }
    return (cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * Unlike item.isDownloadable, which checks the item type, this checks cache status. It is true
   * only when no download is queued, running or finished and the URI is not playing, and false
   * when the cache service is unbound.
   */
  private boolean isDownloadable(String fromUri) {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
    return (status != CacheItem.CacheStatus.QUEUED &&
            status != CacheItem.CacheStatus.DOWNLOADING &&
            status != CacheItem.CacheStatus.DOWNLOADED &&
            status != CacheItem.CacheStatus.PLAYING);
  }

  /**
   * Used for cancel visibility, since a queued download can be cancelled as well as a running one.
   */
  private boolean isQueuedOrDownloading(String fromUri) {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
    return (status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * An empty or null URI never matches, so events without a FILE extra are ignored even when no
   * track is shown.
   */
  private boolean isCurrentTrack(String fileUri) {
    String currentUri = getCurrentFileUri();
    return (fileUri != null && fileUri.length() > 0 && fileUri.equals(currentUri));
  }

  /**
   * NONE stands in for "unknown" while the cache service is unbound.
   */
  private CacheItem.CacheStatus getCacheStatus(String fileUri) {
    if (cacheService != null) {
      return cacheService.getStatus(fileUri);
    }
    return CacheItem.CacheStatus.NONE;
  }

  private void setStatusText(CacheItem.CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY produce an empty status line instead of a label.
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private void updateCacheStatus(String fileUri) {
    if (cacheService != null) {
      setStatusText(cacheService.getStatus(fileUri));
    }
  }

  /**
   * Any stored position above 0 restores bar and time; 0 or a negative value resets both. Nothing
   * happens while the cache service is unbound.
   */
  private void updateProgressFromCache(String fileUri) {
    if (cacheService != null) {
      int position = cacheService.getProgress(fileUri);
      // A stored position of 0 resets the seek bar to the start.
      if (position > 0 && getSeekBar() != null) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        resetSeekBar();
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(totalTime);
    }
  }

  /**
   * Prefers the cache status and falls back to defaultStatus only when the cache reports NONE or
   * is unbound; for example, a downloaded track that is playing shows DOWNLOADED.
   */
  private CacheItem.CacheStatus resolveStatus(String fileUri, CacheItem.CacheStatus defaultStatus) {
    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    if (cacheService != null) {
      status = cacheService.getStatus(fileUri);
    }
    if (status == CacheItem.CacheStatus.NONE) {
      status = defaultStatus;
    }
    return status;
  }

  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * True when the service is playing from this playlist, whichever track it is on.
   */
  private boolean isServiceOnCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Compares the playlist's own current index with the shown track, with no reference to the
   * service.
   */
  private boolean isCurrentTrackSelected() {
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * Narrower than isServiceOnCurrentPlaylist: the service must also be on the same track index as
   * the screen.
   */
  private boolean isPlayingThisTrack() {
    return (audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()) &&
      audioService.trackIndex == trackIndex);
  }

  /**
   * The cache is marked PAUSED before the PAUSE intent goes out, so the status is already stored
   * by the time the service's state broadcast arrives.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null &&
      (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
      }

      // Use the audio service to pause the playback
      Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(service);
    }
  }

  /**
   * The bar's position, restored or dragged, becomes the SEEK_TO value in playTrack; it is 0 when
   * no seek bar exists.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Returns "" when there is no playlist or item; the URI comparisons in the receivers treat that
   * as matching nothing.
   */
  private String getCurrentFileUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  /**
   * Recomputes the download, cancel and delete visibility and rebuilds the menu only when at least
   * one actually changes, which avoids a rebuild on every progress broadcast. Cancel here follows
   * DOWNLOADING alone, while onPrepareOptionsMenu, which runs on that rebuild, also counts QUEUED.
   */
  private void updateMenuItems() {
    if (cacheService != null && playlist != null) {
      String fileUri = getCurrentFileUri();
      boolean invalidate = false;
      AudioItem item = playlist.getItem(trackIndex);
      boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUri));
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean available = isDownloadable && isDownloadable(fileUri);
        if (visible != available) {
          downloadItem.setVisible(available);
          invalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean available = isDownloadable && isDownloading(fileUri);
        if (visible != available) {
          cancelDownloadItem.setVisible(available);
          invalidate = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean available = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());
        if (visible != available) {
          deleteItem.setVisible(available);
          invalidate = true;
        }
      }
      if (invalidate) {
        supportInvalidateOptionsMenu();
      }
    } else {
      boolean invalidate = false;
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidate = true;
      }
      if (invalidate) {
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Visible when the service plays this playlist but the playlist's current track is not the one
   * on screen; the menu is rebuilt only when visibility changes.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean visible = gotoTrackItem.isVisible();
      boolean isCurrent = false;
      if (audioService != null && trackIndex != -1) {
        isCurrent = (isServiceOnCurrentPlaylist() && !isCurrentTrackSelected());
      }
      if (visible != isCurrent) {
        gotoTrackItem.setVisible(isCurrent);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Hands this playlist to the audio service with autoplay and then picks a route by item type.
   * Local files and assets play at once; live streams are not started here. Downloadable items
   * play from the local copy if one exists, stream when the mode is STREAM, and otherwise start a
   * download. The current seek position is saved to the cache before playback or download begins,
   * so playback can resume from it.
   */
  private void playTrack(PlayMode fromPlayerType) {
    // Returns early for a missing playlist or an invalid index such as -1.
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      if (item.isLocalFile() || item.isAsset()) {
        // Play the file directly
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        int seekPosition = getSeekPosition();
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
        if (cacheService != null) {
          cacheService.setProgress(item.uri, seekPosition);
        }
        setStatusText(CacheItem.CacheStatus.PLAYING);
        startAudioService(intent);
      } else if (item.isLiveStream()) {
        // Streamable items are not started from here
      } else if (item.isDownloadable()) {
        if (cacheService != null) {
          if (cacheService.hasLocalFile(item.uri)) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            // A locally stored track is labelled STREAMING if the service is currently streaming
            // this same URI.
            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
              status = CacheItem.CacheStatus.STREAMING;
            }
            setStatusText(status);
            startAudioService(intent);
          } else if (fromPlayerType == PlayMode.STREAM) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
            // In the reverse case a streamed track is labelled PLAYING if the service is already
            // playing this URI from a local file.
            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
              status = CacheItem.CacheStatus.PLAYING;
            }
            setStatusText(status);
            startAudioService(intent);
          } else {
            // Download to local file
            if (isDownloadable(item.uri)) {
              String fileUri = item.uri;
              if (fileUri != null && fileUri.length() > 0) {
                // A download needs external storage; without it a toast explains why nothing
                // starts.
                if (!StorageUtils.isExternalStorageAvailable()) {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                } else {
                  int seekPosition = getSeekPosition();
                  cacheService.setProgress(item.uri, seekPosition);
                  boolean started = cacheService.startDownload(fileUri, true);
                  if (!started) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
        } else {
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Starts the service with the play intent and binds through the same intent if not yet
   * connected; when already connected, only the seek bar is refreshed to the new state.
   */
  private void startAudioService(Intent intent) {
    startService(intent);
    if (!audioServiceConnected) {
      audioServiceBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }

  /**
   * Shows exactly one of play or pause, and points the buttons container at the matching listener.
   */
  private void setPlayPauseVisibility(boolean showPause) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Applies the service's current state to the buttons, blink timer and status line, using the
   * same rules as the STATE_CHANGED broadcast. It does nothing while the service is unbound.
   */
  private void syncPlayerState() {
    if (audioService != null) {
      // Sync the visibility of the pause button to the audioService state
      setPlayPauseVisibility(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        startBlinking();
        CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
        setStatusText(status);
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlinking();
        setStatusText(CacheItem.CacheStatus.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlinking();
        CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
        setStatusText(status);
      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlinking();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isDownloadable() &&
              (cacheService == null || !cacheService.hasLocalFile(item.uri))
            ) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Sets bar and time to zero; the maximum is left as it was.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Always re-finds the seek bar, since onStop clears the reference. When the service is prepared
   * on this track, the bar shows the live duration and position and progressUpdater starts if
   * playing. Otherwise the bar shows the position stored in the cache, or 0. It does nothing until
   * the audio service is connected.
   */
  private void setupSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean onPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean onSameTrack = onPlaylist && audioService.trackIndex == trackIndex;
      if (audioService.isPrepared() && onSameTrack) {
        seekBar.setMax(audioService.getDuration());
        int pos = audioService.getPosition();
        if (pos > 0) {
          seekBar.setProgress(pos);
          String currentTime = TimeFormatter.format(pos);
          setCurrentTime(currentTime);
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        String totalTime = duration > 0 ? (TimeFormatter.format(duration)) : "0:00";
        setTotalTime(totalTime);
        if (audioService.isPlaying()) {
          // The first update is scheduled after 1000 ms; progressUpdater then keeps rescheduling
          // itself.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }
        if (cacheService != null && item != null) {
          int position = cacheService.getProgress(item.uri);
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // User drags seek the service only when it is on this track. The new time and cached
          // progress are stored in any case, so a start position can be chosen before playback and
          // playTrack will pass it on as SEEK_TO.
          if (fromUser && (audioService != null)) {
            boolean onPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean onSameTrack = onPlaylist && audioService.trackIndex == trackIndex;
            if (onSameTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
            if (cacheService != null) {
              cacheService.setProgress(getCurrentFileUri(), progress);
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
      // Pause is shown only when the service is playing and on this track.
      setPlayPauseVisibility(audioService.isPlaying() && onSameTrack);
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Blinking starts only once currentTimeText has been found by setCurrentTime; the text is forced
   * visible so each blink cycle starts from a shown state.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service position every 1000 ms while it plays this track. A pause, a stop or onStop
   * nulling the seek bar ends the chain, because the runnable then stops posting itself.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null &&
        (audioService.isPlaying() || audioService.isPaused())) {
        boolean onCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean onCurrentTrack = onCurrentPlaylist && audioService.trackIndex == trackIndex;
        // On another track the position is not shown, but the poll still continues while the
        // service plays, so the bar catches up if the service returns to this track.
        if (onCurrentTrack) {
          int position = audioService.getPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            String currentTime = TimeFormatter.format(position);
            setCurrentTime(currentTime);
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
}
