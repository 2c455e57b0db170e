/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and menus to download, cancel, delete, stream, share, rewind and stop. onStart binds
 * to AudioService for playback and AudioCacheService for downloads and saved positions, and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them
 * all, so each service or receiver field may be null at any time and every use checks it. The
 * shown track is the index currentTrack into playlist, and getCurrentUrl turns it into the URI
 * that every broadcast is matched against. Playback starts by sending action intents to
 * AudioService, while UI updates arrive back as STATE_CHANGED, POSITION_CHANGED and cache status
 * broadcasts.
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
 * Fills in the AndromoActivity hooks for layout, title, type, ads and theme colors, and owns the
 * episode UI state that the nested listeners, receivers and service connections all read and
 * write.
 */
public class Podcast24838_Episode extends AndromoActivity
{
  /**
   * Shared by every instance. When false, onPrepareOptionsMenu hides the download, cancel and
   * delete items, and the context menu leaves out its two download entries.
   */
  private static boolean downloadsEnabled = true;
  /**
   * One gate shared by all instances; shouldShowAds asks it whether ads may show for this screen.
   */
  private static AdGate adGate = new AdGate();

  /**
   * Flipped on each tick of the blink runnable, so currentTimeView alternates between visible and
   * invisible.
   */
  private boolean titleVisible;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set just before bindService and cleared in onStop, so a second onStart cannot bind again while
   * the first connection is still on its way.
   */
  private boolean cacheBindPending;
  private boolean audioBindPending;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private AudioService audioService;
  /**
   * Stays -1 until onCreate looks it up through AppUtils; loadTrack uses it to name the activity
   * in its analytics tag.
   */
  int podcastRecordId = -1;
  /**
   * True only between onServiceConnected, where the binder produced a service, and onStop or
   * onServiceDisconnected.
   */
  private boolean serviceConnected;
  private boolean cacheBound;

  /**
   * Index into playlist of the episode on screen, or -1 when none is loaded. Only loadTrack sets
   * it from a valid item, and onSaveInstanceState keeps it under "Track".
   */
  private int currentTrack = -1;
  /**
   * Taken from Podcast24838_PlaylistManager, or adopted from AudioService when the service already
   * holds this activity's playlist.
   */
  private Playlist playlist;
  private boolean shareEnabled = true;
  /**
   * Read again from PodcastPreferences in every onStart. The play button uses it, while the
   * context "stream" entry always passes STREAM.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * These four are captured in onCreateOptionsMenu and stay null until the menu is built, so every
   * visibility update checks them first.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private TextView statusView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ProgressBar downloadProgress;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private int backgroundColor;
  private int tintColor = -536870913;

  /**
   * Created with the activity and used to post the delayed status refresh after a cached file is
   * deleted.
   */
  private final Handler handler = new Handler();

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Podcast24838_activity_title);
  }

  @Override
  protected final String getActivityType()
  {
    return "Podcast Episode";
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  @Override
  public final void loadAds()
  {
    super.loadAds();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final boolean isHomeActivity()
  {
    return true;
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adGate.isAllowed(this, "none");
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Only the track index is saved; the playlist is looked up again from the manager or the service
   * when the activity is rebuilt.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", currentTrack);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Stops the blink timer so its runnable does not keep toggling currentTimeView after the
   * activity is gone.
   */
  @Override
  public void onDestroy()
  {
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * A new intent brings a new TRACK_INDEX. The manager's current playlist is adopted only when it
   * exists, so a null result keeps the old one. The track is then loaded if the index is not -1.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null) {
      setIntent(intent);
      Playlist currentPlaylist = Podcast24838_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }
  }

  /**
   * Restores the track, reads the play mode, binds both services once and registers the receivers.
   * Each step is guarded so that repeated start and stop cycles do not bind or register twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    // A playlist adopted earlier from the service or the manager is kept; only a missing one is
    // fetched again.
    if (playlist == null) {
      playlist = Podcast24838_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A track already chosen, for example one restored from saved state, wins over the launch
      // intent's TRACK_INDEX.
      if (currentTrack != -1) {
        loadTrack(currentTrack);
      }
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            loadTrack(trackIndex);
          }
        }
      }
    }
    playMode = PodcastPreferences.getPlayMode(this);

    // PLAYER_TYPE 2 tags this screen's player. The same value is checked in STATE_CHANGED
    // broadcasts and in the service's player type when the connection adopts a playlist.
    if (!serviceConnected && !audioBindPending) {
      audioBindPending = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindPending) {
      cacheBindPending = true;
      // The cache service is also started, not only bound, so downloads keep running after onStop
      // unbinds it. BIND_IMPORTANT raises the bound service's priority while this activity is in
      // front.
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && audioCacheService != null) {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24838_cache.dat");
    }

    // Each receiver is created and registered only when its field is null. onStop nulls the fields
    // after unregistering, so each start gets exactly one registration.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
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
        broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    // Runs before any service connects as well; setupSeekBar then returns early and is called
    // again from onServiceConnected.
    setupSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Saves the cache while audioCacheService still points at the bound instance, because the
    // unbind block below nulls the field.
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (serviceConnected) {
      unbindService(audioConnection);
      serviceConnected = false;
      // Both the connected and the pending flag are cleared, so the next onStart binds afresh.
      audioBindPending = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
      audioCacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    // Dropping these view references makes later calls look them up again with findViewById.
    statusView = null;
    seekBar = null;
  }

  @Override
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast24838_activity_title);

    // Inflates the controls layout into the stub. setInflatedId(View.NO_ID) leaves the inflated
    // view without an id, and the stub is hidden if inflation returns nothing.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // The play, pause and buttons views each get a click listener and a long-press context menu;
    // buttonsView's click listener is later swapped by updatePlayPauseButtons.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (podcastRecordId == -1) {
      podcastRecordId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838");
    }

    int trackToLoad = -1;
    // A restored "Track" value is stored in currentTrack even when there is no playlist yet, so
    // onStart can load it once the playlist is fetched.
    if (savedState != null) {
      trackToLoad = savedState.getInt("Track");
      currentTrack = trackToLoad;
      if (playlist != null && currentTrack != -1) {
        loadTrack(trackToLoad);
      }
    }

    // Without a restored track, the intent's TRACK_INDEX is used and the manager's playlist is
    // read again before loading.
    if (playlist != null && currentTrack == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast24838_PlaylistManager.getCurrentPlaylist();
        loadTrack(trackToLoad);
      }
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Hardware volume keys then adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 makes applyTint resolve the tint from the toolbar theme instead of taking an explicit
    // color.
    applyTint(-1);
  }

  /**
   * A backgroundColor of -1 leaves the controls and header backgrounds untouched; the tint is
   * always passed on to applyTint, where -1 has its own meaning.
   */
  @Override
  protected final void applyThemeColors(int backgroundColor, int tintColor)
  {
    if (backgroundColor != -1) {
      this.backgroundColor = backgroundColor;

      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.backgroundColor);
      }

      LinearLayout header = findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(this.backgroundColor);
      }
    }

    applyTint(tintColor);
  }

  /**
   * Picks the tint and applies it to the play and pause icons and to the time, status, track and
   * date texts. If the toolbar_theme attribute resolves to 0, the previous tintColor is kept.
   */
  private void applyTint(int color)
  {
    if (color == -1) {
      // No explicit tint: resolve it from the toolbar_theme attribute
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      this.tintColor = color;
    }

    ImageView playIcon = findViewById(R.id.play);
    if (playIcon != null) {
      // SRC_IN replaces the icon's colors with the tint and keeps its transparency.
      playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Tint text views
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.tintColor);
    }

    TextView statusText = findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(this.tintColor);
    }

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.tintColor);
    }

    TextView trackText = findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(this.tintColor);
    }

    TextView dateText = findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(this.tintColor);
    }
  }

  /**
   * Starts playback of the shown track in the preferred mode and logs a "Play" analytics event for
   * each press.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View v)
    {
      playWithMode(playMode);

      String action = "Play";
      Analytics.logEvent("Podcast Episode", action, "Podcast24838");
    }
  }

  /**
   * Pauses only when the service is on this playlist and track; pausePlayback checks both.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View v)
    {
      pausePlayback();
    }
  }

  /**
   * Kept as fields so updatePlayPauseButtons can hand the same instances to buttonsView.
   */
  private PlayClickListener playListener = new PlayClickListener();
  private PauseClickListener pauseListener = new PauseClickListener();

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      // Jumps to the playlist's current index, which the service moves as it plays, and shows a
      // toast when there is no playlist or no current index.
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            loadTrack(currentIndex);
          }
          else {
            Toast.makeText(Podcast24838_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(Podcast24838_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      }
      // When the cache service is bound it is called directly; otherwise a DOWNLOAD intent with
      // AUTOPLAY false starts the service and hands it the URI.
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.startDownload(getCurrentUrl(), false);
        }
        else {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      // Cancelling needs the bound service; without it the item does nothing.
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUrl());
        }
        return true;
      // Delete follows the same split as download: a direct call when bound, or a DELETE intent
      // that starts the service.
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentUrl());
        }
        else {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          startService(intent);
        }
        return true;
      case R.id.share: {
        String fallback = "";
        // With no playlist the activity title is shared. With a playlist the text becomes the
        // item's title, optional details in parentheses and its URI, or an empty string when there
        // is no item at currentTrack.
        String text = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrack);
          if (audioItem != null) {
            String title = audioItem.title;
            boolean hasAuthor = (audioItem.artist != null && audioItem.artist.length() > 0);
            boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
            boolean hasPublished = (audioItem.date != null && audioItem.date.length() > 0);

            if (hasAuthor || hasArtist || hasPublished) {
              title += " (";
              if (hasAuthor) {
                title += audioItem.artist;
                if (hasArtist) {
                  title += ", " + audioItem.artist;
                }
                if (hasPublished) {
                  // Dates that DateParser cannot read are left out, and readable ones are shown as
                  // an abbreviated date with no time.
                  Date date = DateParser.parse(audioItem.date);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasArtist) {
                title += audioItem.artist;
                if (hasPublished) {
                  Date date = DateParser.parse(audioItem.date);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasPublished) {
                Date date = DateParser.parse(audioItem.date);
                if (date != null) {
                  title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }
            fallback = title + " " + audioItem.uri;
          }
          text = fallback;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // R.string.listening_to is formatted with the text, and the result is sent to any app that
        // accepts plain-text ACTION_SEND.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(sendIntent);
        return true;
      }
      case R.id.rewind:
        if (isPlayingPlaylist()) {
          // Rewind acts only when the service plays this playlist. It seeks the service to 0 and
          // clears the saved position of the playlist's current item, which is the service's
          // track.
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          // The seek bar is reset only when the service's track is the one on screen; otherwise
          // the bar keeps this track's own saved position.
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      // STOP is delivered through startService as an action intent, and only when the service
      // holds this playlist.
      case R.id.stop:
        if (isPlayingPlaylist()) {
          startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentItem != null) {
      // Example: the service is on index 4 of the same playlist while this screen shows index 2,
      // so "go to current" is visible; on index 2 it would be hidden.
      if (playlist != null && audioService != null) {
        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        boolean show = match && currentIndex != -1 && currentIndex != currentTrack;
        gotoCurrentItem.setVisible(show);
      }
      else {
        gotoCurrentItem.setVisible(false);
      }
    }

    // Recomputes all three cache items each time the menu is prepared, matching the rules in
    // updateCacheMenuItems; without a bound cache service or a playlist, all three are hidden.
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String currentUrl = getCurrentUrl();
      AudioItem current = playlist.getItem(currentTrack);
      // Download and cancel are offered only for a downloadable item that has no local file yet;
      // delete needs a local file.
      boolean downloadable = (current != null && current.isDownloadable() && !audioCacheService.hasLocalFile(currentUrl));
      if (downloadItem != null) {
        boolean canDownload = downloadable && canDownload(currentUrl);
        downloadItem.setVisible(canDownload);
      }
      if (cancelDownloadItem != null) {
        boolean cancelable = downloadable && isQueuedOrDownloading(currentUrl);
        cancelDownloadItem.setVisible(cancelable);
      }
      if (deleteItem != null) {
        boolean canDelete = current != null && current.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl());
        deleteItem.setVisible(canDelete);
      }
    }
    else {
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // References are kept so broadcasts and service callbacks can change visibility later without
    // rebuilding the menu.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is on, the share item is always shown as an action with its icon; when it is
    // off, the item is removed from the menu.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The inflated menu is passed to the base class's createOptionsMenu, whose result is returned.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Adds a plain item only when no item with that id exists yet, so the several checks in
   * onCreateContextMenu can ask for the same id without duplicating it.
   */
  private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, title);
    }
  }

  /**
   * Fills the long-press menu for the play, pause and buttons views. Ids 11 to 19 stand for
   * download and play, download, cancel, stream, play, pause, stop, rewind and delete, and
   * onContextItemSelected uses the same numbers.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if ((menu == null))
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Without the cache service or a playlist only the header title is shown, because every entry
    // depends on cache status.
    if (audioCacheService == null || playlist == null) {
      return;
    }

    AudioItem current = playlist.getItem(currentTrack);
    // Tracks that cannot be downloaded or are already stored locally get playback entries only.
    if (current == null || !current.isDownloadable() || audioCacheService.hasLocalFile(getCurrentUrl())) {
      // With no audio service isPlayingCurrentTrack is false, so the right side of the || is never
      // evaluated and "play" is always offered.
      if (audioService == null) {
        boolean playVisible = !isPlayingCurrentTrack() || !audioService.isPlaying();
        if (playVisible) {
          addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else {
        boolean playVisible = !isPlayingCurrentTrack() || !audioService.isPlaying();
        if (playVisible) {
          addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
        }

        boolean pauseVisible = isPlayingCurrentTrack() && audioService.isPlaying();
        if (pauseVisible) {
          addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
        }

        boolean stopVisible = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused());
        if (stopVisible) {
          addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
        }
      }

      // Rewind is offered whenever the seek bar is past 0, whether that position comes from live
      // playback or from saved progress.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
      }

      if (audioCacheService.hasLocalFile(getCurrentUrl())) {
        addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
      }
      return;
    }

    // this file is downloadable and not in cache..
    if (downloadsEnabled) {
      // From here on the track is downloadable and has no local file, so the download entries
      // appear when canDownload allows the current status.
      if (canDownload(getCurrentUrl())) {
        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
      }
    }

    if (isQueuedOrDownloading(getCurrentUrl())) {
      addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
    }

    String currentUrl = getCurrentUrl();
    // Streaming is offered unless the cache already reports the file as streaming, downloading,
    // downloaded, playing or paused.
    boolean streamable = true;
    if (audioCacheService != null) {
      CacheItem.CacheStatus st = audioCacheService.getStatus(currentUrl);
      if (st == CacheItem.CacheStatus.STREAMING || st == CacheItem.CacheStatus.DOWNLOADING
          || st == CacheItem.CacheStatus.DOWNLOADED || st == CacheItem.CacheStatus.PLAYING
          || st == CacheItem.CacheStatus.PAUSED) {
        streamable = false;
      }
    }
    if (streamable) {
      addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
    }

    // When isPlayingCurrentTrack is false, && stops before audioService is dereferenced, so these
    // checks also hold with no service.
    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
      addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
    }
    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
      addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
    }

    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
    }

    if (audioCacheService.hasLocalFile(getCurrentUrl())) {
      addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      // Download and play builds a PendingIntent that replays this playlist at currentTrack, with
      // a fresh request code from RequestCodes.next so it does not replace an earlier pending
      // intent. The cache service fires it when the download finishes.
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(currentTrack);
          if (track != null) {
            int requestCode = RequestCodes.next();
            PendingIntent autoplayIntent = Podcast24838.buildPendingPlayIntent(this, playlist, currentTrack, track.title, requestCode);
            if (audioCacheService != null) {
              audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, autoplayIntent);
            }
            else {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(intent);
            }
            // break, not return, so a started download and play also logs the "Play" analytics
            // event after the switch.
            break;
          }
        }
        return true;
      // A plain download with autoplay off, handled like the options menu's download item.
      case 12:
        if (audioCacheService != null) {
          audioCacheService.startDownload(getCurrentUrl(), false);
        }
        else {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case 13:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUrl());
        }
        return true;
      // Streams regardless of the saved play mode, and then falls out of the switch to the
      // analytics log.
      case 14:
        playWithMode(PlayMode.STREAM);
        break;
      // Plays in the preferred mode, the same as tapping the play button.
      case 15:
        playWithMode(playMode);
        break;
      // Pause is sent only when the service is on this playlist and track.
      case 16:
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        return true;
      case 17:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case 18:
        if (isPlayingPlaylist()) {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case 19:
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentUrl());
        }
        else {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          startService(intent);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    // Reached only by the play entries (14 and 15) and a started download and play (11); every
    // other case returns inside the switch.
    Analytics.logEvent("Podcast Episode", "Play", "Podcast24838");
    return true;
  }

  /**
   * Downloading is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
   * NONE, CANCELLED, ERROR, STREAMING and PAUSED all permit a new download. Without the cache
   * service it returns false.
   */
  private boolean canDownload(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
    return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
  }

  /**
   * Chooses how to play the shown track. Local and asset tracks play at once; downloadable remote
   * tracks play the cached file if present, otherwise stream in STREAM mode or start a download.
   * Live or non-downloadable remote tracks start nothing here.
   */
  private void playWithMode(PlayMode mode)
  {
    int seekTo;
    // Does nothing when there is no playlist or currentTrack is outside it.
    if (playlist != null && playlist.isValidIndex(currentTrack)) {
      // The service gets this playlist first, so the TRACK_INDEX in the PLAY intent refers to the
      // same list, and autoplay is enabled.
      if(audioService !=null){
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }
      AudioItem track = playlist.getItem(currentTrack);
      if (track != null) {

        if (track.isLocalFile() || track.isAsset()) {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          // SEEK_TO is the seek bar's current value, so playback resumes where the bar shows. The
          // value is also saved as the track's progress.
          seekTo = getSeekProgress();
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
          if (audioCacheService != null) {
            audioCacheService.setProgress(track.uri, seekTo);
          }
          updateStatusText(CacheItem.CacheStatus.PLAYING);
          startAndBindAudio(intent);
          return;
        }
        if (!track.isLiveStream() && track.isDownloadable()) {
          // A downloadable track needs the cache service to find its local copy, so without it
          // only a toast is shown.
          if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
          else if (audioCacheService.hasLocalFile(track.uri)) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            seekTo = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(track.uri, seekTo);
            // The status shows STREAMING only when the service is already on this file and
            // streaming it; otherwise it shows PLAYING for the local copy.
            CacheItem.CacheStatus playingStatus =
                (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    ? CacheItem.CacheStatus.STREAMING
                    : CacheItem.CacheStatus.PLAYING;
            updateStatusText(playingStatus);
            startAndBindAudio(intent);
            return;
          }
          else {
            // In STREAM mode a missing local file is played from the network. The label shows
            // PLAYING only if the service already plays this file from a local copy.
            if (mode == PlayMode.STREAM) {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
              seekTo = getSeekProgress();
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(track.uri, seekTo);
              CacheItem.CacheStatus playingStatus =
                  (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                      ? CacheItem.CacheStatus.PLAYING
                      : CacheItem.CacheStatus.STREAMING;
              updateStatusText(playingStatus);
              startAndBindAudio(intent);

              return;
            }
            // Outside STREAM mode a download is started instead, unless canDownload refuses the
            // current status or the URI is empty.
            if (!canDownload(track.uri)) {
              return;
            }
            String fromUri = track.uri;
            if (fromUri == null || fromUri.length() <= 0) {
              return;
            }
            // The seek position is saved before the download starts, and a toast appears if
            // startDownload returns false or external storage is unavailable.
            if (StorageUtils.isExternalStorageAvailable()) {
              audioCacheService.setProgress(track.uri, getSeekProgress());
              if (!audioCacheService.startDownload(fromUri, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

  /**
   * Starts the service with the play intent and binds it when not yet connected; when already
   * connected the seek bar is refreshed at once, because no connection callback will follow.
   */
  private void startAndBindAudio(Intent intent) {
    startService(intent);
    if (!serviceConnected) {
      audioBindPending = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      setupSeekBar();
    }
  }

  /**
   * Receives AudioService when binding completes and reconciles this screen's playlist with the
   * one the service holds.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder hands over the service through serviceRef; if get() yields null the connection
      // is ignored and serviceConnected stays false.
      audioService = (AudioService) binder.serviceRef.get();
      if (audioService == null)
        return;

      serviceConnected = true;
      setupSeekBar();

      // With a playlist of its own, the activity either adopts the service's matching instance, so
      // current index and playback state are shared, or gives its playlist to a service that is
      // empty or idle. A service busy with another playlist is left alone.
      if (playlist != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioPlaylist))
            playlist = audioPlaylist;
          else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing
              && audioPlaylist.playbackState != AudioService.PlaybackState.Playing
              && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
            // the service is idle, so hand it this activity's playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // The menu is rebuilt so "go to current" and the cache items reflect the newly known
        // service.
        supportInvalidateOptionsMenu();

        // If the service is paused on the shown track, the blink started elsewhere is stopped.
        if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem item = playlist.getCurrentItem();
          if (item != null && item.isSameAs(audioService.getCurrentItem())) {
            stopBlink();
          }
        }
        return;
      }

      // Without a playlist, the service's list is adopted only when it was started by player type
      // 2 and its owner or activity class names this activity; the track loaded is the service's
      // current index.
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
        String ownClassName = Podcast24838_Episode.this.getClass().getName();
        // we have a playlist for this activity
        if (ownClassName.equals(audioPlaylist.ownerName) || ownClassName.contains(audioPlaylist.activityClassName)) {
          playlist = audioPlaylist;
          int index = playlist.getCurrentIndex();
          loadTrack(index);
        }
      }
    }

    // Both references are dropped, so later calls treat the service as absent until a new bind.
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      serviceConnected = false;
      audioService = null;
    }
  };

  /**
   * Receives AudioCacheService, selects the shared cache, merges this podcast's cache file and
   * refreshes the shown track's status, progress and menu items.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      // cacheBound is set even if the binder yields no service, which makes the next onStop unbind
      // this connection.
      cacheBound = true;

      if (audioCacheService != null) {
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast24838_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(currentTrack);
          if (item != null) {
            updateCacheStatus(item.uri);

            // Saved progress is restored only when the service is not on this track; when it is,
            // the live position comes from setupSeekBar and POSITION_CHANGED broadcasts.
            boolean notPlayingThisTrack = (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack));
            if (notPlayingThisTrack)
              restoreProgress(item.uri);
          }
          updateCacheMenuItems();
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
   * Handles progress, cancel and error broadcasts from the file downloader, acting only when their
   * FROM_URI equals the shown track's URL.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        // getCurrentUrl returns "" when no track is shown, and the empty check rejects such URIs,
        // so these broadcasts are ignored until a track loads.
        if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl()))
          return;

        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
        // With a known total size the status shows "x of y" and the progress bar is filled; with
        // an unknown total (0) only the byte count so far is shown.
        if (totalBytes > 0L) {
          String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
          setStatusText(status);
          // Both byte counts go through the same TimeFormatter.toProgressUnits conversion, so
          // their ratio is kept on the bar.
          int current = TimeFormatter.toProgressUnits(progressBytes);
          int total = TimeFormatter.toProgressUnits(totalBytes);

          if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
          }
          if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(current);
            // The bar hides itself once the current units reach the total.
            downloadProgress.setVisibility((current < total) ? View.VISIBLE : View.GONE);
          }
        }
        else {
          String status = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
          setStatusText(status);
        }
        // Each progress tick re-checks the cache menu items; updateCacheMenuItems rebuilds the
        // menu only when a visibility actually changes.
        updateCacheMenuItems();
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateCacheMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          // A non-empty ERROR_MESSAGE is shown through R.string.error_message; otherwise the
          // generic ERROR status label is used.
          if (error != null && error.length() > 0)
            setStatusText(context.getString(R.string.error_message, error));
          else {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateCacheMenuItems();
        }
      }
    }
  }

  /**
   * Handles cache service broadcasts for the shown track: finished downloads, deletions,
   * cancellations, errors and status changes. Each one updates the status text and the cache menu
   * items.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only loads of the shared cache file or this podcast's cache file affect the menu.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24838_cache.dat"))) {
          updateCacheMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          updateCacheMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          // A file that finished downloading, or was already in the cache, hides the progress bar
          // and shows the DOWNLOADED label.
          hideDownloadProgress();
          updateCacheMenuItems();
          updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

          if (fromUri != null && audioCacheService != null && playlist != null) {
            // The service position is stored with the DOWNLOADED status so playback of the
            // downloaded file can resume there. A value of -1 means the service is not on this
            // track, and then only the status is set.
            int position = -1;
            if (isPlayingCurrentTrack()) {
              position = audioService.getPosition();
            }

            if (position != -1) {
              audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
            }
            else {
              audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          // The "deleted" text stays for 4.5 seconds; then the runnable replaces it with the
          // playback state or the cache status and refreshes the menu.
          setStatusText(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                  }
                  else if (audioService.isPaused()) {
                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                  }
                  else if (audioCacheService != null) {
                    updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                  }
                }
                else if (audioCacheService != null) {
                  updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                }
                updateCacheMenuItems();
              }
            }, 4500L);
          }
          Toast.makeText(Podcast24838_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          updateCacheMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0)
            setStatusText(context.getString(R.string.error_message, error));
          else {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }
          updateCacheMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
          String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
          if (statusName != null) {
            // The STATUS extra must hold the exact name of a CacheItem.CacheStatus constant,
            // because valueOf accepts nothing else.
            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
            updateStatusText(status);
            updateCacheMenuItems();
          }
        }
      }
    }
  }

  /**
   * Turns AudioService broadcasts into UI changes: state changes update buttons, blink and status,
   * position changes move the seek bar and save progress, and track changes load the new track.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      CacheItem.CacheStatus defaultStatus;

      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        // A state change counts for this screen only if it comes from player type 2, carries an
        // item, and that item is the playlist's current item at the shown index; any other state
        // change resets the controls.
        if (type == 2 && playlist != null && item != null
            && playlist.getCurrentIndex() == currentTrack && item.isSameAs(playlist.getCurrentItem())) {
          AudioService.PlaybackState stateVal = AudioService.PlaybackState.valueOf(stateName);
          boolean isPlaying = (stateVal == AudioService.PlaybackState.Playing);
          updatePlayPauseButtons(isPlaying);

          // Playing shows the cache status if one is stored, else PLAYING, and rechecks "go to
          // current". Stopped rewinds the bar and shows the cache status or the empty STOPPED
          // label.
          if (stateVal == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            defaultStatus = CacheItem.CacheStatus.PLAYING;
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), defaultStatus);
            updateStatusText(status);
            updateGotoItemVisibility();
          }
          else if (stateVal == AudioService.PlaybackState.Paused) {
            stopBlink();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
          }
          else if (stateVal == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            defaultStatus = CacheItem.CacheStatus.STOPPED;
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), defaultStatus);
            updateStatusText(status);
          }
          else if (stateVal == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
              AudioItem current = playlist.getItem(currentTrack);
              if (current != null && current.isDownloadable()) {
                boolean localAvailable = (audioCacheService != null && audioCacheService.hasLocalFile(current.uri));
                if (!localAvailable) {
                  setStatusText(getString(R.string.buffering));
                }
              }
            }
          }
        }
        else {
          resetSeekBar();
          updatePlayPauseButtons(false);
          startBlink();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        // Positions count only for the shown file. Each one moves the bar, updates the time text
        // and is saved as the file's progress, so a later visit resumes there.
        if (isCurrentFile(fileUrl)) {
          int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(fileUrl, seekPosition);
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // now-playing text is ignored on this screen
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service to its new track, but only while it plays this playlist and the
        // index differs from the shown one.
        int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        if (trackIndex != currentTrack && isPlayingPlaylist()) {
          loadTrack(trackIndex);
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        if (audioService != null) {
          updateStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Shows the track at trackIndex: title, "n of m", relative date, description, cache status,
   * duration and saved position. It then syncs with the service and logs a "Show Track" event. If
   * the playlist yields no item, nothing changes, currentTrack included.
   */
  private void loadTrack(int trackIndex)
  {
    String publishedFormat = "";
    if (playlist != null) {
      AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
        currentTrack = trackIndex;
        String title = track.title;
        String description = track.description;
        String published = track.date;

        if (published != null && published.length() > 0) {
          Date date = DateParser.parse(published);
          Date now = new Date();
          if (date != null) {
            // Readable dates become an abbreviated relative span at minute resolution; dates
            // DateParser cannot read are shown as given.
            publishedFormat = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            publishedFormat = published;
          }
        }

        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
          // The index is zero-based, so index 0 in a 12-item playlist shows as 1 of 12.
          String trackStatus = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
          if (trackText != null) {
            trackText.setText(trackStatus);
            trackText.setVisibility(View.VISIBLE);
          }
        }
        else if (trackText != null) {
          trackText.setVisibility(View.GONE);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (publishedFormat != null && publishedFormat.length() > 0) {
          if (dateText != null) {
            dateText.setText(publishedFormat);
            dateText.setVisibility(View.VISIBLE);
          }
        }
        else if (dateText != null) {
          dateText.setVisibility(View.GONE);
        }

        TextView bylineText = findViewById(R.id.description_text);
        if (bylineText != null) {
          // A null description shows the no_description text; an empty one is shown as it is.
          bylineText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeader = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        boolean hasArtist = ("".length() > 0);
        if (hasArtist) {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText("");
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        updateCacheStatus(track.uri);
        // The download bar stays visible only while the cache reports DOWNLOADING for this track.
        if (getCacheStatus(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }

        // track.duration is formatted as seconds and multiplied by 1000 for the bar's max, so 754
        // seconds gives a max of 754000. Tracks with no positive duration keep the previous max
        // and total time.
        if (track.duration > 0) {
          String durationString = TimeFormatter.formatSeconds(track.duration);
          setTotalTime(durationString);
          if (getSeekBar() != null) {
            int seekDurationMs = track.duration * 1000;
            seekBar.setMax(seekDurationMs);
          }
        }
        // Shows the saved position, or 0:00 when none is stored.
        restoreProgress(track.uri);

        updateGotoItemVisibility();
        updateCacheMenuItems();
        // Brings buttons, blink and status in line with the service in case it is already playing
        // this track.
        syncPlaybackState();

        String activityTag = "Podcast (" + AppUtils.getActivityName(this, podcastRecordId) + ")";
        Analytics.logEvent(activityTag, "Show Track", title);
      }
    }
  }

  /**
   * True only when the cache reports DOWNLOADING; updateCacheMenuItems uses this for the cancel
   * item.
   */
  private boolean isDownloading(String uri)
  {
    if (audioCacheService == null)
      return false;
    else
      return (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

  }

  /**
   * Counts both QUEUED and DOWNLOADING, so an item still waiting in the queue can also be
   * cancelled.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    if (audioCacheService == null)
      return false;
    else {
      CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
      return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }
  }

  /**
   * Null, empty and non-matching URLs all give false, and getCurrentUrl's "" never matches because
   * empty input is rejected first.
   */
  private boolean isCurrentFile(String fileUrl)
  {
    return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl()));
  }

  /**
   * Returns NONE when the cache service is not bound.
   */
  private CacheItem.CacheStatus getCacheStatus(String uri)
  {
    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(uri);
    }
    return status;
  }

  private void updateStatusText(CacheItem.CacheStatus status)
  {
    if (statusView == null) {
      statusView = findViewById(R.id.status_text);
    }
    if (statusView != null) {
      // STOPPED and READY clear the status line; every other status shows its own label.
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        statusView.setText("");
      }
      else {
        statusView.setText(status.getLabel(this));
      }
    }
  }

  private void setStatusText(String text)
  {
    if (statusView == null) {
      statusView = findViewById(R.id.status_text);
    }
    if (statusView != null) {
      statusView.setText(text);
    }
  }

  /**
   * Falls back to defaultStatus when the cache has no status (NONE) or is not bound. Example: a
   * DOWNLOADED file that starts playing keeps showing its DOWNLOADED label, while an uncached one
   * shows PLAYING.
   */
  private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus)
  {
    CacheItem.CacheStatus status;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(uri);
    }
    else {
      status = CacheItem.CacheStatus.NONE;
    }
    return (status != CacheItem.CacheStatus.NONE) ? status : defaultStatus;
  }

  /**
   * Leaves the status text unchanged when the cache service is not bound.
   */
  private void updateCacheStatus(String uri)
  {
    if (audioCacheService != null) {
      CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
      updateStatusText(status);
    }
  }

  /**
   * A saved position of 0 or less, or a missing seek bar, resets the bar and time to 0:00.
   */
  private void restoreProgress(String uri)
  {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(uri);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.format(progress));
      }
      else {
        resetSeekBar();
      }
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Looks the bar up lazily, because onStop clears the field.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * True when the service holds the same playlist as this screen, whichever track it is on.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Compares the playlist's own current index, not the service's trackIndex, with the shown track.
   */
  private boolean isCurrentTrack()
  {
    return (playlist != null && playlist.getCurrentIndex() == currentTrack);
  }

  /**
   * True only when the service holds this playlist and its trackIndex is the shown track.
   */
  private boolean isPlayingCurrentTrack()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
  }

  private void pausePlayback()
  {
    if (audioService == null || playlist == null)
      return;

    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    boolean sameTrack = (audioService.trackIndex == currentTrack);

    // The cache status is set to PAUSED before the PAUSE action is sent, so the stored status
    // matches before the service's STATE_CHANGED broadcast arrives.
    if (samePlaylist && sameTrack) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
      }
      Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
   */
  private int getSeekProgress()
  {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  private String getCurrentUrl()
  {
    if (playlist != null) {
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        return item.uri;
      }
    }
    // The empty string stands for "no track"; isCurrentFile and the receivers' empty checks rely
    // on it never matching a real URI.
    return "";
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null) {
      downloadProgress = findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Shows "go to current" only while the service plays this playlist on a different index than the
   * one shown. The menu is invalidated only when visibility really changes.
   */
  private void updateGotoItemVisibility()
  {
    if (gotoCurrentItem != null) {
      boolean currentVisible = gotoCurrentItem.isVisible();
      boolean shouldShow = (audioService != null && currentTrack != -1 && isPlayingPlaylist() && !isCurrentTrack());
      if (currentVisible != shouldShow) {
        gotoCurrentItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Same visibility rules as onPrepareOptionsMenu, except that cancel follows isDownloading. Items
   * are changed only when their visibility differs, and the menu is invalidated once at the end if
   * anything changed.
   */
  private void updateCacheMenuItems()
  {
    boolean needsRefresh = false;

    if (audioCacheService != null && playlist != null) {
      String currentUrl = getCurrentUrl();
      AudioItem item = playlist.getItem(currentTrack);
      boolean canManageCache = (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(currentUrl));

      if (downloadItem != null) {
        boolean newVisible = canManageCache && canDownload(currentUrl);
        if (downloadItem.isVisible() != newVisible) {
          downloadItem.setVisible(newVisible);
          needsRefresh = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean newVisible = canManageCache && isDownloading(currentUrl);
        if (cancelDownloadItem.isVisible() != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          needsRefresh = true;
        }
      }

      if (deleteItem != null) {
        boolean newVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl());
        if (deleteItem.isVisible() != newVisible) {
          deleteItem.setVisible(newVisible);
          needsRefresh = true;
        }
      }
    }
    else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needsRefresh = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needsRefresh = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needsRefresh = true;
      }
    }

    if (needsRefresh) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Polls the service's current state and applies the same button, blink and status changes as a
   * STATE_CHANGED broadcast, for use right after a track loads.
   */
  private void syncPlaybackState()
  {
    if (audioService == null) {
      return;
    }

    updatePlayPauseButtons(audioService.isPlaying());

    AudioService.PlaybackState state = audioService.getState();
    if (state != null) {
      if (state == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        startBlink();
        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
        updateStatusText(status);
      }
      else if (state == AudioService.PlaybackState.Paused) {
        stopBlink();
        updateStatusText(CacheItem.CacheStatus.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlink();
        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
        updateStatusText(status);
      }
      else if (state == AudioService.PlaybackState.Preparing) {
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(currentTrack);
          if (item != null && item.isDownloadable()) {
            boolean localAvailable = (audioCacheService != null && audioCacheService.hasLocalFile(item.uri));
            if (!localAvailable) {
              setStatusText(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Shows either play or pause and points the whole buttons area's click at the matching listener,
   * so a tap on the area toggles playback.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Used when playback stops or belongs to another track; the bar's max is left as it is.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Prepares the seek bar from the service when it is prepared on the shown track, otherwise from
   * the saved progress. It then installs the drag listener and sets the play or pause button.
   */
  private void setupSeekBar()
  {
    // Looked up on every call so a bar cleared in onStop, or replaced since, is picked up again.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null || audioService == null)
      return;

    boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    boolean sameTrack = (samePlaylist && audioService.trackIndex == currentTrack);

    // Live values are used only when the service is prepared and on this exact playlist and track;
    // otherwise it might be reporting another episode.
    if (audioService.isPrepared() && sameTrack) {
      int duration = audioService.getDuration();
      seekBar.setMax(duration);

      int current = audioService.getPosition();
      if (current > 0) {
        seekBar.setProgress(current);
        String text = TimeFormatter.format(current);
        setCurrentTime(text);
      }
      else {
        seekBar.setProgress(0);
        String text = "0:00";
        setCurrentTime(text);
      }

      duration = audioService.getDuration();
      if (duration > 0) {
        String text = TimeFormatter.format(duration);
        setTotalTime(text);
      }
      else {
        String text = "0:00";
        setTotalTime(text);
      }

      // Starts the once-a-second position polling while the service plays.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
    else {
      // Without live playback the bar shows this track's saved position, or 0 when there is none
      // or no cache service.
      AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
      if (audioCacheService != null && item != null) {
        int progress = audioCacheService.getProgress(item.uri);
        if (progress > 0) {
          seekBar.setProgress(progress);
          String text = TimeFormatter.format(progress);
          setCurrentTime(text);
        }
        else {
          seekBar.setProgress(0);
          String text = "0:00";
          setCurrentTime(text);
        }
      }
      else {
        seekBar.setProgress(0);
      }
    }

    // Only drags by the user act. They seek the service when it is on this track, and they always
    // update the time text and save the position, so a drag on an idle track sets where the next
    // play resumes.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser && audioService != null) {
          boolean playlistMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
          boolean trackMatch = (playlistMatch && audioService.trackIndex == currentTrack);

          if (playlistMatch && trackMatch) {
            audioService.seekTo(progress);
          }
          String text = TimeFormatter.format(progress);
          setCurrentTime(text);

          if (audioCacheService != null) {
            audioCacheService.setProgress(getCurrentUrl(), progress);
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

    // Shows pause only while the service plays this playlist's shown track.
    boolean visible = audioService.isPlaying() && samePlaylist && sameTrack;
    updatePlayPauseButtons(visible);
  }

  /**
   * The runnable toggles the current-time text on each timer tick; it does nothing until
   * currentTimeView has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  private void stopBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Needs currentTimeView, so blinking does not start before setCurrentTime has found it. The text
   * is made visible first.
   */
  private void startBlink()
  {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service once a second: it updates the bar and time for the shown track and
   * reschedules itself only while playback is running.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (seekBar == null || audioService == null)
        return;

      // Stops polling when the service is neither playing nor paused.
      if (!audioService.isPlaying() && !audioService.isPaused())
        return;

      boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean thisTrack = (playlist != null && samePlaylist && audioService.trackIndex == currentTrack);

      // Another track's position is not shown, but polling continues while the service plays.
      if (thisTrack) {
        int position = audioService.getPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          String text = TimeFormatter.format(position);
          setCurrentTime(text);
        }
        else {
          seekBar.setProgress(0);
          String text = "0:00";
          setCurrentTime(text);
        }
      }

      // keep polling while playback runs
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };
}
