/*
 * Shows one podcast episode from the shared current playlist and drives its playback, download and
 * sharing. onStart loads the playlist from Podcast24816_PlaylistManager, draws the track at
 * trackIndex, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers. onStop saves the cache, unbinds the services and unregisters the receivers, so either
 * service field may be null when a handler runs. Commands reach the services as direct calls when
 * bound, or as action intents through startService otherwise. Results come back through the
 * receivers, which match the broadcast's URI or track against the shown track before updating the
 * seek bar, status text, buttons and menu items.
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

public class Podcast24816_Episode extends AndromoActivity {
   /**
    * Ids for the context menu items that onCreateContextMenu adds and onContextItemSelected
    * dispatches. Each id stands for one item, so addMenuItem can tell when an item is already
    * present.
    */
   private static final int MENU_DOWNLOAD_AND_PLAY    = 11;
   private static final int MENU_DOWNLOAD_ONLY        = 12;
   private static final int MENU_CANCEL               = 13;
   private static final int MENU_STREAM               = 14;
   private static final int MENU_PLAY                 = 15;
   private static final int MENU_PAUSE                = 16;
   private static final int MENU_STOP                 = 17;
   private static final int MENU_REWIND               = 18;
   private static final int MENU_DELETE               = 19;

   /**
    * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
    * cancel and delete options items, and the context menu offers no download entries.
    */
   private static boolean downloadMenuEnabled = true;

   /**
    * The playlist on screen. It is set in onStart, in onNewIntent or when the audio service
    * connects. When both sides describe the same playlist it is replaced by the service's own
    * instance, so the current index is shared.
    */
   private Playlist playlist;
   /**
    * Activity index used only to name the analytics event in showTrack. -1 means onCreate has not
    * looked it up yet.
    */
   int playerStyle = -1;
   private int backgroundColorValue;

   private SeekBar seekBar;
   private TextView statusText;
   private TextView timeTotalText;
   private TextView timeCurrentText;
   private ProgressBar downloadProgress;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * Options items cached in onCreateOptionsMenu. They stay null until the menu is first created,
    * so every user checks them before use.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private boolean shareMenuEnabled = true;

   /**
    * Static gate that shouldShowAds asks whether ads may be shown. One instance serves all
    * activities of this class.
    */
   private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();

   /**
    * Zero-based index of the shown track in playlist, or -1 before any track is shown. It is
    * written to the instance state so a recreated activity can restore it.
    */
   private int trackIndex = -1;
   /**
    * Visibility that the blink runnable applies next to the current-time text. It flips after each
    * run.
    */
   private boolean blinkVisible;
   /**
    * Mode used by the play button and by MENU_PLAY. It is overwritten from PodcastPreferences on
    * every onStart.
    */
   private PlayMode playerMode = PlayMode.STREAM;

   private AudioService audioService;
   private boolean audioServiceConnected;
   /**
    * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
    * while a connection is pending. cacheBindRequested works the same way for the cache service.
    */
   private boolean audioBindRequested;
   private AudioCacheService audioCacheService;
   private boolean cacheServiceConnected;
   private boolean cacheBindRequested;

   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Runs the delayed status restore after a deletion broadcast.
    */
   private final Handler handler = new Handler();
   /**
    * Tint for the play and pause icons and the player texts. applyTint keeps the current value
    * when the theme yields no colour id.
    */
   private int tintColor = 0xDFFFFFFF;
   /**
    * Single listener instances, so updatePlayPauseButtons can switch the buttons area between them
    * without creating new objects.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Inflates the episode options menu and keeps references to the items whose visibility later
     * code toggles. When sharing is on, the share item is pinned to the action bar with its icon;
     * otherwise it is removed. The return value comes from the base class's createOptionsMenu.
     */
    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if(shareMenuEnabled){
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null){
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Adds a context menu item only if no item with that id exists yet. Branches whose conditions
    * overlap, such as the two Pause checks, therefore cannot add duplicate entries.
    */
   private static void addMenuItem(ContextMenu menu, int id, int title) {
      if (menu.findItem(id) == null) {
         menu.add(0, id, 0, title);
      }
   }

   @Override
   public String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityType() {
      return "Podcast Episode";
   }

   @Override
   protected String getActivityTitle() {
      return getString(R.string.Podcast24816_activity_title);
   }

   /**
    * Ads are shown only when the static gate allows them for this activity.
    */
   @Override
   protected boolean shouldShowAds() {
      return licenseChecker.isAllowed(this, "none");
   }

   @Override
   protected void setContentLayout() {
      setContentView(R.layout.audio_episode_main);
   }

   @Override
   public void loadAds() {
      super.loadAds();

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Handles context menu choices. Every known id returns true, so only unknown ids reach the base
    * class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         // Rewind acts only when the service holds this playlist, whatever track it is on. The
         // service seeks to 0 and the stored progress of the playlist's current item is cleared.
         // The seek bar and time text reset only when the shown track is the one playing.
         case MENU_REWIND: {
            if (isPlaylistPlaying()) {
               audioService.seekTo(0);

               if(audioCacheService != null && playlist != null) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if(currentItem != null) {
                     audioCacheService.setProgress(currentItem.uri, 0);
                  }
               }

               if (getSeekBar() != null) {
                  if (isPlayingThisTrack()) {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
            }

            return true;
         }

         // Play uses the mode from preferences and Stream forces streaming. Both then log a play
         // event.
         case MENU_PLAY: {
            playWithMode(playerMode);
            onTrackPlayed();
            return true;
         }

         case MENU_STREAM: {
            playWithMode(PlayMode.STREAM);
            onTrackPlayed();
            return true;
         }

         // Pause is sent only when the service is on this exact track.
         case MENU_PAUSE: {
            if (isPlayingThisTrack()) {
               pausePlayback();
            }

            return true;
         }

         // Stop goes to the service as a STOP intent rather than a direct call, and only when the
         // service holds this playlist.
         case MENU_STOP: {
            if (isPlaylistPlaying()) {
               Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(targetIntent);
            }

            return true;
         }

         // Downloads the shown episode and plays it afterwards. The pending intent comes from
         // Podcast24816.createPlayPendingIntent with a fresh request code. It is handed straight
         // to the cache service when bound; otherwise it travels as an extra on a DOWNLOAD intent
         // that starts the service.
         case MENU_DOWNLOAD_AND_PLAY: {
            if(playlist != null) {
               AudioItem episodeItem = playlist.getItem(trackIndex);
               if(episodeItem != null) {
                  int requestCode = RequestCodes.next();

                  String downloadedEpisode = episodeItem.title;

                  PendingIntent autoplayIntent = Podcast24816.createPlayPendingIntent(this, playlist, trackIndex, downloadedEpisode, requestCode);
                  if(audioCacheService != null) {
                     audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                  } else {
                     Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                     targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                     targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);

                     startService(targetIntent);
                  }
                  onTrackPlayed();
               }
            }

            return true;
         }

         // Download only: same routing as download-and-play, but with autoplay off and no pending
         // intent.
         case MENU_DOWNLOAD_ONLY: {
            if(audioCacheService != null) {
               audioCacheService.startDownload(getCurrentFileUri(), false);
            } else {
               Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
               targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

               startService(targetIntent);
            }

            return true;
         }

         // Deletes the cached file through the bound service, or through a DELETE intent when the
         // service is not bound.
         case MENU_DELETE: {
            if(audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentFileUri());
            } else {
               Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

               startService(targetIntent);
            }

            return true;
         }

         // Cancel has no intent fallback, so nothing happens while the cache service is unbound.
         case MENU_CANCEL: {
            if(audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUri());
            }

            return true;
         }
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Builds the view: inflates the control stub, wires clicks and context menus for play, pause
    * and the buttons area, restores trackIndex, loads the banner and applies the tint. The track
    * itself is drawn once onStart has a playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Podcast24816_activity_title);

      /* inflate and show the audio player controls if a layout is provided */
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         // Because the inflated id is NO_ID, the inflated root keeps the id from its own layout.
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      /* add click listeners to ImageButtons */
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
         // Registering a view for a context menu makes a long press on it open the menu built in
         // onCreateContextMenu.
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }

      /* add contextMenu to stop/stream/pause/rewind on Buttons */
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null) {
         registerForContextMenu(buttonsView);
      }

      // Looked up once. The index only names the analytics event.
      if(playerStyle == -1) {
         playerStyle = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24816");
      }

      /* get track index from saved state */
      if(savedInstanceState != null) {
         // Bundle.getInt returns 0 when the key is missing. onSaveInstanceState always writes this
         // key, so a restored bundle holds the last shown index or -1.
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null  &&  trackIndex != -1) {
            showTrack(trackIndex);
         }
      }

      if (playlist != null  &&  trackIndex == -1) {
          Intent intent = getIntent();
          if (intent != null) {
              int index = intent.getIntExtra("TRACK_INDEX", -1);
              playlist = Podcast24816_PlaylistManager.getCurrentPlaylist();
              showTrack(index);
          }
      }

      /* load ads */
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      /* allow to change the volume using the hardware buttons */
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 tells applyTint to take the tint from the toolbar theme.
      applyTint(-1);
   }

   /**
    * Builds the long-press menu for the shown track from the current service and cache state. If
    * the cache service or the playlist is missing, only the header is shown. Playable items (not
    * downloadable, or already cached) get Play, Pause and Stop as the playback state allows. Other
    * items get download, cancel, stream, pause and stop entries. Rewind appears when the seek bar
    * shows progress, and Delete when a cached file exists.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) return;

      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if(audioCacheService == null || playlist == null) {
         return;
      }
      AudioItem item = playlist.getItem(trackIndex);
      if(item == null || !item.isDownloadable() || audioCacheService.hasLocalFile(getCurrentFileUri())) {
         // With the audio service unbound, isPlayingThisTrack is false, so the condition
         // short-circuits and only Play is added.
         if (audioService == null) {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
         }
         else {
            /* audio not downloadable or already in cache */
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() &&
                  (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         }
      } else {
         // Both download entries need the download menu switched on and a cache status other than
         // queued, downloading, downloaded or playing.
         if(downloadMenuEnabled && isDownloadable(getCurrentFileUri())) {
            addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
         }

         if(isQueuedOrDownloading(getCurrentFileUri())) {
            addMenuItem(menu, MENU_CANCEL, R.string.audio_context_menu_cancel_download);
         }

         String uri = getCurrentFileUri();
         // Stream stays on offer unless the cache is already streaming, downloading, holding,
         // playing or pausing this file. For example, a QUEUED or NONE status still shows it.
         boolean showStream = true;
         if(audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
            showStream =
                  cacheStatus != CacheItem.CacheStatus.STREAMING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                           cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                              cacheStatus != CacheItem.CacheStatus.PLAYING &&
                                 cacheStatus != CacheItem.CacheStatus.PAUSED;
         }

         if(showStream) {
            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
         }

         // isPlayingThisTrack checks the service first, so audioService is non-null whenever
         // isPlaying is reached.
         if (isPlayingThisTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
         }

         if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
         }

      }

      /* enable rewind if the seek bar shows progress */
      if (seekBar != null) {
         if (seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
         }
      }

      // audioCacheService is non-null here because of the early return near the top.
      if(audioCacheService.hasLocalFile(getCurrentFileUri())) {
         addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
   }

   /**
    * Handles action bar items. The stop, rewind, download, delete and cancel cases mirror the
    * matching context menu cases. Share builds its text from the shown item.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;

      switch (item.getItemId()) {
         case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
         }

         case R.id.stop: {
            if (isPlaylistPlaying()) {
               Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(targetIntent);
            }

            return true;
         }

         case R.id.rewind: {
            if (isPlaylistPlaying()) {
               audioService.seekTo(0);
               if(audioCacheService != null && playlist != null) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if(currentItem != null) {
                     audioCacheService.setProgress(currentItem.uri, 0);
                  }
               }

               if (getSeekBar() != null) {
                  if (isPlayingThisTrack()) {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
            }

            return true;
         }

         // Jumps to the playlist's current index. A toast says why when there is no playlist or no
         // current track.
         case R.id.goto_current_track: {
            String error = null;

            if (playlist != null) {
               int index = playlist.getCurrentIndex();
               if (index != -1) {
                  showTrack(index);
                  return true;
               } else {
                  error = getString(R.string.no_current_track);
               }
            } else {
               error = getString(R.string.error_no_playlist);
            }

            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return true;
         }

         case R.id.download: {
            if(audioCacheService != null) {
               audioCacheService.startDownload(getCurrentFileUri(), false);
            } else {
               Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
               targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

               startService(targetIntent);
            }
            return true;
         }

         case R.id.delete: {
            if(audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentFileUri());
            } else {
               Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

               startService(targetIntent);
            }

            return true;
         }

         case R.id.cancel_download: {
            if(audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUri());
            }

            return true;
         }

         // Share text is the title, then the artist, album and formatted date in parentheses,
         // comma-joined and each only if present, then a space and the item URI. For example,
         // title T with artist A and album B gives T (A, B) followed by the URI. Without a
         // playlist, the activity title is shared instead.
         case R.id.share: {
            String shareText = "";
            String szSubject = getTitle().toString();

            if(playlist != null) {
               AudioItem currentItem = playlist.getItem(trackIndex);
               if (currentItem != null) {
                  String sTitle = currentItem.title;
                  String sArtist = currentItem.artist;
                  String sAlbum = currentItem.album;
                  String sPubDate = currentItem.date;

                  boolean haveArtist = sArtist != null && sArtist.length() > 0;
                  boolean haveAlbum = sAlbum != null && sAlbum.length() > 0;
                  boolean havePubDate = sPubDate != null && sPubDate.length() > 0;

                  shareText = sTitle;
                  if (haveArtist || haveAlbum || havePubDate) {
                     shareText = shareText + " (";

                     if (haveArtist) {
                        shareText = shareText + sArtist;

                        if (haveAlbum) {
                           shareText = shareText + ", " + sAlbum;
                        }

                        if (havePubDate) {
                           // A date that cannot be parsed is left out of the text rather than
                           // shown raw.
                           Date date = DateParser.parse(sPubDate);
                           if (date != null) {
                              shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (haveAlbum) {
                        shareText = shareText + sAlbum;

                        if (havePubDate) {
                           Date date = DateParser.parse(sPubDate);
                           if (date != null) {
                              shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (havePubDate) {
                        Date date = DateParser.parse(sPubDate);
                        if (date != null) {
                           shareText = shareText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }

                     shareText = shareText + ")";
                  }

                  shareText = shareText + " ";
                  shareText = shareText + currentItem.uri;
               }
               szSubject = shareText;
            }

            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("text/plain");
            // The subject is passed as the format argument of the listening_to string resource.
            targetIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, szSubject));
            startActivity(targetIntent);

            return true;
         }

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Recomputes option item visibility each time the menu is prepared. Go-to-current-track shows
    * only when the service holds this playlist, the playlist has a current index, and that index
    * is not the shown track.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if(gotoCurrentTrackItem != null) {
         if(playlist != null && audioService != null) {
            boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int playlistTrackIndex = playlist.getCurrentIndex();

            gotoCurrentTrackItem.setVisible(isPlayingSamePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
         } else {
            gotoCurrentTrackItem.setVisible(false);
         }
      }

      // Download needs a downloadable item with no local copy and a cache status that allows it.
      // Cancel needs such an item that is queued or downloading. Delete needs a downloadable item
      // that already has a local file. Without the switch, the cache service or a playlist, all
      // three are hidden.
      if(downloadMenuEnabled && audioCacheService != null && playlist != null) {
         String currentItemFileUri = getCurrentFileUri();
         AudioItem currentItem = playlist.getItem(trackIndex);
         boolean downloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasLocalFile(currentItemFileUri);

         if(downloadItem != null) {
            downloadItem.setVisible(downloadable && isDownloadable(currentItemFileUri));
         }
         if(cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentItemFileUri));
         }
         if(deleteItem != null) {
            deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
         }
      } else {
         if(downloadItem != null) {
            downloadItem.setVisible(false);
         }
         if(cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(false);
         }
         if(deleteItem != null) {
            deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A background of -1 leaves the backgrounds untouched. The tint always goes on to applyTint,
    * where -1 means take it from the theme.
    */
   @Override
   protected void applyThemeColors(int background, int tint) {
      if (background != -1) {
         backgroundColorValue =  background;

         LinearLayout musicCtrls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicCtrls != null)
            musicCtrls.setBackgroundColor(backgroundColorValue);
         LinearLayout episoderHdr = (LinearLayout) findViewById(R.id.episode_header);
         if (episoderHdr != null)
            episoderHdr.setBackgroundColor(backgroundColorValue);
      }

   applyTint(tint);
   }

   @Override
   protected boolean isHomeActivity() {
      return true;
   }

   /**
    * Update the track info display.
    * If the index is valid, set UI text elements on the main form and refresh
    * the menu items and player state; otherwise, leave as-is.
    *
    * @param index  The zero-based playlist array index of the track selected
    */
   private void showTrack(int index) {
      if (playlist == null) {
         return;
      }
      AudioItem item = playlist.getItem(index);
      if (item == null) {
         return;
      }

      // trackIndex changes only once the item exists, so later getCurrentFileUri calls resolve to
      // this item.
      trackIndex = index;
      String title = item.title;
      String pubDate = "";
      String description = item.description;

      // A date that parses is shown relative to now, with minute resolution and abbreviated units.
      // One that does not parse is shown as the raw string.
      if (item.date != null && (item.date).length() > 0) {
         Date dateObj = DateParser.parse(item.date);
         Date now = new Date();

         if (dateObj != null) {
            pubDate = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(),
                  DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
         } else {
            pubDate = item.date;
         }
      }

      // get references to track data UI elements and update widgets with formatted data
      TextView widget;

      widget = (TextView)findViewById(R.id.title_text);
      if (widget != null) {
         widget.setText(title);
      }

      widget = (TextView)findViewById(R.id.track_text);
      if (trackIndex != -1  &&  playlist != null) {
         // Shown as a one-based position over the playlist size. For example, index 2 in a 10-item
         // playlist passes 3 and 10 as the format arguments.
         String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
         if (widget != null) {
            widget.setText(trackText);
            widget.setVisibility(View.VISIBLE);
         }
      } else if (widget != null) {
         widget.setVisibility(View.GONE);
      }

      widget = (TextView)findViewById(R.id.date_text);
      if (pubDate != null && pubDate.length() > 0) {
         if (widget != null) {
            widget.setText(pubDate);
         widget.setVisibility(View.VISIBLE);
         }
      } else if (widget != null) {
         widget.setVisibility(View.GONE);
      }

      widget = (TextView)findViewById(R.id.description_text);
      // A null description falls back to the no_description string. An empty one is shown as it
      // is.
      if (description == null) {
         description = getString(R.string.no_description);
      }
      if (widget != null) {
         widget.setText(description);
      }

      TextView albumHeader = (TextView)findViewById(R.id.artist_heading);
      View albumLine = findViewById(R.id.artist_line);

      widget = (TextView)findViewById(R.id.artist_text);

      if ("".length() > 0) {
         if (albumHeader != null) {
            albumHeader.setVisibility(View.VISIBLE);
         }
         if (albumLine != null){
            albumLine.setVisibility(View.VISIBLE);
         }
         if (widget != null) {
            widget.setText("");
            widget.setVisibility(View.VISIBLE);
         }
      } else {
         if (albumHeader != null) {
            albumHeader.setVisibility(View.GONE);
         }
         if (albumLine != null){
            albumLine.setVisibility(View.GONE);
         }
         if (widget != null) {
            widget.setVisibility(View.GONE);
         }
      }

      /* update status text */
      String uri = item.uri;
      // Status, download bar, total time and saved position are refreshed for the new item before
      // the menus and syncPlayerState. That way the live playback state can overwrite the cache
      // status text.
      updateCacheStatus(uri);

      /* hide progress if download is not in progress */
      if (getCacheStatus(uri) != CacheItem.CacheStatus.DOWNLOADING) {
         hideDownloadProgress();
      }

      // A duration of 0 or less keeps the previous total time and seek bar maximum. Otherwise the
      // maximum is the duration times 1000; for example, 1800 gives 1,800,000.
      if (item.duration > 0) {
         setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
         if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
         }
      }
      updateDownloadProgress(uri);

      updateGotoTrackItem();
      updateDownloadMenuItems();
      syncPlayerState();

      // Logged on every call, including redraws from onStart and from broadcasts.
      Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, playerStyle) + ")", "Show Track", title);
   }

   private void onTrackPlayed() {
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24816");
   }

   /* show the current state of the audio service on the controls */
   private void syncPlayerState() {
      // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state straight
      // from the bound service. The buttons follow the service's isPlaying without a track check.
      // Nothing happens while the service is unbound.
      if (audioService != null) {
         updatePlayPauseButtons(audioService.isPlaying());

         AudioService.PlaybackState state = audioService.getState();
         if (state == AudioService.PlaybackState.Playing) {
            bindPlayerControls();
            startBlinking();
            // The cache status wins over the default, so a cached file can show DOWNLOADED while
            // playing. See resolveStatus.
            CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            setStatusFromCache(status);
         } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusFromCache(CacheItem.CacheStatus.PAUSED);
         } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            setStatusFromCache(status);
         } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();

            if(playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               // Buffering is shown only for downloadable items without a local copy. A missing
               // cache service counts as having no copy.
               if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                  setStatusText(getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * A relaunch replaces the stored intent, takes the manager's current playlist if there is one,
    * and shows the requested track. An index of -1, or no extra, keeps the shown track.
    */
   @Override
   public void onNewIntent(Intent intent) {
      int newIndex;

      if(intent != null) {
         setIntent(intent);
          Playlist playlist = Podcast24816_PlaylistManager.getCurrentPlaylist();
          if (playlist != null)
              this.playlist = playlist;

         newIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (newIndex != -1) {
            showTrack(newIndex);
         }
      }
   }

   /**
    * Saves trackIndex, including -1, for onCreate to read back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", trackIndex);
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
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onDestroy() {
      blinker.stop();
      super.onDestroy();
   }

   /**
    * Order matters here. The playlist and track are drawn first, then the services are bound and
    * the receivers registered, and bindPlayerControls runs last. The parts of the display that
    * depend on a service fill in later from the connection callbacks.
    */
   @Override
   public void onStart() {
      super.onStart();

      /* read the current playlist from the PlaylistManager */
      if (this.playlist == null) {
         // An existing playlist is kept, so a track shown before the stop is redrawn from the same
         // list.
         this.playlist = Podcast24816_PlaylistManager.getCurrentPlaylist();
      }
      if (this.playlist != null) {
         // A remembered index takes precedence over the TRACK_INDEX extra of the intent.
         if (trackIndex != -1) {
            showTrack(trackIndex);
         }
         else {
            Intent intent = getIntent();
            if (intent != null) {
               int index = intent.getIntExtra("TRACK_INDEX", -1);
               if (index != -1) {
                  showTrack(index);
               }
            }
         }
      }

      playerMode = PodcastPreferences.getPlayMode(this);

      /* bind to the audio service */
      if (!audioServiceConnected && !audioBindRequested) {
         audioBindRequested = true;

         // Binds with the START action and player type 2. BIND_AUTO_CREATE creates the service if
         // needed, and audioConnection fills audioService once it connects.
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      /* start and bind to the download manager service */
      if (!cacheServiceConnected && !cacheBindRequested) {
         cacheBindRequested = true;

         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // Starting the cache service before binding keeps it running after onStop unbinds, until
         // it is stopped.
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if(cacheServiceConnected && audioCacheService != null) {
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast24816_cache.dat");
      }

      /* register receivers */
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

      // While the audio service is not yet connected, this call only looks up the seek bar.
      bindPlayerControls();
   }

   /**
    * Saves the cache list, unbinds both services and unregisters the receivers. The connected and
    * requested flags are reset so the next onStart binds again.
    */
   @Override
   public void onStop() {
      super.onStop();

      /* save downloaded file list */
      AudioCacheService.requestSaveCache(this, audioCacheService);

      /* unbind from services to allow service cleanup */
      if (audioServiceConnected) {
         unbindService(audioConnection);
         audioServiceConnected = false;
         audioBindRequested = false;
         audioService = null;
      }

      if (cacheServiceConnected) {
         unbindService(cacheConnection);
         cacheServiceConnected = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      /* unregister receivers */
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

      // Cleared so the next use looks these views up again.
      statusText = null;
      seekBar = null;
   }

   @Override
    public void onBackPressed() {
         finish();
      super.onBackPressed();
   }

   /**
    * Shows the cache status of uri as the status text. Does nothing while the cache service is
    * unbound.
    */
   private void updateCacheStatus(String uri) {
      if(audioCacheService != null) {
         setStatusFromCache(audioCacheService.getStatus(uri));
      }
   }

   /**
    * Returns NONE when the cache service is unbound.
    */
   private CacheItem.CacheStatus getCacheStatus(String uri) {
      if (audioCacheService != null) {
         return audioCacheService.getStatus(uri);
      }
      return CacheItem.CacheStatus.NONE;
   }

   /**
    * Uses the cache status for uri, falling back to defaultStatus when that status is NONE or the
    * cache is unbound. For example, a downloaded file reports DOWNLOADED while playing, and a file
    * with no cache entry gets the default.
    */
   private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus defaultStatus) {
      CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;

      if (cacheStatus == CacheItem.CacheStatus.NONE)
         return defaultStatus;
      else
         return cacheStatus;
   }

   /**
    * Restores the playback position saved in the cache service for uri into the seek bar and
    * current-time text. Nothing changes while the cache service is unbound.
    */
   private void updateDownloadProgress(String uri) {
      if(audioCacheService != null) {
         int position = audioCacheService.getProgress(uri);
         // A saved position of 0 or less resets the seek bar and time text to the start.
         if (position > 0  &&  getSeekBar() != null) {
            seekBar.setProgress(position);

            setCurrentTimeText(TimeFormatter.format(position));
         } else {
            resetProgress();
         }
      }
   }

   /**
    * Looks the view up on first use and keeps it. A layout without the view makes the call a
    * no-op, and the two setters below follow the same pattern.
    */
   private void setTotalTimeText(String text) {
      if (timeTotalText == null) {
         timeTotalText = (TextView) findViewById(R.id.time_total);
      }
      if (timeTotalText != null) {
         timeTotalText.setText(text);
      }
   }

   private void setCurrentTimeText(String text) {
      if (timeCurrentText == null) {
         timeCurrentText = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentText != null) {
         timeCurrentText.setText(text);
      }
   }

   private void setStatusText(String text) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) {
         statusText.setText(text);
      }
   }

   /**
    * A tint of -1 asks for the text colour of the toolbar theme; if the theme attribute resolves
    * to 0, the previous tintColor stays. The colour then tints the play and pause icons with
    * SRC_IN and colours the current-time, status, total-time, track and date texts.
    */
   private void applyTint(int tint) {
      if(tint == -1) {
         int colorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if(colorId != 0) {
            tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorId));
            tintColor = tint;
         }
      } else {
         tintColor = tint;
      }
      ImageView playBtn = (ImageView) findViewById(R.id.play);
      if(playBtn != null) {
         playBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      playBtn = (ImageView) findViewById(R.id.pause);
      if(playBtn != null) {
         playBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView widget;
      widget = (TextView)findViewById(R.id.time_current);
      if(widget != null) {
         widget.setTextColor(tintColor);
      }

      widget = (TextView)findViewById(R.id.status_text);
      if(widget != null) {
         widget.setTextColor(tintColor);
      }

      widget = (TextView)findViewById(R.id.time_total);
      if(widget != null) {
         widget.setTextColor(tintColor);
      }

      widget = (TextView)findViewById(R.id.track_text);
      if(widget != null) {
         widget.setTextColor(tintColor);
      }

      widget = (TextView)findViewById(R.id.date_text);
      if(widget != null) {
         widget.setTextColor(tintColor);
      }
   }

   /**
    * Plays the shown track in the preference mode and logs the play.
    */
   private class PlayClickListener implements View.OnClickListener {
      public void onClick(View v) {
         playWithMode(playerMode);
         Analytics.logEvent("Podcast Episode", "Play", "Podcast24816");
      }
   }

   private class PauseClickListener implements View.OnClickListener {
      public void onClick(View v) {
         pausePlayback();
      }
   }

   /**
    * Finds the seek bar on first use. onStop clears the field, so it is looked up again after a
    * restart.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      return seekBar;
   }


   /**
    * True when the service holds this same playlist, whatever its playback state or track.
    */
   private boolean isPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * True when the playlist's current index is the shown track, regardless of the service.
    */
   private boolean isOnCurrentTrackIndex() {
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   /**
    * Narrower than isPlaylistPlaying, because the service must also be on the shown track. It does
    * not check the playback state, so a paused or stopped service on this track also counts.
    */
   private boolean isPlayingThisTrack() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
   }

   /**
    * Acts only for the shown track. The cache status is set to PAUSED, then the PAUSE action goes
    * to the service as an intent.
    */
   private void pausePlayback() {
      if (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
         if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
         }

         Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(targetIntent);
      }
   }

   /**
    * Seek bar position, or 0 when there is no seek bar. Play requests use it as their start
    * position.
    */
   private int getSeekProgress() {
      if (getSeekBar() != null) {
         return seekBar.getProgress();
      }

      return 0;
   }

   /**
    * URI of the shown item, or an empty string when there is no playlist or item.
    * matchesCurrentFile and the receivers reject empty URIs, so nothing matches in that case.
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
    * Starts playback of the shown track. Local and asset files play directly, while live streams
    * and items not marked downloadable do nothing. For other items the cache service decides: a
    * cached copy plays, STREAM mode streams, and any other mode downloads. Each play path sends
    * the seek bar position as SEEK_TO and saves it as the file's progress.
    */
   private void playWithMode(PlayMode mode) {
      if (playlist == null || ! playlist.isValidIndex(trackIndex)) {
         return;
      }

      // The service receives this playlist, player type 2 and autoplay before any branch runs,
      // including the branches that then do nothing.
      if(audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setAutoPlay(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item == null) return;

      // Local files and assets bypass the cache check entirely.
      if(item.isLocalFile() || item.isAsset()) {
         /* file is local or streaming only, play it directly */
         Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
         targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

         // For example, a bar at 90000 sends SEEK_TO 90000 and stores 90000 as the file's
         // progress.
         int position = getSeekProgress();
         targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

         if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, position);
         }

         setStatusFromCache(CacheItem.CacheStatus.PLAYING);

         startAndBind(targetIntent);

      } else if(item.isLiveStream()) {
         /* item has been marked as not available */

      } else if (!item.isDownloadable()) {
         /* file is not marked as downloadable */

      } else if (audioCacheService != null) {
         /* inquire with "cache" to find out if file has been downloaded */
         if(audioCacheService.hasLocalFile(item.uri)) {
            /* file is already downloaded, play from local file */
            Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int position = getSeekProgress();
            targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

            audioCacheService.setProgress(item.uri, position);

            // If the service is already streaming this exact file, the status stays STREAMING even
            // though a local copy exists.
            boolean foundMatch = audioService != null && matchesCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();

            setStatusFromCache(foundMatch ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

            startAndBind(targetIntent);
         } else if (mode == PlayMode.STREAM) {
            /* file is not downloaded, stream instead */
            Intent targetIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int position = getSeekProgress();
            targetIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

            audioCacheService.setProgress(item.uri, position);

            // The other way round: if the service already plays the local copy of this file, the
            // status says PLAYING rather than STREAMING.
            boolean foundMatch = audioService != null && matchesCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();

            setStatusFromCache(foundMatch ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

            startAndBind(targetIntent);
         } else {
            /* file is not downloaded, download and play */
            if(isDownloadable(item.uri)) {
               String downloadUrl = item.uri;
               if(downloadUrl != null && downloadUrl.length() > 0) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                     audioCacheService.setProgress(item.uri, getSeekProgress());
                     if (!audioCacheService.startDownload(downloadUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
      } else {
         // Other items need the cache service to decide, so an unbound cache is reported to the
         // user.
         Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Sends the intent, then binds with it if the service is not connected yet; otherwise the
    * controls are refreshed right away.
    */
   private void startAndBind(Intent targetIntent) {
      startService(targetIntent);
      if (!audioServiceConnected) {
         audioBindRequested = true;
         bindService(targetIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         bindPlayerControls();
      }
   }

   private void updateGotoTrackItem() {
      // show the goto-current-track item only while another track of this playlist is playing

      if (gotoCurrentTrackItem != null) {
         boolean visible = gotoCurrentTrackItem.isVisible();
         boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isOnCurrentTrackIndex();

         // The menu is invalidated only on an actual change, after which onPrepareOptionsMenu
         // recomputes the item.
         if (visible != shouldBeVisible) {
            gotoCurrentTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * STOPPED and READY clear the status text. Every other status shows its own label.
    */
   private void setStatusFromCache(CacheItem.CacheStatus cacheStatus) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }

      if(statusText != null) {
         if (cacheStatus == CacheItem.CacheStatus.STOPPED  ||  cacheStatus == CacheItem.CacheStatus.READY) {
            statusText.setText("");
         } else {
            statusText.setText(cacheStatus.getLabel(this));
         }
      }
   }

   /**
    * True for QUEUED or DOWNLOADING. False when the cache service is unbound.
    */
   private boolean isQueuedOrDownloading(String uri) {
      if(audioCacheService == null) {
         return false;
      }
      CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
      return (cacheStatus == CacheItem.CacheStatus.QUEUED) ||
            cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
   }

   private boolean isDownloading(String uri) {
      if(audioCacheService == null) {
         return false;
      }
      CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
      return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
   }

   /**
    * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, STREAMING
    * and PAUSED still allow a download. False when the cache service is unbound.
    */
   private boolean isDownloadable(String uri) {
      if(audioCacheService == null) {
         return false;
      }

      CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
      return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                   status != CacheItem.CacheStatus.DOWNLOADED &&
                      status != CacheItem.CacheStatus.PLAYING;
   }

   /**
    * Compares with the shown item's URI. Null or empty input never matches.
    */
   private boolean matchesCurrentFile(String uri) {
      String currentFileUri = getCurrentFileUri();
      return uri != null && uri.length() > 0 && uri.equals(currentFileUri);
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
    * Takes the service from the binder and reconciles playlists. An empty service playlist
    * receives this one, and an equal one replaces this activity's instance. A different one that
    * is preparing, playing or paused is left alone; any other is replaced. Without a playlist of
    * its own, the activity adopts the service's type-2 playlist when its activity class name
    * equals this class, or when this class name contains its owner name.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {

      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder serviceBinder = (ServiceBinder)service;
         audioService = (AudioService)serviceBinder.serviceRef.get();
         // A cleared reference leaves audioServiceConnected false.
         if (audioService == null) {
            return;
         }
         audioServiceConnected = true;

         bindPlayerControls();
         if (playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            } else {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Sharing the service's instance keeps the current index and playback state
                  // identical on both sides.
                  playlist = servicePlaylist;
               } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing  ||
                          servicePlaylist.playbackState == AudioService.PlaybackState.Playing  ||
                          servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                  /* another playlist is active, leave it alone */
               } else {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }

            supportInvalidateOptionsMenu();

            // A service paused on the shown track stops the time text from blinking.
            if (audioService != null  &&  playlist.getCurrentIndex() == trackIndex  &&  audioService.state == AudioService.PlaybackState.Paused) {
               AudioItem playlistItem = playlist.getCurrentItem();
               AudioItem serviceItem = audioService.getCurrentItem();

               if (playlistItem != null && playlistItem.isSameAs(serviceItem)) {
                  stopBlinking();
               }
            }
         } else {
            /* no playlist yet, try getting it from audioService (e.g. activity resumed or launcher icon selected) */
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null  &&  servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
               String servicePlaylistSourceClassName = servicePlaylist.activityClassName;
               String playlistSourceClassName = Podcast24816_Episode.this.getClass().getName();

               if (playlistSourceClassName.equals(servicePlaylistSourceClassName)) {
                  playlist = servicePlaylist;
                  showTrack(playlist.getCurrentIndex());
               } else if (playlistSourceClassName.contains(servicePlaylist.ownerName)) {
                  playlist = servicePlaylist;
                  showTrack(playlist.getCurrentIndex());
               }
            }
         }
      }

      // Drops the service reference. Code using audioService checks it for null.
      public void onServiceDisconnected(ComponentName className) {
         audioServiceConnected = false;
         audioService = null;
      }
   };

   /**
    * Selects the shared cache file and merges this podcast's cache file into it. It then refreshes
    * the status, saved position and download menu items for the shown track.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder serviceBinder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
         cacheServiceConnected = true;

         if(audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24816_cache.dat");

            if(playlist != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if(trackItem != null) {
                  updateCacheStatus(trackItem.uri);

                  /* show saved progress unless this track is the one being played */
                  boolean playlistMatches = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                  if (!playlistMatches) {
                     updateDownloadProgress(trackItem.uri);
                  }
               }

               updateDownloadMenuItems();
            }
         }
      }

      public void onServiceDisconnected(ComponentName name) {
         cacheServiceConnected = false;
         audioCacheService = null;
      }
   };

   /**
    * Each run flips the current-time text between visible and invisible. Nothing happens before
    * that view has been looked up.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      public void run() {
         if (timeCurrentText != null) {
            if (blinkVisible) {
               timeCurrentText.setVisibility(View.VISIBLE);
            } else {
               timeCurrentText.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Copies the service position into the seek bar and time text when the service is on the shown
    * track, and reposts itself every 1000 ms while the service plays. Once the service pauses or
    * stops, or onStop clears the seek bar, the chain ends and bindPlayerControls must start it
    * again.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (seekBar != null  &&  audioService != null  &&  (audioService.isPlaying() || audioService.isPaused())) {
            boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;

            if (trackMatches) {
               int position = audioService.getPosition();
               if (position > 0) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }

            if (audioService.isPlaying()) {
               /* repeat in 1 second */
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Refreshes the seek bar. With a prepared service on the shown track, it takes the live
    * duration and position, and starts the once-a-second updater if the service is playing.
    * Otherwise it shows the position saved in the cache, or 0. It then installs the seek listener
    * and sets the buttons. While the service is unbound, only the lookup happens.
    */
   private void bindPlayerControls() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null  &&  audioService != null) {
         boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;

         if(audioService.isPrepared() && trackMatches) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            AudioItem item = null;
            if(playlist != null) {
               item = playlist.getItem(trackIndex);
            }

            if(audioCacheService != null && item != null) {
               int position = audioCacheService.getProgress(item.uri);
               if (position > 0) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            } else {
               seekBar.setProgress(0);
            }
         }

         seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
                  public void onStartTrackingTouch(SeekBar bar) {
                  }

                  public void onStopTrackingTouch(SeekBar bar) {
                  }

                  // Only user drags act. The service seeks only when it is on the shown track, but
                  // the time text and stored progress update for any track, and playWithMode later
                  // starts from the bar position.
                  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                     if (fromUser  &&  audioService != null) {

                        boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;

                        if (trackMatches) {
                           audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        if(audioCacheService != null) {
                           audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }

                     }
                  }
               });

         // Pause is shown only when the service plays the shown track.
         updatePlayPauseButtons(audioService.isPlaying() && trackMatches);
      }
   }

   private void stopBlinking() {
      if (blinker != null) {
         blinker.stop();
      }
   }

   /**
    * Blinking needs the current-time view, and the text is made visible when blinking starts.
    */
   private void startBlinking() {
      if (blinker != null  && timeCurrentText != null) {
         blinker.start();
         timeCurrentText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Shows exactly one of play and pause, and routes a tap on the buttons area to the matching
    * listener. For example, passing true makes a tap pause.
    */
   private void updatePlayPauseButtons(boolean playing) {
      /* set click listener for the buttons area and show either play or pause */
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
         buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }

      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Handles playback broadcasts from the audio service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
            int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

            // The state is applied only for player type 2, when the playlist's current index is
            // the shown track and the broadcast's item is that same item. Any other state
            // broadcast resets the display to stopped, with the play button showing.
            if (type == 2 &&
                  playlist != null &&
                     currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                           currentItem.isSameAs(playlist.getCurrentItem())) {

               boolean playing = AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing;
               /* show play or pause button */
               updatePlayPauseButtons(playing);

               if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                  bindPlayerControls();

                  startBlinking();

                  CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                  setStatusFromCache(status);

                  updateGotoTrackItem();
               } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused) {
                  stopBlinking();
                  setStatusFromCache(CacheItem.CacheStatus.PAUSED);
               } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped) {
                  resetProgress();

                  startBlinking();

                  CacheItem.CacheStatus status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                  setStatusFromCache(status);

               } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing) {
                  startBlinking();

                  if(playlist != null) {
                     AudioItem item = playlist.getItem(trackIndex);
                     if(item != null && item.isDownloadable() && !(audioCacheService != null && audioCacheService.hasLocalFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                     }
                  }
               }
            } else {
               resetProgress();

               updatePlayPauseButtons(false);

               startBlinking();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates apply only to the shown file, and the position is also stored as
            // that file's progress.
            String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

            if(matchesCurrentFile(uri)) {
               int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null) {
                  seekBar.setProgress(position);

                  setCurrentTimeText(TimeFormatter.format(position));
               }

               if (audioCacheService != null) {
                  audioCacheService.setProgress(uri, position);
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            /* now playing text is not shown */
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

            // The display is redrawn only when the service, holding this playlist, moved to a
            // different index than the one shown.
            if (index != trackIndex && isPlaylistPlaying()) {
               showTrack(index);
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
            // Errors are shown only while the service is bound.
            if (audioService != null) {
               setStatusFromCache(CacheItem.CacheStatus.ERROR);
            }
         }
      }
   }

   /**
    * Puts the seek bar and current-time text back to 0:00, looking up the seek bar if needed.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }


   // FileDownloader receiver is responsible for updating various UI text elements
   // such as the track status label ("Downloading Y bytes of X bytes")
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Invoked by FileDownloader to update the receiver with the current download progress
         if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
            // Progress is shown only for the shown file.
            String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))  {
               long bytesReceived = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
               long fileSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

               // With a known size, the text shows the received amount out of the total. The bar
               // shows both values converted by TimeFormatter.toProgressUnits. With a size of 0,
               // only the received amount is shown.
               if (fileSize > 0) {
                  setStatusText(TimeFormatter.formatProgress(context, bytesReceived, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                  // show the ProgressBar while the download is incomplete
                  int progress = TimeFormatter.toProgressUnits(bytesReceived);
                  int max = TimeFormatter.toProgressUnits(fileSize);
                  if(downloadProgress == null) {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if(downloadProgress != null) {
                     downloadProgress.setMax(max);
                     downloadProgress.setProgress(progress);
                     // The bar stays visible while progress is below max. For example, 40 of 100
                     // shows it and 100 of 100 hides it.
                     downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  // don't know file size yet
                  setStatusText(TimeFormatter.formatProgress(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
               }

               updateDownloadMenuItems();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))  {
               setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
               hideDownloadProgress();
               updateDownloadMenuItems();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
               // A non-empty message is shown through the error_message format; otherwise the
               // generic ERROR label is used.
               String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               if(message != null && message.length() > 0) {
                  setStatusText(context.getString(R.string.error_message, message));
               } else {
                  setStatusFromCache(CacheItem.CacheStatus.ERROR);
               }

               hideDownloadProgress();
               updateDownloadMenuItems();
            }
         }
      }
   }

   /**
    * Handles cache broadcasts for the shown file. Completion, deletion, cancellation, errors and
    * status changes refresh the status text and the download menu items.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
            String cacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            if(cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast24816_cache.dat"))) {
               updateDownloadMenuItems();
            }
         } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String downloadUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if(downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFileUri())) {
               updateDownloadMenuItems();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String downloadUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if(downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFileUri())) {
                  hideDownloadProgress();
                  updateDownloadMenuItems();

                  setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);

                  if (audioCacheService != null && playlist != null) {
                     int playServicePosition = -1;
                     if (isPlayingThisTrack()) {
                        playServicePosition = audioService.getPosition();
                     }

                     // -1 marks "service not on this track". Otherwise its current position is stored
                     // together with the DOWNLOADED status. With -1, only the status changes.
                     if (playServicePosition != -1) {
                        audioCacheService.setProgressWithStatus(downloadUri, playServicePosition, CacheItem.CacheStatus.DOWNLOADED);
                     } else {
                        audioCacheService.setStatus(downloadUri, CacheItem.CacheStatus.DOWNLOADED);
                     }
                  }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
            String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if(deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(getCurrentFileUri())) {
               // The deleted status stays for 4500 ms. Then the status is rebuilt from the
               // playback state or the cache, and the menu items are refreshed.
               setStatusText(context.getString(R.string.status_deleted));
               if (handler != null) {
                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        // A playing or paused service takes priority over the cache status.
                        if (audioService != null) {
                           if (audioService.isPlaying()) {
                              setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                           } else if (audioService.isPaused()) {
                              setStatusFromCache(CacheItem.CacheStatus.PAUSED);
                           } else if(audioCacheService != null) {
                              setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                           }
                        } else if(audioCacheService != null) {
                           setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                        }

                        updateDownloadMenuItems();
                     }
                  }, 4500L);
               }

               Toast.makeText(Podcast24816_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if(cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentFileUri())) {
               setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
               updateDownloadMenuItems();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
            String errorUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if(errorUri != null && errorUri.length() > 0 && errorUri.equals(getCurrentFileUri())) {
               String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               } else {
                  setStatusFromCache(CacheItem.CacheStatus.ERROR);
               }

               updateDownloadMenuItems();
            }
         } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
               String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
               if(statusName != null) {
                  // The extra must name a CacheStatus constant, because valueOf throws for any
                  // other text.
                  CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                  setStatusFromCache(status);
                  updateDownloadMenuItems();
               }
            }
         }
      }
   }

   /**
    * Keeps the download, cancel and delete options items in step with the cache. Only items whose
    * visibility differs are changed, and the menu is invalidated once if any did. Here cancel
    * follows isDownloading, that is, DOWNLOADING alone.
    */
   private void updateDownloadMenuItems() {
      boolean invalidateOptionsMenu = false;

      if(audioCacheService != null && playlist != null) {
         String currentItemFileUri = getCurrentFileUri();
         AudioItem currentItem = playlist.getItem(trackIndex);
         boolean downloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasLocalFile(currentItemFileUri);

         if(downloadItem != null) {
            boolean downloadVisible = downloadItem.isVisible();
            boolean downloadVisibleCalc = downloadable && isDownloadable(currentItemFileUri);
            if(downloadVisible != downloadVisibleCalc) {
               invalidateOptionsMenu = true;
               downloadItem.setVisible(downloadVisibleCalc);
            }
         }
         if(cancelDownloadItem != null) {
            boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
            boolean cancelDownloadVisibleCalc = downloadable && isDownloading(currentItemFileUri);
            if(cancelDownloadVisible != cancelDownloadVisibleCalc) {
               invalidateOptionsMenu = true;
               cancelDownloadItem.setVisible(cancelDownloadVisibleCalc);
            }
         }
         if(deleteItem != null) {
            boolean deleteVisible = deleteItem.isVisible();
            boolean deleteVisibleCalc = currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
            if(deleteVisible != deleteVisibleCalc) {
               invalidateOptionsMenu = true;
               deleteItem.setVisible(deleteVisibleCalc);
            }
         }
      } else {
         // Without a cache service or playlist, all three items are hidden, and the menu is
         // invalidated only if one was visible.
         if(downloadItem != null && downloadItem.isVisible()) {
            invalidateOptionsMenu = true;
            downloadItem.setVisible(false);
         }
         if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            invalidateOptionsMenu = true;
            cancelDownloadItem.setVisible(false);
         }
         if(deleteItem != null && deleteItem.isVisible()) {
            invalidateOptionsMenu = true;
            deleteItem.setVisible(false);
         }
      }

      if(invalidateOptionsMenu) {
         supportInvalidateOptionsMenu();
      }
   }
}
