/*
 * Runs as a background IntentService that loads, expands and saves a Playlist in response to LOAD,
 * EXPAND and SAVE intents, handled one at a time on its worker thread, while a CANCEL intent is
 * caught in onStartCommand on the main thread. Each step records a PlaylistStatus in private
 * shared preferences, so the static helpers can report progress to other components, and each
 * outcome is announced through LocalBroadcastManager. The playlist passes between steps through
 * the static currentPlaylist: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out,
 * so EXPAND and SAVE need a playlist loaded or set first.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24854_PlaylistManager extends IntentService
{
  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread, so it is volatile to
   * make the write visible there; nothing here clears it, so it stays set for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander of the current job are kept in fields so that onStartCommand and
   * onDestroy can cancel them from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Latest status of this instance, mirrored in preferences by setStatus; the ERROR and NOT_LOADED
   * broadcasts take their STATUS extra from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared by every service instance and by callers of the static accessors; it
   * is replaced on a successful load or expansion.
   */
  private static Playlist currentPlaylist;

  public Podcast24854_PlaylistManager()
  {
    super("Podcast24854_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, which turns off the staleness test in loadPlaylist,
   * so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context packageContext, String filename) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.LOAD", null, packageContext, Podcast24854_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.";
  }

  /**
   * Returns the loaded playlist, or null when the loader was cancelled or failed, when the file is
   * too old, or when reading threw; the last two cases set a status, while the first leaves the
   * status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent reading doesn't add to the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((loader.isCancelled()) || (loader.hasFailed()))
          return result;
        // With a max age of one day (86,400,000 ms) and a file stamped 30 hours ago, fileAge is
        // 108,000,000, so the playlist is marked STALE and not returned.
        long fileAge = now - loader.timestamp;
        // A file dated in the future counts as stale as well
        if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
        // its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Reads the status that setStatus saved, so any component can check progress without a handle on
   * the service; with no saved value it returns UNKNOWN. The stored text must be a PlaylistStatus
   * name, because valueOf throws on any other value.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      String resultName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(resultName);
    }
    return result;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The current status name tells receivers which failure occurred; the filename and playlist id
   * are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistIdArg) {
    Intent intent = new Intent();
    intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    if (playlistIdArg != null)
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistIdArg);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after setStatus returns
        // sees the new value.
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist currentPlaylistArg) {
    currentPlaylist = currentPlaylistArg;
  }

  /**
   * Writes the playlist to the file and broadcasts PLAYLIST_SAVED; a null playlist, a null or
   * empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Status changes go through here so that the field and the saved preference match.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the saved status, not the field, so they work from any context even when no
   * service instance exists.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running loader is cancelled unless a save is under way, so destroying the service doesn't
    // cut a save short; a running expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time; an intent with any other action, CANCEL
    // included, matches no branch and does nothing.
    if (intent != null) {
      String placesFileName;
      long maxAgeMilllisecs;
      Playlist playlist;
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is saved first so that isLoadingOrExpanding reports the job while it runs.
        setStatus(PlaylistStatus.LOADING);
        placesFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
        // Without the extra, the max age defaults to one day; createLoadIntent passes 0.
        maxAgeMilllisecs = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((placesFileName == null) || ("".equals(placesFileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(placesFileName, null);
          return;
        }

        playlist = loadPlaylist(placesFileName, maxAgeMilllisecs);

        // Checked after loading, so a cancel that arrived during the load overrides whatever
        // status loadPlaylist set, and only the ERROR broadcast is sent.
        if ((this.cancelled) || ((this.loader != null) && (loader.isCancelled())) || ((this.expander != null) && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(placesFileName, null);
          return;
        }

        // PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
        // so receivers can tell why the load failed.
        if (playlist == null) {
          intent = new Intent();
          intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", placesFileName);
          this.broadcastManager.sendBroadcast(intent);
          return;
        }
        if (playlist != null) {
          intent = new Intent();
          intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast is sent, so receivers of PLAYLIST_LOADED can fetch the
          // playlist with getCurrentPlaylist.
          currentPlaylist = playlist;
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", placesFileName);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(intent);
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist call; with
        // none, it fails at once.
        playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = playlist.id;
        // Each of the four ids must name a string-array resource; the default of 0 names none, and
        // getStringArray then throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descrsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");

        boolean saveAfterExpanding = false;
        // A null filename still reads the flag, since "".equals(null) is false; savePlaylist then
        // rejects the null name with ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Resources resources =  null;

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (playlist != null) {
          resources = getResources();
          if (resources != null) {
            // The expander starts from the loaded playlist's id and title, takes its author,
            // description and image, and builds a new playlist from the four resource arrays.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              String[] filesArray = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descrsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.author = playlist.author;
              expander.description = playlist.description;
              expander.imageUrl = playlist.imageUrl;
              expandedPlaylist = expander.expand(filesArray, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Cancellation takes precedence over the result: a cancelled expander reports
        // CANCELLED_EXPANDING even if expand returned a playlist.
        if ((this.expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            intent = new Intent();
            intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
            // form.
            currentPlaylist = expandedPlaylist;
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
          }

          // The save runs in this same worker call after the EXPANDED broadcast, so the status
          // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever currentPlaylist holds; if it holds none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL can reach work the worker
    // thread is doing now; the CANCEL intent still goes to super and is later ignored by
    // onHandleIntent.
    if (intent != null) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        // Marking the loader CANCELLED lets loadPlaylist and the check after loading see the
        // cancel.
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null) {
          this.expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
