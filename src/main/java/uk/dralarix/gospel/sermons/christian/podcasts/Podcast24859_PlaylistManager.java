/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and keeps the one shared playlist in the static
 * currentPlaylist. LOAD reads a file through Playlist.PlaylistLoader and makes it current if it is
 * recent enough. EXPAND builds a new playlist from the current one plus four string-array
 * resources and can then save it, while SAVE writes the current playlist to a file. Every state
 * change goes through setStatus, which also persists it in private SharedPreferences so the static
 * readStatus helpers can report progress from outside the service. CANCEL takes effect in
 * onStartCommand on the main thread, flagging the running loader or expander while onHandleIntent
 * is still busy.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24859_PlaylistManager extends IntentService
{
   private static final String PACKAGE_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.";
   /**
    * Also used as the SharedPreferences file name for the persisted status, so readStatus and
    * saveStatus must use the same value.
    */
   private static final String PLAYLIST_MANAGER_PREFIX =
      PACKAGE_PREFIX + "Podcast24859.PlaylistManager";

   /**
    * Actions of the local broadcasts sent through LocalBroadcastManager; ERROR and
    * PLAYLIST_NOT_LOADED carry the status name in Extras.STATUS.
    */
   public static final class Broadcasts
   {
      static final String ERROR =
         PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";
      static final String PLAYLIST_LOADED =
         PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
      static final String PLAYLIST_NOT_LOADED =
         PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
      static final String PLAYLIST_EXPANDED =
         PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
      static final String PLAYLIST_SAVED =
         PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
   }

   /**
    * Intent extra keys shared by incoming requests and outgoing broadcasts; the *_RES_ID extras
    * hold ids of string-array resources read during EXPAND.
    */
   public static final class Extras
   {
      static final String FILENAME =
         PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
      static final String PLAYLIST_ID =
         PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
      static final String STATUS =
         PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
      static final String FILES_RES_ID =
         PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
      static final String TITLES_RES_ID =
         PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
      static final String DESCRIPTIONS_RES_ID =
         PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      static final String TRACK_TYPES_RES_ID =
         PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
      static final String SAVE_AFTER_EXPANDING =
         PACKAGE_PREFIX +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      static final String MAX_AGE_MILLISECS =
         PACKAGE_PREFIX +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
   }

   /**
    * Request actions handled in onHandleIntent, except CANCEL, which takes effect in
    * onStartCommand and does nothing when its queued copy reaches onHandleIntent.
    */
   public static final class Actions
   {
      static final String LOAD =
         PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
      static final String SAVE =
         PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
      static final String CANCEL =
         PLAYLIST_MANAGER_PREFIX + ".action.CANCEL";
      static final String EXPAND =
         PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
   }

   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy on the main thread read these fields and mark
    * them cancelled while the worker thread replaces and runs them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so the playlist outlives each service instance and other classes can read and set it
    * through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE work only on this value.
    */
   private static Playlist currentPlaylist;

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent has no MAX_AGE_MILLISECS extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS =
      24L * 60L * 60L * 1000L;

   /**
    * In-memory copy of the last status, put into broadcasts; setStatus keeps it in step with the
    * persisted value.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private volatile boolean cancelled;

   public Podcast24859_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Podcast24859_PlaylistManager");
   }

   /**
    * Sets MAX_AGE_MILLISECS to 0, which loadPlaylist treats as accepting a file of any age, so the
    * 24-hour default applies only to LOAD intents built without that extra.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(Podcast24859_PlaylistManager.Actions.LOAD,
            null,
            context,
            Podcast24859_PlaylistManager.class);
      intent.putExtra(Podcast24859_PlaylistManager.Extras.FILENAME,
         filename);
      intent.putExtra(Podcast24859_PlaylistManager.Extras.MAX_AGE_MILLISECS,
         0L);
      return intent;
   }

   /**
    * Every Actions and Broadcasts string starts with this prefix plus a dot, so a receiver can
    * recognise them by prefix.
    */
   public static String getActionPrefix()
   {
      return PLAYLIST_MANAGER_PREFIX + ".";
   }

   /**
    * Returns the file's playlist only when the load finished, did not fail and the file is young
    * enough, then sets FRESH and notifies AudioService. A cancelled or failed load returns null
    * and leaves the status unchanged, while a stale file, a missing file and other I/O errors set
    * STALE, NOT_FOUND and ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
   {
      Playlist result = null;
      // Stored in the field before loading so a CANCEL arriving in onStartCommand can mark this
      // loader cancelled mid-load.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before loading so the time the load takes does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled())
            {
               if (!loader.hasFailed())
               {
                  // With the 86,400,000 ms default, a timestamp 2 hours old gives 7,200,000 and is
                  // accepted, one 25 hours old gives 90,000,000 and is STALE, and a timestamp
                  // later than now gives a negative age, which is also STALE.
                  long fileAge = now - loader.timestamp;
                  // A non-positive maximum age accepts a file of any age
                  if ((maxAgeInMillisecs <= 0)
                      || ((fileAge >= 0) && (fileAge <= maxAgeInMillisecs)))
                  {
                     result = loader.getPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(result);
                  }
                  else
                  {
                     result = null;
                     setStatus(PlaylistStatus.STALE);
                  }
               }
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            result = null;
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            result = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Returns UNKNOWN when no status has been saved; saveStatus writes the value as a
    * PlaylistStatus name, which valueOf turns back into the constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PLAYLIST_MANAGER_PREFIX,
            Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains("STATUS"))
         status = PlaylistStatus.valueOf(
            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Podcast24859_PlaylistManager.Broadcasts.PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Puts the current status field into the broadcast, so callers set the specific failure status
    * first; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Podcast24859_PlaylistManager.Broadcasts.ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * commit() writes synchronously on the worker thread, so the new value is stored before the
    * next step runs.
    */
   private void saveStatus(String field, PlaylistStatus status)
   {
      SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFIX,
         MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(field, status.name());
            editor.commit();
         }
      }
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Saves through a PlaylistLoader wrapped around the playlist; a null playlist, a null or empty
    * filename or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
    * filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // Starts true and is cleared only after the save, the SAVED status and the broadcast have
      // all completed.
      boolean error = true;
      if ((playlist != null) && (filename != null) && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so a CANCEL during the save acts on this loader; onDestroy
         // leaves it alone while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               error = false;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * All status changes go through here, updating both the field used in broadcasts and the
    * persisted copy read by the static helpers.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These helpers read only the persisted status, so any component with a Context can call them,
    * even when the service is not running.
    */
   static boolean isExpanding(ContextWrapper cw)
   {
      return (readStatus(cw) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained before any intent is handled, because every broadcast method uses it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A running or pending loader is marked cancelled when the service is destroyed unless a
      // save is in progress; an active expander is cancelled either way.
      if ((status != PlaylistStatus.SAVING) && (loader != null))
         if (loader.isRunning() || loader.isPending())
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((expander != null) && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Runs on the worker thread, where queued intents are handled one after another, so LOAD,
      // EXPAND and SAVE never overlap.
      if (intent != null)
      {
         String action = intent.getAction();
         if (Podcast24859_PlaylistManager.Actions.LOAD.equals(action))
         {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename =
               intent.getStringExtra(Podcast24859_PlaylistManager.Extras.FILENAME);
            long maxAge =
               intent.getLongExtra(Podcast24859_PlaylistManager.Extras.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename != null) && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // The CANCEL flag, a cancelled loader or a cancelled expander each turn the result
               // into CANCELLED_LOADING, even if a playlist was returned.
               if (cancelled
                   || ((loader != null) && loader.isCancelled())
                   || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(Podcast24859_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The loaded playlist becomes current before the broadcast is sent, so a
                     // receiver calling getCurrentPlaylist sees it.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.FILENAME, filename);
                     broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.PLAYLIST_ID,
                        playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // Reached when loadPlaylist returned null without cancellation; STATUS carries
                  // whatever status loadPlaylist left.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(Podcast24859_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.STATUS,
                     status.name());
                  broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.FILENAME,
                     filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // A null or empty filename is reported as ERROR_LOADING without creating a loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (Podcast24859_PlaylistManager.Actions.EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Works from the static current playlist; without one, EXPAND ends in ERROR_EXPANDING
            // with a null playlist id.
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (originalPlaylist != null)
            {
               playlistId = originalPlaylist.id;
               int trackFilenames = 0;
               int trackTitles = 0;
               int trackDescriptions = 0;
               int trackTypes = 0;
               String filename = null;
               boolean saveAfterExpanding = false;
               // Missing resource id extras default to 0 and are passed on unchanged to
               // expandPlaylist.
               trackFilenames = intent.getIntExtra(Extras.FILES_RES_ID, 0);
               trackTitles = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
               trackDescriptions =
                  intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
               trackTypes = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(Extras.FILENAME);
               // An empty filename turns saving off; a null filename still reads the flag, and
               // savePlaylist then reports ERROR_SAVING.
               saveAfterExpanding =
                  "".equals(filename)
                     ? false
                     : intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
               // A CANCEL received before expansion starts skips expandPlaylist, so
               // expandedPlaylist stays null.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
                  expandedPlaylist = expandPlaylist(originalPlaylist,
                     trackFilenames,
                     trackTitles,
                     trackDescriptions,
                     trackTypes);
               // After expansion, the expander's own cancelled state decides the outcome; a null
               // result without it becomes ERROR_EXPANDING.
               if ((expander != null) && (expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if (expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // Receives the expanded playlist, while currentPlaylist still
                     // refers to the one from before expansion.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     if (expandedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast24859_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist switches to the expanded playlist only after
                        // AudioService has been told and before the broadcast goes out.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Podcast24859_PlaylistManager.Extras.PLAYLIST_ID,
                           expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                     // Saving runs last, so its SAVING, SAVED or ERROR_SAVING status replaces
                     // EXPANDED.
                     if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (Actions.SAVE.equals(action))
         {
            // The intent carries no playlist, so SAVE writes whatever is current at this moment.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename =
               intent.getStringExtra(Podcast24859_PlaylistManager.Extras.FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (Podcast24859_PlaylistManager.Actions.CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread while onHandleIntent may be busy, so cancellation sets volatile
      // state here instead of waiting for its queued turn.
      if ((intent != null) && Actions.CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (expander != null)
            expander.cancel();
         // stopSelf leads to onDestroy, which repeats the cancellation checks on the loader and
         // expander.
         stopSelf();
      }
      // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Copies the template's id, title, description, author, image URL and category into a new
    * expander and fills its tracks from four string arrays; returns null when the template or
    * Resources is null.
    */
   private Playlist expandPlaylist(Playlist templatePlaylist,
                                   int trackFilenamesResId,
                                   int trackTitlesResId,
                                   int trackDescriptionsResId,
                                   int trackTypesResId)
   {
      Playlist expandedPlaylist = null;
      if (templatePlaylist != null)
      {
         Resources resources = this.getResources();
         if (resources != null)
         {
            // Assigned to the field before expanding so a CANCEL can reach it through
            // expander.cancel().
            expander =
               new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
            if (expander != null)
            {
            	   // getStringArray throws Resources.NotFoundException for an id with no string
            	   // array behind it.
            	   String[] template_track_filenames = resources.getStringArray(trackFilenamesResId);
	           	    String[] track_titles = resources.getStringArray(trackTitlesResId);
	           	    String[] track_artists = resources.getStringArray(trackDescriptionsResId);
            	   String[] track_types = resources.getStringArray(trackTypesResId);
            	   expander.description = templatePlaylist.description;
            	   expander.author = templatePlaylist.author;
            	   expander.imageUrl = templatePlaylist.imageUrl;
            	   expander.category = templatePlaylist.category;
            	    expandedPlaylist = expander
               			.expand(template_track_filenames, track_titles, track_artists, track_types)
               			.build();
            }
         }
      }
      return expandedPlaylist;
   }
}
