/*
 * Shows one podcast's episode list and drives playback, downloads, track info and ringtone setting
 * for it. onStart binds an audio service and a cache service, and onStop unbinds them. Their
 * connection callbacks hand the playlist to the player and start CacheSyncTask, which checks cache
 * entries against files on storage. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by a separate playlist manager service that answers through
 * local broadcasts. Context menu entries carry the action as group id and the row index as item
 * id. Track info goes through a progress dialog (id 3) whose fetch task then opens the info dialog
 * (id 2).
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * Implements the click, context-menu and adapter callbacks itself so the list adapter can send row
 * events straight back here. Most state sits in fields shared by lifecycle methods, service
 * callbacks and broadcast receivers. CacheSyncTask.doInBackground also reads playlist,
 * audioService and cacheService from a background thread.
 */
public class Podcast39548 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
 /**
  * Static, so it is shared by every instance; when false, onCreateItemContextMenu adds neither
  * Download entry.
  */
 private static boolean downloadMenuEnabled = true;
 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;
 private LocalBroadcastManager broadcastManager;
 /**
  * True when the track resources can be expanded by the playlist manager. It decides whether
  * onCreate loads saved JSON or builds the list directly, and whether onStop and onRestart save or
  * reload it. It is kept in the saved instance state.
  */
 private boolean playlistExpandable;
 /**
  * Last text given to setStatusText, saved and restored so the title view shows it again after
  * recreation.
  */
 private String statusText;
 /**
  * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable
  * and persisted across recreation.
  */
 private boolean refreshNeeded;
 /**
  * Remembers a spinner request made while no refresh item existed yet; onCreateOptionsMenu starts
  * the spinner once the item is inflated.
  */
 private boolean progressWhenReady;
 private boolean retainingInstance;
 /**
  * Read by refreshList and the audio connection, which play track 0 when it is true and then clear
  * it.
  */
 private boolean playOnLoad;
 private MenuItem refreshItem;
 private Playlist playlist;
 private TextView currentTimeView;
 private TextView trackTitleView;
 private SeekBar seekBar;
 /**
  * serviceBound is set by onServiceConnected; serviceBinding is set as soon as bindService is
  * called. Together they stop onStart and playTrack from binding twice.
  */
 private boolean serviceBound;
 private boolean serviceBinding;
 private AudioService audioService;
 private AudioCacheService cacheService;
 /**
  * Same pair as for the audio service: cacheBinding marks a bind in flight and cacheConnected a
  * live connection; onStop resets both.
  */
 private boolean cacheConnected;
 private boolean cacheBinding;
 private AudioCacheServiceReceiver cacheReceiver;
 private AudioServiceReceiver audioReceiver;
 private SetRingtoneReceiver ringtoneReceiver;
 private PlaylistManagerReceiver playlistReceiver;
 private CacheSnapshot highlightedItem;
 /**
  * Latest cache reconciliation task; replaced on each service connection or LOADED broadcast and
  * cancelled in onStop.
  */
 private CacheSyncTask syncTask;
 /**
  * Re-read from preferences in every onStart so changes made on the preferences screen take effect
  * on return.
  */
 private PlayMode playerMode = PlayMode.STREAM;
 /**
  * A single Toast is reused so repeated repeat-mode taps replace the shown text instead of
  * queueing new toasts.
  */
 private Toast toast = null;
 private int trackFlags = -536870913;
 private int savedTrackFlags = -536870913;
 /**
  * Carry the pending sound type (1 ringtone, 2 notification, 3 alarm) and its row across
  * permission dialogs, the system settings screen and the permission callback; -1 means nothing is
  * pending.
  */
 private int pendingRequestCode = -1;
 private int pendingTrackIndex = -1;
 
 /**
  * onContextItemSelected acts on the ringtone, notification and alarm groups only when the
  * matching flag is true.
  */
 private boolean ringtoneAllowed = false;
 private boolean notificationAllowed = false;
 private boolean alarmAllowed = false;
 /**
  * contextShareEnabled gates the Share context entry and its handler; shareMenuEnabled decides
  * whether the toolbar share item is shown or removed.
  */
 private boolean contextShareEnabled = true;
 private boolean shareMenuEnabled = true;

 /**
  * Flipped on every run of blinkTimer to alternate the current time view between visible and
  * invisible.
  */
 private boolean blinkVisible = false;
 /**
  * Created with the activity on the main thread; used to defer removeDialog and UI updates out of
  * dialog and task callbacks.
  */
 private final Handler handler = new Handler();
 /**
  * Display rotation captured in onCreate; -1 until the display is known.
  */
 private int displayRotation = -1;

 /**
  * True while the info dialog (id 2) is showing. It is saved across recreation and makes onCreate
  * request the playlist with a maximum age of 0.
  */
 boolean showingTrackInfo;
 /**
  * Inflated body of the info dialog; onSaveInstanceState reads its scroll view offset from it.
  */
 private View trackInfoView;
 /**
  * Vertical offset of the info dialog's description scroll view, restored by a posted scrollTo
  * after layout.
  */
 int trackInfoScrollY;

 /**
  * Contents of the info dialog. startTrackInfo fills them, onPrepareDialog displays them, and they
  * are saved and restored with the instance state.
  */
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 /**
  * Track whose info is being fetched. A non-null value means the progress dialog is active; it is
  * saved as a parcelable so the fetch resumes after recreation.
  */
 AudioItem pendingTrack;
 /**
  * Running info fetch; cancelled in onDestroy and when the progress dialog is cancelled.
  */
 TrackInfoTask pendingTask;
 // To prevent checking the same bad HTML twice, we remember the previous bad one
 volatile String lastBadHtml;

 /**
  * Activity index passed to AppUtils.getActivityName to build the fallback share text.
  */
 int targetIndex = -1;
 /**
  * Last list position reported by onPositionChanged; -1 reports are ignored so it keeps the
  * previous value.
  */
 private int lastPosition;
 /**
  * Row requested through the launch intent's "AutoPlayTrack" extra. Whichever of refreshList or
  * the audio connection first has both playlist and service plays it, then resets it to -1 so it
  * plays once.
  */
 private int autoPlayTrackIndex = -1;

 /**
  * Static and shared by all instances; shouldShowAds asks it with the key "none".
  */
 private static AndromoActivity.AdGate gate = new AndromoActivity.AdGate();

 @Override
 protected final boolean shouldShowAds()
 {
  return gate.isAllowed(this, "none");
 }


 @Override
 protected final boolean isHomeActivity()
 {
  return false;
 }


 @Override
 protected final String getActivityType()
 {
  return "Podcast";
 }

 @Override
 public final String[] getActivityClasses()
 {
  return getResources().getStringArray(R.array.activity_000_classes);
 }

 @Override
 protected final String getActivityTitle()
 {
  return getString(R.string.Podcast39548_activity_title);
 }

 @Override
 protected final void setContentLayout()
 {
  setContentView(R.layout.audio_main);
 }

 @Override
 protected void onUserLeaveHint()
 {
 }


 @Override
 public void onBackPressed()
 {
  super.onBackPressed();
 }


 /**
  * The share item is pinned to the action bar with a share icon, or removed when sharing is off.
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu)
 {
  MenuInflater inflater = getMenuInflater();

  inflater.inflate(R.menu.podcast_list_options_menu, menu);
  if (shareMenuEnabled)
  {
   MenuItem shareMenuItem = menu.findItem(R.id.share);
   if (shareMenuItem != null)
   {
    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    if (shareMenuItem != null)
    {
     shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
     shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
    }
   }
  }
  else
  {
   menu.removeItem(R.id.share);
  }

  // refreshItem is kept only while a refresh is possible, so startRefreshSpinner and
  // stopRefreshSpinner can drive its action view; a deferred spinner request is honoured here.
  if (refreshNeeded)
  {
   refreshItem = menu.findItem(R.id.refresh);
   if (progressWhenReady)
   {
    startRefreshSpinner();
   }
  }
  else
  {
   // With no refresh item, later spinner calls only record progressWhenReady.
   refreshItem = null;
   menu.removeItem(R.id.refresh);
  }

  // Delegates to the base class's own menu helper with the inflater, so base menu entries are
  // added after this screen's items.
  return super.createOptionsMenu(inflater, menu);
 }


 @Override
 public boolean onOptionsItemSelected(MenuItem item)
 {
  // Set false for ids this screen does not consume, so the final return passes them to super.
  boolean handled = true;
  
  switch (item.getItemId())
  {
   case R.id.goto_current_track:
    // Only when the service is playing this very playlist. The episode screen is opened on the
    // current index, after the playlist has been placed in the manager's static current-playlist
    // slot.
    if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
    {
     int trackIndex = playlist.getCurrentIndex();
     if (trackIndex != -1)
     {
      Intent episodeIntent = new Intent(this, Podcast39548_Episode.class);
      episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeIntent.putExtra("TRACK_INDEX", trackIndex);
      Playlist pl = playlist;
      Podcast39548_PlaylistManager.setCurrentPlaylist(pl);
      startActivity(episodeIntent);
      // Leaves the switch straight after starting the episode screen; all other paths fall through
      // to the no-current-track toast.
      break;
     }
    }
    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    break;
    
   case R.id.share:
    // Get description of current track, if there is one
    String trackDesc = "";
    // Share text is chosen in order: now-playing text plus current uri while the service is
    // active; else the playlist's current track; else the activity name. Example: now-playing "Ep
    // 1" with uri "ep1.mp3" gives listening_to("Ep 1") followed by " ep1.mp3".
    if (audioService != null && audioService.isActive())
    {
     String trackTitle = audioService.getNowPlayingText();
     // The no_track placeholder text is skipped so it is never shared as a title.
     if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
     {
      trackDesc = getString(R.string.listening_to, trackTitle);
     }
     AudioItem track = audioService.getCurrentItem();
     if (track != null)
     {
      if (trackDesc.length() > 0)
      {
       trackDesc += " ";
      }
      trackDesc += track.uri;
     }
    }
    else if (playlist != null)
    {
     int currentTrackIndex = playlist.getCurrentIndex();
     if (currentTrackIndex != -1)
     {
      // describeTrack already wraps its result in the listening_to string.
      trackDesc = describeTrack(playlist.getCurrentItem());
     }
    }
    
    if (trackDesc.length() == 0)
    {
     trackDesc = getString(R.string.listening_to, AppUtils.getActivityName(this, targetIndex));
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
    startActivity(shareIntent);
    break;

   case R.id.refresh:
    // Scroll position is stored first so refreshList can restore it once the PLAYLIST_EXPANDED
    // broadcast arrives.
    saveScrollPosition();
    expandPlaylist();
    Analytics.logEvent("Podcast", "Refresh", "Podcast39548");
    break;
    
   // Shuffle entries are reported as not handled here, so super.onOptionsItemSelected receives
   // them.
   case R.id.shuffle_mode_off:
    {
     handled = false;
    }
    break;
    
   case R.id.shuffle_mode_on:
    {
     handled = false;
    }
    break;

   // Menu repeat changes pass no toast text, so setRepeatMode shows nothing.
   case R.id.repeat_mode_off:
    if (playlist != null)
    {
     setRepeatMode(RepeatMode.OFF, null);
    }
    else
    {
     handled = false;
    }
    break;
    
   case R.id.repeat_mode_single:
    if (playlist != null)
    {
     setRepeatMode(RepeatMode.ONE_TRACK, null);
    }
    else
    {
     handled = false;
    }
    break;
    
   case R.id.repeat_mode_all:
    if (playlist != null)
    {
     setRepeatMode(RepeatMode.ALL_TRACKS, null);
    }
    else
    {
     handled = false;
    }
    break;
    
   case R.id.stop:
    if (audioService != null)
    {
     // Stop goes through a service intent carrying the service's own stop action rather than a
     // direct method call.
     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    break;

   case R.id.preferences:
    Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
    startActivity(preferencesIntent);
    break;

   default:
    handled = false;
    break;
  }

  // super only runs for items this switch did not consume.
  return handled || super.onOptionsItemSelected(item);
 }

 
 @Override
 public boolean onPrepareOptionsMenu(Menu menu)
 {
  // If there is a current playlist and it has a selected track, we enable "Goto current track".
  
  MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
  if (gotoItem != null)
  {
   boolean enable = false;
   // Goto is visible only when the service holds this playlist and it has a selected row (index
   // not -1).
   if (playlist != null && audioService != null)
   {
    Playlist albumTracks = playlist;
    boolean isCurrentPlaylist = albumTracks.isSamePlaylist(audioService.getPlaylist());
    int track = albumTracks.getCurrentIndex();
    if (isCurrentPlaylist && track != -1)
    {
     enable = true;
    }
   }
   gotoItem.setVisible(enable);
  }
  
  return super.onPrepareOptionsMenu(menu);
 }


 /**
  * Decodes entries built by onCreateItemContextMenu: the item id is the row index and the group id
  * the action code. An id of -1 and unknown groups go to super.
  */
 @Override
 public boolean onContextItemSelected(MenuItem item)
 {
  int trackIndex = item.getItemId();
  if (trackIndex != -1)
  {
   Intent intent;
   AudioItem track;
   switch (item.getGroupId())
   {
    case 1: // Set as ringtone
     // Ringtone flow: when system settings may be written, go straight to the storage permission
     // step; otherwise show the write-settings prompt, whose screen returns through
     // onActivityResult with code 50.
     if (ringtoneAllowed)
     {
      if (canWriteSettings())
      {
       requestRingtoneWrite(1, trackIndex);
      }
      else
      {
       requestWriteSettings(1, trackIndex);
      }
     }
     break;

    case 2: // Set as notification sound
     if (notificationAllowed)
     {
      if (canWriteSettings())
      {
       requestRingtoneWrite(2, trackIndex);
      }
      else
      {
       requestWriteSettings(2, trackIndex);
      }
     }
     break;

    case 3: // Set as alarm sound
     if (alarmAllowed)
     {
      if (canWriteSettings())
      {
       requestRingtoneWrite(3, trackIndex);
      }
      else
      {
       requestWriteSettings(3, trackIndex);
      }
     }
     break;

    case 15: // Play
    // Play and Stream both go through playTrack, which also passes the saved cache progress as a
    // start position.
    case 14: // Stream
     playTrack(trackIndex);
     Analytics.logEvent("Podcast", "Play", "Podcast39548");
     break;
     
    case 17: // Stop
     // Stop acts only when the row is the service's current track. The service is first given this
     // screen's player type (2) and marked active.
     if (audioService != null && playlist != null)
     {
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
      {
       audioService.playerType = 2;
       audioService.setActive(true);
       intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
       startService(intent);
      }
     }
     break;
     
    // Rewind: on the current track the service seeks to 0 and the saved progress is zeroed; on any
    // other row only the saved progress is zeroed, and only if the cache service is bound. The
    // adapter is redrawn so the progress display updates.
    case 18: // Rewind
     {
      if (audioService != null && playlist != null)
      {
       boolean changed = false;
       if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
       {
        // Reset playback position to 0
        audioService.playerType = 2;
        audioService.setActive(true);
        audioService.seekTo(0);
        if (cacheService != null)
        {
         cacheService.setProgress(playlist.getUri(trackIndex), 0);
        }
        changed = true;
       }
       else if (cacheService != null)
       {
        cacheService.setProgress(playlist.getUri(trackIndex), 0);
        changed = true;
       }
       if (changed)
       {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
         adapter.notifyDataSetChanged();
        }
       }
      }
     }
     break;

    case 16: // Pause
     // Pause uses the same guard as Stop: the row must be the service's current track.
     if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
     {
      audioService.playerType = 2;
      audioService.setActive(true);
      intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
     }
     break;

    // Both download actions apply only to remote, non-live items. Group 12 downloads only; group
    // 11 also passes a PendingIntent that starts playback when the file is ready.
    case 12: // Download
    case 11: // Download and play
     if (playlist != null)
     {
      track = playlist.getItem(trackIndex);
      if (track != null && track.isRemote() && !track.type.isLiveStream())
      {
       if (item.getGroupId() == 12)
       {
        if (cacheService != null)
        {
         cacheService.startDownload(track.uri, false);
        }
        else
        {
         // Without a bound cache service, the same request is sent as a start-service intent with
         // the uri and autoplay flag as extras.
         intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
         startService(intent);
        }
       }
       else
       {
        // A fresh request code keeps each track's PendingIntent distinct, because PendingIntents
        // with equal intent and code are reused and their extras are not replaced.
        final int requestCode = RequestCodes.next();
        PendingIntent pendingPlay = buildPendingPlay(this, playlist, trackIndex, track.title, requestCode);
        if (pendingPlay != null)
        {
         if (cacheService != null)
         {
          cacheService.startDownloadWithAutoplay(track.uri, false, true, pendingPlay);
         }
         else
         {
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingPlay);
          startService(intent);
         }
         Analytics.logEvent("Podcast", "Play", "Podcast39548");
        }
        else
        {
         Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
       }
      }
     }
     break;

    case 13: // Cancel download
     // Cancel needs a bound cache service; with no connection it does nothing.
     if (playlist != null && cacheService != null)
     {
      track = playlist.getItem(trackIndex);
      if (track != null)
      {
       cacheService.cancelDownload(track.uri);
      }
     }
     break;

    case 19: // Delete
     // Delete calls the bound cache service directly, or sends a DELETE intent carrying the uri
     // when not bound.
     if (playlist != null)
     {
      track = playlist.getItem(trackIndex);
      if (track != null)
      {
       if (cacheService != null)
       {
        cacheService.deleteItem(track.uri);
       }
       else
       {
        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
        startService(intent);
       }
      }
     }
     break;

    case 4: // Share
     String contextTrackDesc = "";
     if (contextShareEnabled)
     {
      // intent stays null when the playlist or item is missing, so only the error toast is shown.
      intent = null;
      if (playlist != null)
      {
       track = playlist.getItem(trackIndex);
       if (track != null)
       {
        contextTrackDesc = describeTrack(track);
        if (contextTrackDesc.length() == 0)
        {
         contextTrackDesc = getString(R.string.listening_to, AppUtils.getActivityName(this, targetIndex));
        }
    
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, contextTrackDesc);
       }
       else
       {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
       }
      }
      else
      {
       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (intent != null)
      {
       startActivity(intent);
      }
     }
     break;

    // The track is stored and the progress dialog (id 3) shown; its onPrepareDialog starts the
    // actual fetch.
    case 6: // Track info
     if (playlist != null)
     {
      track = playlist.getItem(trackIndex);
      if (track != null)
      {
       pendingTrack = track;
       showDialog(3);
      }
     }
     break;

    default:
     return super.onContextItemSelected(item);
   }
   // Every handled group returns true, including groups whose guards did nothing.
   return true;
  }

  return super.onContextItemSelected(item);
 }


 /**
  * Builds "title (album, artist, date) uri", dropping missing parts and their commas, and wraps it
  * in listening_to. Example: title "Grace", no album, artist "J", a date string → "Grace (J,
  * formatted date) uri". Without a title only the uri is used; a null track gives listening_to of
  * an empty text.
  */
 private String describeTrack(AudioItem track)
 {
  StringBuilder trackInfo = new StringBuilder();
  
  if (track != null)
  {
   String title = track.title;
   if (title != null && title.length() > 0)
   {
    String album = track.album;
    String artist = track.artist;
    String year = track.date;
    boolean haveAlbum = album != null && album.length() > 0;
    boolean haveArtist = artist != null && artist.length() > 0;
    boolean haveYear = year != null && year.length() > 0;
    
    trackInfo.append(title);
    if (haveAlbum || haveArtist || haveYear)
    {
     trackInfo.append(" (");
     if (haveAlbum)
     {
      trackInfo.append(album);
      if (haveArtist)
      {
       trackInfo.append(", ");
       trackInfo.append(artist);
      }
      if (haveYear)
      {
       trackInfo.append(", ");
       Date date = DateParser.parse(year);
       // The date string is parsed by DateParser and shown as an abbreviated date without time.
       trackInfo.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
      }
     }
     else if (haveArtist)
     {
      trackInfo.append(artist);
      if (haveYear)
      {
       trackInfo.append(", ");
       Date date = DateParser.parse(year);
       trackInfo.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
      }
     }
     else if (haveYear)
     {
      Date date = DateParser.parse(year);
      trackInfo.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
     }
     
     trackInfo.append(")");
    }
    trackInfo.append(" ");
    trackInfo.append(track.uri);
   }
   else
   {
    String path = track.uri;
    if (path != null && path.length() > 0)
    {
     trackInfo.append(track.uri);
    }
   }
  }
  
  return getString(R.string.listening_to, trackInfo);
 }


 /**
  * Publishes an empty playlist shell (path, manual source, repeat off, episode item class) to the
  * manager before asking it to expand. The service fills it from the four resource arrays and
  * saves it to the JSON file. The result arrives as PLAYLIST_EXPANDED, which stops the spinner
  * started here.
  */
 private void expandPlaylist()
 {
  Playlist pl;
  Intent readPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39548_PlaylistManager.class);
  PlaylistExpander expander = new PlaylistExpander(this);
      
  expander.path = "Podcast39548/podcast_playlist_407387_214224_39548";
  expander.source = PlaylistSource.MANUAL;
  expander.shuffleMode = currentShuffleMode();
  expander.repeatMode = RepeatMode.OFF;
  expander.itemClassName = Podcast39548_Episode.class.getName();
  pl = expander.build();
  Podcast39548_PlaylistManager.setCurrentPlaylist(pl);
      
  readPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39548_track_files);
  readPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39548_track_titles);
  readPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39548_track_descriptions);
  readPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39548_track_types);
  readPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39548_playlist.json");
  readPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService(readPlaylistIntent);
  startRefreshSpinner();
 }


 /**
  * Restores saved state, then picks how to get a playlist. If the manager is idle: an expandable
  * list is loaded from JSON, otherwise it is built at once from resources and shown. If the
  * manager is busy, its result will arrive as a broadcast to the receiver registered in onStart.
  */
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);

  broadcastManager = LocalBroadcastManager.getInstance(this);

  setActivityTitle(R.string.Podcast39548_activity_title);

  // Use RecyclerView with LinearLayoutManager
  recyclerView = (RecyclerView) findViewById(R.id.recycler);
  // Rows never change the RecyclerView's own size, so item changes need no full relayout.
  recyclerView.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);

  boolean showingTrackInfoWhenActivated;
  if (savedInstanceState != null)
  {
   showingTrackInfoWhenActivated = savedInstanceState.getBoolean("ShowingTrackInfo");
   showingTrackInfo = showingTrackInfoWhenActivated;
   // Key spelling must match the one written in onSaveInstanceState.
   lastBadHtml = savedInstanceState.getString("LastBad7Html");
   pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
   // A saved pending track means the fetch dialog was up, so startup is treated as showing track
   // info.
   if (pendingTrack != null)
   {
    showingTrackInfoWhenActivated = true;
   }
   trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
   trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
   trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
   trackInfoYear = savedInstanceState.getString("TrackInfoYear");
   trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
   trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
   trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
   statusText = savedInstanceState.getString("StatusText");
   if (statusText != null)
   {
    setStatusText(statusText);
   }
   progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
   refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
   playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
  }
  else
  {
   showingTrackInfoWhenActivated = false;
  }

  Intent intent = getIntent();
  if (intent != null)
  {
   autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
   intent.getBooleanExtra("fromNotification", false);
  }
    
  playOnLoad = false;
  if (!Podcast39548_PlaylistManager.isLoadingOrExpanding(this))
  {
   playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39548_track_types, R.array.Podcast39548_track_files);
   if (playlistExpandable)
   {
    refreshNeeded = true;
    long expiryMs;
    // While track info is shown or being fetched, the saved playlist is requested with a maximum
    // age of 0 instead of one day.
    if (showingTrackInfoWhenActivated || showingTrackInfo)
    {
     expiryMs = 0L;
    }
    else
    {
     expiryMs = DateUtils.DAY_IN_MILLIS;
    }
    loadPlaylist(expiryMs);
   }
   else
   {
    Playlist pl;
    PlaylistExpander expander = new PlaylistExpander(this);
        
    expander.path = "Podcast39548/podcast_playlist_407387_214224_39548";
    // Reads four parallel resource arrays (files, titles, descriptions, types) into one list,
    // without the playlist manager.
    PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast39548_track_files, R.array.Podcast39548_track_titles, R.array.Podcast39548_track_descriptions, R.array.Podcast39548_track_types);
    tracks.source = PlaylistSource.MANUAL;
    tracks.shuffleMode = currentShuffleMode();
    tracks.repeatMode = RepeatMode.OFF;
    tracks.itemClassName = Podcast39548_Episode.class.getName();
    pl = tracks.build();
        
    playlist = pl;
    refreshList();
   }
  }
  else
  {
   if (savedInstanceState == null)
   {
    // Only on a fresh start; a restored instance keeps the flags read from the bundle.
    refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39548_track_types, R.array.Podcast39548_track_files);
   }
   if (Podcast39548_PlaylistManager.isExpanding(this))
   {
    // An expansion already under way shows the spinner; its broadcast will stop it.
    startRefreshSpinner();
   }
  }
  
  // Hardware volume keys adjust the music stream while this screen is in front.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  
  // Load the content ad into its layout
  AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  
  Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null)
  {
   displayRotation = display.getRotation();
  }
 }


 @Override
 public void onDestroy()
 {
  // Cancels any track-info fetch so its listener cannot post dialog work after destruction.
  if (pendingTask != null)
  {
   pendingTask.cancel(true);
   pendingTask = null;
  }
  pendingTrack = null;

  audioService = null;
  super.onDestroy();
 }
 
 
 /**
  * Applies the mode to the service and the local playlist and stores it by enum name under
  * REPEAT_MODE. commit writes synchronously. A non-empty toastText is shown through the reused
  * toast.
  */
 private void setRepeatMode(RepeatMode newMode, String toastText)
 {
  if (audioService != null)
  {
   audioService.setRepeatMode(newMode);
  }
  if (playlist != null)
  {
   playlist.repeatMode = newMode;
  }
  SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString("REPEAT_MODE", newMode.name());
    editor.commit();
   }
  }
  
  if (toastText != null && toastText.length() > 0)
  {
   if (toastText != null && toastText.length() > 0)
   {
    if (toast == null)
    {
     toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null)
    {
     toast.setText(toastText);
     toast.show();
    }
   }
  }
 }

 
 @Override
 public void onPause()
 {
  super.onPause();

  // Stores the first fully visible row so refreshList can scroll back to it.
  saveScrollPosition();
  retainingInstance = false;
 }

 /**
  * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
  */
 private static boolean isStorageMounted()
 {
  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
 }

 @Override
 public void onResume()
 {
  super.onResume();
 }


 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState)
 {
  super.onRestoreInstanceState(savedInstanceState);
 }


 /**
  * Binds the audio service with player type 2 and starts and binds the cache service, guarded by
  * the bound/binding pairs. Then registers each local receiver once; a null receiver field means
  * it is not registered. onStop undoes all of this, so every onStart registers afresh.
  */
 @Override
 public void onStart()
 {
  super.onStart();

  // Get player configurations from application settings
  this.playerMode = PodcastPreferences.getPlayMode(this);

  // If service connection is not yet established, do it now
  if (!serviceBound && !serviceBinding)
  {
   serviceBinding = true;
   Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
   serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
   bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
  }

  // If cache connection is not yet established, do it now
  if (!cacheConnected && !cacheBinding)
  {
   cacheBinding = true;
   Intent startCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
   // The cache service is started as well as bound, so it keeps running after onStop unbinds.
   startService(startCacheIntent);
   bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
  }
  else if (cacheConnected && cacheService != null)
  {
   // On an existing connection the shared cache and this podcast's cache file are selected and
   // merged again, as in the first connection.
   cacheService.selectCache("audio_cache.dat");
   cacheService.loadAndMerge("Podcast39548_cache.dat");
  }
  
  if (cacheReceiver == null)
  {
   IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   cacheReceiver = new AudioCacheServiceReceiver();
   if (cacheReceiver != null)
   {
    broadcastManager.registerReceiver(cacheReceiver, filter);
   }
  }
  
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
   {
    broadcastManager.registerReceiver(audioReceiver, filter);
   }
  }

  if (ringtoneReceiver == null)
  {
   IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   ringtoneReceiver = new SetRingtoneReceiver();
   if (ringtoneReceiver != null)
   {
    broadcastManager.registerReceiver(ringtoneReceiver, filter);
   }
  }

  if (playlistReceiver == null)
  {
   IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_LOADED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_SAVED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   playlistReceiver = new PlaylistManagerReceiver();
   if (playlistReceiver != null)
   {
    broadcastManager.registerReceiver(playlistReceiver, filter);
   }
  }
 }


 /**
  * Order matters. The playlist is saved before teardown. The adapter drops its cache reference
  * before the cache service is unbound and nulled. Receivers are unregistered, and view fields are
  * cleared so they are looked up again after restart.
  */
 @Override
 public void onStop()
 {
  super.onStop();

  if (playlistExpandable)
  {
   // Skipped while the manager is saving or expanding, so a second save is not queued on top.
   if (!Podcast39548_PlaylistManager.isSavingOrExpanding(this))
   {
    savePlaylist();
   }
  }
  
  if (syncTask != null)
  {
   syncTask.cancel(true);
   syncTask = null;
  }
  if (serviceBound)
  {
   unbindService(audioConnection);
   serviceBound = false;
   serviceBinding = false;
  }
 
  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  if (adapter != null)
  {
   // The cast picks the CacheSnapshot overload of setCache.
   adapter.setCache((CacheSnapshot) null);
  }
  // Ask the cache service to save its cache
  AudioCacheService.requestSaveCache(this, cacheService);
  if (cacheConnected)
  {
   unbindService(cacheConnection);
   cacheConnected = false;
   cacheBinding = false;
   cacheService = null;
  }
  
  if (cacheReceiver != null)
  {
   broadcastManager.unregisterReceiver(cacheReceiver);
   cacheReceiver = null;
  }
  if (audioReceiver != null)
  {
   broadcastManager.unregisterReceiver(audioReceiver);
   audioReceiver = null;
  }
  if (ringtoneReceiver != null)
  {
   broadcastManager.unregisterReceiver(ringtoneReceiver);
   ringtoneReceiver = null;
  }
  if (playlistReceiver != null)
  {
   broadcastManager.unregisterReceiver(playlistReceiver);
   playlistReceiver = null;
  }
  
  trackTitleView = null;
  seekBar = null;

  stopRefreshSpinner();
 }


 /**
  * The manager saves whatever its static current playlist holds, so the playlist is set there
  * before the SAVE intent goes out.
  */
 private void savePlaylist()
 {
  Intent savePlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.action.SAVE", null,
    this, Podcast39548_PlaylistManager.class);
  savePlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39548_playlist.json");
  Podcast39548_PlaylistManager.setCurrentPlaylist(playlist);
  startService(savePlaylistIntent);
 }


 @Override
 public Object onRetainCustomNonConfigurationInstance()
 {
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
 }


 /**
  * For an expandable list, reads the manager's last status. EXPANDED runs a new expansion, SAVED
  * reloads the JSON with a one-day maximum age, and any other status changes nothing.
  */
 @Override
 protected void onRestart()
 {
  super.onRestart();

  if (playlistExpandable)
  {
   AdLoader.reset();
   PlaylistStatus state = Podcast39548_PlaylistManager.readStatus(this);
   if (state == PlaylistStatus.EXPANDED)
   {
    expandPlaylist();
   }
   else if (state == PlaylistStatus.SAVED)
   {
    loadPlaylist(DateUtils.DAY_IN_MILLIS);
   }
  }
 }


 /**
  * Brings cache entries for this playlist in line with storage and the player. Missing files mark
  * entries unavailable; downloaded files found again make them available, otherwise the status
  * goes back to NONE. Queued downloads restart when allowed, and PLAYING or STREAMING stay only on
  * the service's current track. Returns whether anything changed.
  */
 final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
 {
  public CacheSyncTask()
  {
  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
   // The field is copied once so onStop setting it to null cannot affect the loop midway.
   AudioCacheService cacheService = Podcast39548.this.cacheService;
   boolean changed = false;

   if (playlist != null && cacheService != null)
   {
    boolean sdCardAvailable = StorageUtils.isExternalStorageAvailable();
    boolean downloadsPermitted = StorageUtils.isDownloadAllowed();
    if (audioService != null)
    {
     boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
     // When the service is on another playlist, rows are compared with AudioItem.empty() instead
     // of the service's item.
     AudioItem playingTrack = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
      
     int trackCount = playlist.size();
     // isCancelled is checked per row so cancellation in onStop ends the loop early.
     for (int i = 0; i < trackCount && !isCancelled(); i++)
     {
      AudioItem item = playlist.getItem(i);
      if (item != null)
      {
       String uri = item.uri;
       boolean isTrackPlaying = item.isSameAs(playingTrack);
       if (cacheService.isCached(uri))
       {
        CacheItem cacheEntry = cacheService.getItem(uri);
        if (cacheEntry.available)
        {
         // Mark as unavailable if the cached file has gone
         if (!(sdCardAvailable && cacheFileExists(cacheEntry.fileName)))
         {
          cacheService.setAvailable(uri, false);
          changed = true;
         }
        }
        else if (cacheEntry.status == CacheItem.CacheStatus.DOWNLOADED)
        {
         if (sdCardAvailable && cacheFileExists(cacheEntry.fileName))
         {
          cacheService.setAvailable(uri, true);
         }
         else
         {
          cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
         }
         changed = true;
        }
        CacheItem.CacheStatus status = cacheEntry.status;
        // Queued entries restart only when downloads are currently permitted and the item is
        // remote and not a live stream.
        if (downloadsPermitted && status == CacheItem.CacheStatus.QUEUED)
        {
         if (item.isRemote() && !item.type.isLiveStream())
         {
          cacheService.startDownload(item.uri, false);
         }
        }
        else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
        {
         // A play status left on any other row is turned into STOPPED.
         if (!playingPlaylist || !isTrackPlaying)
         {
          cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
          changed = true;
         }
        }
       }
       
       // The service's current row takes STREAMING or PLAYING while playing and PAUSED while
       // paused; other service states leave its status alone.
       if (playingPlaylist && isTrackPlaying)
       {
        if (audioService.isPlaying())
        {
         if (audioService.isStreaming())
         {
          cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
         }
         else
         {
          cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
         }
         changed = true;
        }
        else if (audioService.isPaused())
        {
         cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
         changed = true;
        }
       }
      }
     }
    }
    else
    {
     // With no audio service only availability is reconciled; each continue skips an entry that
     // needs no change, so changed is set only after a real edit.
     int trackCount = playlist.size();
     for (int i = 0; i < trackCount && !isCancelled(); i++)
     {
      AudioItem item = playlist.getItem(i);
      if (item != null)
      {
       String uri = item.uri;
       if (cacheService.isCached(uri))
       {
        CacheItem cacheEntry = cacheService.getItem(uri);
        if (cacheEntry.available)
        {
         if (sdCardAvailable && cacheFileExists(cacheEntry.fileName))
         {
          continue;
         }
         cacheService.setAvailable(uri, false);
        }
        else
        {
         if (cacheEntry.status != CacheItem.CacheStatus.DOWNLOADED)
         {
          continue;
         }
         if (sdCardAvailable && cacheFileExists(cacheEntry.fileName))
         {
          cacheService.setAvailable(uri, true);
         }
         else
         {
          cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
         }
        }
        changed = true;
       }
      }
     }
    }
   }

   return changed;
  }

  @Override
  protected void onPostExecute(Boolean changed)
  {
   // No redraw after cancellation, when nothing changed, or once the view is gone.
   if (!isCancelled() && changed && recyclerView != null)
   {
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged();
    }
   }
  }

  @Override
  protected void onCancelled()
  {
  }
 }
 
 
 /**
  * Cache service events. STATUS_CHANGE redraws the list. DELETED toasts only for uris in this
  * playlist. LOADED for either of the two cache files starts a new reconciliation and redraws.
  * ERROR toasts the service's message.
  */
 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();

   if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
   {
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged();
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
   {
    String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    if (fromUri != null && fromUri.length() > 0)
    {
     if (playlist != null)
     {
      playlist.indexOfUri(fromUri);
     }
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
   {
    String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    if (uri != null && uri.length() > 0)
    {
     if (playlist != null && playlist.indexOfUri(uri) != -1)
     {
      Toast.makeText(Podcast39548.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
     }
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
   {
    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
    if (filename != null)
    {
     if (filename.equals("audio_cache.dat") || filename.equals("Podcast39548_cache.dat"))
     {
      syncTask = new CacheSyncTask();
      if (syncTask != null)
      {
       syncTask.execute();
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.notifyDataSetChanged();
      }
     }
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
   {
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
   {
    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    if (message != null && message.length() > 0)
    {
     Toast.makeText(Podcast39548.this, message, Toast.LENGTH_LONG).show();
    }
   }
  }
 }


 /**
  * Player events. Everything is ignored unless the service holds this playlist. STATE_CHANGED
  * redraws rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message in
  * the status view.
  */
 public class AudioServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();

   if (!isPlayingThisPlaylist())
   {
    return;
   }
   
   if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
   {
    String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
    int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged();
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
   {
    // Position updates are applied only while a seek bar reference exists.
    if (seekBar != null)
    {
     int currentPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
     seekBar.setProgress(currentPos);
     if (currentTimeView == null)
     {
      currentTimeView = (TextView) findViewById(R.id.time_current);
     }
     if (currentTimeView != null)
     {
      currentTimeView.setText(TimeFormatter.format(currentPos));
     }
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
   {
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
   {
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
   {
    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    if (message != null)
    {
     setStatusText(message);
    }
   }
  }
 }


 /**
  * Maps a RingtoneManager sound type to its display label; any other value throws
  * IllegalArgumentException.
  */
 private String soundTypeName(int soundType)
 {
  int nameRes;
  
  switch (soundType)
  {
   case RingtoneManager.TYPE_RINGTONE:
    nameRes = R.string.ringtone;
    break;
    
   case RingtoneManager.TYPE_NOTIFICATION:
    nameRes = R.string.notification_sound;
    break;
    
   case RingtoneManager.TYPE_ALARM:
    nameRes = R.string.alarm_sound;
    break;
    
   default:
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }
  
  return getString(nameRes);
 }


 /**
  * Request codes 1 to 3 are the sound types passed by requestRingtoneWrite. A grant goes on with
  * the stored row; a denial or empty result does nothing.
  */
 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
 {
  switch (requestCode)
  {
   case 1:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    }
    break;
    
   case 2:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    }
    break;
    
   case 3:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    }
    break;

   default:
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    break;
  }
  
  // Pending state is cleared after every result, including codes handled by super.
  pendingRequestCode = -1;
  pendingTrackIndex = -1;
 }


 private boolean isPlayingThisPlaylist()
 {
  // True only when this activity's playlist is the same playlist the bound service holds.
  return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
 }


 /**
  * Negative indexes are ignored. Otherwise the playlist is placed in the manager and the episode
  * screen launch is handed to AdLoader.showInterstitial wrapped in an IntentLauncher.
  */
 @Override
 public final void onItemClick(int trackIndex)
 {
  if (trackIndex < 0)
  {
   return;
  }
  
  Intent episodeIntent = new Intent(this, Podcast39548_Episode.class);
  episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  episodeIntent.putExtra("TRACK_INDEX", trackIndex);
  Playlist pl = playlist;
  Podcast39548_PlaylistManager.setCurrentPlaylist(pl);
  AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
 }


 @Override
 protected final void onPositionChanged(int position, int top)
 {
  if (position != -1)
  {
   lastPosition = position;
  }
 }


 /**
  * Builds the row's entries with the action as group id and the row index as item id. Remote items
  * with no local copy get download, cancel, stream and transport entries by cache status. Local or
  * cached items get play and transport entries by playbackState, plus delete. With no cache
  * service only the header and share are added.
  */
 @Override
 public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
 {
  if (playlist != null && playlist.isValidIndex(itemPosition))
  {
   AudioItem item = playlist.getItem(itemPosition);
   if (item != null)
   {
    menu.setHeaderTitle(item.title);
   }
   else
   {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   if (cacheService != null)
   {
    if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
    {
     if (downloadMenuEnabled)
     {
      CacheItem.CacheStatus downloadStatus = cacheService.getStatus(item.uri);
      // Download is offered unless the item is queued, downloading, downloaded or playing; a
      // streaming item can be downloaded, but "download and play" is then left out.
      boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
        && downloadStatus != CacheItem.CacheStatus.DOWNLOADED && downloadStatus != CacheItem.CacheStatus.PLAYING;
      if (canDownload)
      {
       if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
       {
        menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
       }
       menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
      }
     }
     if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
     {
      menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
     }
     CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
     // Stream is offered unless the item is already streaming, downloading, downloaded or playing.
     boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
       && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
     if (canStream)
     {
      menu.add(14, itemPosition, 0, R.string.audio_context_menu_stream);
     }
     boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
     if (isCurrentTrack && audioService.isPlaying())
     {
      menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
     }
     // Stop appears while the current track plays or is paused, and rewind only if its position is
     // above 0. Other rows get rewind when saved cache progress is above 0.
     if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
     {
      menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
      if (audioService != null && audioService.getPosition() > 0)
      {
       menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
      }
     }
     else if (cacheService.getProgress(item.uri) > 0)
     {
      menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
     }
    }
    else
    {
     boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);

     PlaybackState pbState = playlist.playbackState;
     // Play is offered on every row except the current track while it is Playing.
     if (!isCurrentTrack || pbState != PlaybackState.Playing)
     {
      menu.add(15, itemPosition, 0, R.string.audio_context_menu_play);
     }
      
     if (isCurrentTrack)
     {
      // Pause for Playing or Preparing; Stop for any state except Stopped.
      if (pbState == PlaybackState.Playing || pbState == PlaybackState.Preparing)
      {
       menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
      }
      if (pbState != PlaybackState.Stopped)
      {
       menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
      }
      if (audioService != null && audioService.getPosition() > 0)
      {
       menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
      }
     }
     else if (cacheService.getProgress(item.uri) > 0)
     {
      menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
     }
     if (item != null && cacheService.hasLocalFile(item.uri))
     {
      menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete);
     }
    }
   }
   if (contextShareEnabled)
   {
    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
   }
  }
 }


 private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
 {
  // One listener serves both buttons and switches on the button id; the cancel listener covers
  // back and outside taps.
  new AlertDialog.Builder(this).setMessage(message)
                               .setPositiveButton(android.R.string.ok, clickListener)
                               .setNegativeButton(android.R.string.cancel, clickListener)
                               .setOnCancelListener(cancelListener)
                               .create()
                               .show();
 }


 /**
  * Records the pending request, then prompts. OK opens the system write-settings screen for this
  * package with request code 50; the negative button or cancel clears the pending request.
  */
 private void requestWriteSettings(final int requestCode, final int trackIndex)
 {
  pendingRequestCode = requestCode;
  pendingTrackIndex = trackIndex;
  String promptMessage = getString(R.string.write_settings_permission_request);
  showConfirmDialog(promptMessage,
                    new DialogInterface.OnClickListener()
                    {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                      switch (which)
                      {
                       case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is hard-coded and must equal the application id for the
                        // settings screen to show this app.
                        Uri uri = Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;
                      
                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                      }
                     }
                    }, new DialogInterface.OnCancelListener()
                    {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                     }
                    });
 }


 /**
  * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
  * pending, the flow goes on to the storage permission step; otherwise the pending request is
  * dropped.
  */
 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data)
 {
  switch (requestCode)
  {
   case 50: // Returning from the write settings screen
    if (canWriteSettings())
    {
     if (pendingRequestCode != -1 && pendingTrackIndex != -1)
     {
      requestRingtoneWrite(pendingRequestCode, pendingTrackIndex);
     }
    }
    else
    {
     pendingRequestCode = -1;
     pendingTrackIndex = -1;
    }
    break;
  }
  super.onActivityResult(requestCode, resultCode, data);
 }


 private boolean canWriteSettings()
 {
  boolean result;
  
  // Before API 23 writing system settings needed no runtime grant, so it counts as allowed.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
  {
   result = Settings.System.canWrite(this);
  }
  else
  {
   result = true;
  }
  
  return result;
 }


 /**
  * Makes sure we may write to external storage before setting a track as a ringtone, notification or alarm sound.
  * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm
  * @param trackIndex The track index in the playlist
  */
 private void requestRingtoneWrite(int requestCode, int trackIndex)
 {
  // Stored first because a permission result arrives later in onRequestPermissionsResult, which
  // needs the row.
  pendingRequestCode = requestCode;
  pendingTrackIndex = trackIndex;
  if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
  {
   // After an earlier denial, a rationale dialog is shown first; its OK requests the permission
   // with the pending code as request code.
   if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
   {
    String promptMessage = getString(R.string.file_save_permission_request);
    showConfirmDialog(promptMessage,
                      new DialogInterface.OnClickListener()
                      {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                        switch (which)
                        {
                         case DialogInterface.BUTTON_POSITIVE:
                          ActivityCompat.requestPermissions(Podcast39548.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                          break;
                         
                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                        }
                       }
                      }, new DialogInterface.OnCancelListener()
                      {
                       @Override
                       public void onCancel(DialogInterface dialog)
                       {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                       }
                      });
   }
   else
   {
    ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
   }
  }
  else
  {
   // We already have the permission
   switch (requestCode)
   {
    // Permission already held: the sound is set at once and the pending state cleared.
    case 1:
     setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
     break;
     
    case 2:
     setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
     break;
     
    case 3:
     setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
     break;
    
    default:
     break;
   }
   pendingRequestCode = -1;
   pendingTrackIndex = -1;
  }
 }

 private boolean hasPhoneRadio()
 {
  TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no radio.
  return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
 }

 
 /**
  * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a phone
  * radio for ringtones. Each failure shows its own toast. Otherwise SetRingtoneService gets the
  * item, the playlist folder and the sound type.
  */
 private void setTrackAsSound(int trackIndex, int soundType)
 {
  if (isStorageMounted())
  {
   if (playlist != null)
   {
    AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (track != null)
    {
     if (track.type.isLiveStream())
     {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
     }
     else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
     {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
     }
     else
     {
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(serviceIntent);
     }
    }
    else
    {
     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
   }
   else
   {
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   }
  }
  else
  {
   Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }
 }


 /**
  * The current index is set first. The item is then read from the adapter, so nothing plays
  * without an adapter or a bound service. The play intent carries the index and, from the cache, a
  * start position when it is 0 or more.
  */
 private void playTrack(int trackIndex)
 {
  if (playlist != null)
  {
   playlist.setCurrentIndex(trackIndex);
  }
    
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  AudioItem track = null;
  if (adapter != null)
  {
   track = (AudioItem) adapter.getItem(trackIndex);
  }
  if (track != null)
  {
   if (audioService != null)
   {
    audioService.setPlaylist(playlist);
    audioService.playerType = 2;
    audioService.setActive(true);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
    if (cacheService != null)
    {
     int seekTo = cacheService.getProgress(track.uri);
     if (seekTo >= 0)
     {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
     }
    }
    
    startService(intent);
    // Cleared so the next setStatusText looks the title view up again.
    trackTitleView = null;
    // Reached only when a service object exists but the connection flag is down, for example after
    // a disconnect; the play intent is reused for binding.
    if (!serviceBound)
    {
     serviceBinding = true;
     bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
   }
  }
 }


 private void startRefreshSpinner()
 {
  // Without a refresh item the request is remembered and onCreateOptionsMenu starts the spinner
  // later.
  if (refreshItem != null)
  {
   android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
   progressWhenReady = false;
  }
  else
  {
   progressWhenReady = true;
  }
 }


 private void stopRefreshSpinner()
 {
  if (refreshItem != null)
  {
   android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
  }
  progressWhenReady = false;
 }


 @Override
 public final void loadAds()
 {
  super.loadAds();
  // Reloads the in-content banner as well as whatever the base class loads.
  LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
  AdLoader.loadBanner(this, adLayout);
 }


 /**
  * Keys mirror those read in onCreate. The scroll offset is written only while the info dialog
  * shows, so otherwise onCreate reads its default of 0.
  */
 @Override
 public void onSaveInstanceState(Bundle outState)
 {
  super.onSaveInstanceState(outState);
  
  if (pendingTrack != null)
  {
   outState.putParcelable("GettingTrackInfo", pendingTrack);
  }
  outState.putString("LastBad7Html", lastBadHtml);
  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo && trackInfoView != null)
  {
   View scrollView = trackInfoView.findViewById(R.id.scrollview);
   if (scrollView != null)
   {
    trackInfoScrollY = scrollView.getScrollY();
    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
   }
  }
  outState.putString("TrackInfoTitle", trackInfoTitle);
  outState.putString("TrackInfoAlbum", trackInfoAlbum);
  outState.putString("TrackInfoArtist", trackInfoArtist);
  outState.putString("TrackInfoYear", trackInfoYear);
  outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
  outState.putString("TrackInfoDescription", trackInfoDescription);
  outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
  outState.putBoolean("NeedRefreshAction", refreshNeeded);
  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  outState.putString("StatusText", statusText);
 }

 
 /**
  * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
  * expand the playlist instead.
  */
 private void loadPlaylist(long maxAgeMillis)
 {
  Intent loadPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.action.LOAD", null, this, Podcast39548_PlaylistManager.class);
  loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39548_playlist.json");
  loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
  startService(loadPlaylistIntent);
 }


 /**
  * The text is stored even when the view is missing, so it survives recreation; the view is looked
  * up lazily.
  */
 private void setStatusText(String text)
 {
  statusText = text;
  if (trackTitleView == null)
  {
   trackTitleView = (TextView) findViewById(R.id.track_title);
  }
  if (trackTitleView != null)
  {
   trackTitleView.setText(text);
  }
 }


 private void setCurrentTimeText(String text)
 {
  if (currentTimeView == null)
  {
   currentTimeView = (TextView) findViewById(R.id.time_current);
  }
  if (currentTimeView != null)
  {
   currentTimeView.setText(text);
  }
 }


 private boolean cacheFileExists(String fileName)
 {
  AudioCacheService cacheService = this.cacheService;
  // False with no cache service or a null or empty name; otherwise the name is resolved through
  // the service's file path and checked on disk.
  return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
 }


 /**
  * Id 2 is the info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is an
  * indeterminate progress dialog; cancelling it stops the fetch and removes the dialog so it is
  * rebuilt next time.
  */
 @Override
 protected Dialog onCreateDialog(int id)
 {
  Dialog dialog;
  
  switch (id)
  {
   case 2: // TRACK_INFO_DIALOG_ID
    LayoutInflater inflater = LayoutInflater.from(this);
    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    
    dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                .setView(trackInfoView)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                 {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int button)
                                                  {
                                                   showingTrackInfo = false;
                                                  }
                                                 }
                                                )
                                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                 {
                                                  @Override
                                                  public void onCancel(DialogInterface dialog)
                                                  {
                                                   showingTrackInfo = false;
                                                  }
                                                 }
                                                 )
                                                .create();
    break;

   case 3:  // GETTING_TRACK_INFO_DIALOG_ID
   {
    ProgressDialog progressBar = new ProgressDialog(this);
    dialog = progressBar;
    progressBar.setMessage(getString(R.string.getting_track_info));
    progressBar.setIndeterminate(true);
    progressBar.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
     @Override
     public void onCancel(DialogInterface dialog)
     {
      // Only a running fetch is cancelled; with no task the dialog is closed without removal.
      if (pendingTask != null)
      {
       pendingTask.cancel(true);
       pendingTask = null;
       pendingTrack = null;
       removeDialog(3);
      }
     }
    });
    break;
   }

   default:
    dialog = super.onCreateDialog(id);
    break;
  }
 
  return dialog;
 }


 /**
  * For id 2, each section is filled, or hidden with its heading and divider when empty. For id 3
  * the fetch starts: live streams use RemoteInfoTask unless the uri failed before, assets use
  * AssetInfoTask and other items StreamInfoTask. Every task ends in startTrackInfo.
  */
 @Override
 protected void onPrepareDialog(int id, Dialog dialog)
 {
  super.onPrepareDialog(id, dialog);

  if (id == 2 && showingTrackInfo)
  {
   if (trackInfoView != null)
   {
    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (titleView != null)
    {
     // An empty or missing title shows the track_has_no_title text instead.
     String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
     titleView.setText(titleText);
    }
    
    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    {
     if (artistHeading != null)
     {
      artistHeading.setVisibility(View.VISIBLE);
     }
     if (artistLine != null)
     {
      artistLine.setVisibility(View.VISIBLE);
     }
     if (artistText != null)
     {
      artistText.setText(trackInfoArtist);
      artistText.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (artistHeading != null)
     {
      artistHeading.setVisibility(View.GONE);
     }
     if (artistLine != null)
     {
      artistLine.setVisibility(View.GONE);
     }
     if (artistText != null)
     {
      artistText.setVisibility(View.GONE);
     }
    }

    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    {
     if (albumHeading != null)
     {
      albumHeading.setVisibility(View.VISIBLE);
     }
     if (albumLine != null)
     {
      albumLine.setVisibility(View.VISIBLE);
     }
     if (albumText != null)
     {
      albumText.setText(trackInfoAlbum);
      albumText.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (albumHeading != null)
     {
      albumHeading.setVisibility(View.GONE);
     }
     if (albumLine != null)
     {
      albumLine.setVisibility(View.GONE);
     }
     if (albumText != null)
     {
      albumText.setVisibility(View.GONE);
     }
    }

    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0)
    {
     if (yearHeading != null)
     {
      yearHeading.setVisibility(View.VISIBLE);
     }
     if (yearLine != null)
     {
      yearLine.setVisibility(View.VISIBLE);
     }
     if (yearText != null)
     {
      yearText.setText(trackInfoYear);
      yearText.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (yearHeading != null)
     {
      yearHeading.setVisibility(View.GONE);
     }
     if (yearLine != null)
     {
      yearLine.setVisibility(View.GONE);
     }
     if (yearText != null)
     {
      yearText.setVisibility(View.GONE);
     }
    }

    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    {
     if (shoutcastHeading != null)
     {
      shoutcastHeading.setVisibility(View.VISIBLE);
     }
     if (shoutcastLine != null)
     {
      shoutcastLine.setVisibility(View.VISIBLE);
     }
     if (shoutcastText != null)
     {
      shoutcastText.setText(trackInfoShoutcast);
      shoutcastText.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (shoutcastHeading != null)
     {
      shoutcastHeading.setVisibility(View.GONE);
     }
     if (shoutcastLine != null)
     {
      shoutcastLine.setVisibility(View.GONE);
     }
     if (shoutcastText != null)
     {
      shoutcastText.setVisibility(View.GONE);
     }
    }

    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    {
     if (descriptionHeading != null)
     {
      descriptionHeading.setVisibility(View.VISIBLE);
     }
     if (descriptionLine != null)
     {
      descriptionLine.setVisibility(View.VISIBLE);
     }
     if (descriptionText != null)
     {
      descriptionText.setText(trackInfoDescription);
      descriptionText.setVisibility(View.VISIBLE);
      final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
       // Posted so the scroll happens after the restored text has been laid out.
       scrollView.post(new Runnable()
       {
        @Override
        public void run()
        {
         scrollView.scrollTo(0, trackInfoScrollY);
        }
       });
      }
     }
    }
    else
    {
     if (descriptionHeading != null)
     {
      descriptionHeading.setVisibility(View.GONE);
     }
     if (descriptionLine != null)
     {
      descriptionLine.setVisibility(View.GONE);
     }
     if (descriptionText != null)
     {
      descriptionText.setVisibility(View.GONE);
     }
    }
   }
  }
  else if (id == 3)
  {
   final AudioItem pendingItem = pendingTrack;
   if (pendingItem != null)
   {
    if (pendingItem.type.isLiveStream())
    {
     if (isNewHtml(pendingItem.uri))
     {
      pendingTrack = pendingItem;
      TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
      {
       @Override
       public void onTrackInfo(TrackInfo2 info)
       {
        // A null or empty result records the uri in lastBadHtml so later requests for it skip the
        // remote fetch.
        if (info == null || info == TrackInfo2.empty())
        {
         lastBadHtml = pendingItem.uri;
        }
        startTrackInfo(pendingItem, info);
       }
      };
      RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
      pendingTask = remoteInfoTask;
      remoteInfoTask.execute(pendingItem.uri);
     }
     else
     {
      // A uri already known to fail goes straight to the dialog with empty info.
      startTrackInfo(pendingItem, TrackInfo2.empty());
     }
    }
    else
    {
     pendingTrack = pendingItem;
     TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
     {
      @Override
      public void onTrackInfo(TrackInfo2 info)
      {
       startTrackInfo(pendingItem, info);
      }
     };
     if (pendingItem.isAsset())
     {
      // Track is stored in assets
      AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
      pendingTask = assetInfoTask;
      try
      {
       String assetName = pendingItem.uri;
       String assetFolder = playlist != null ? playlist.folder : null;
       // The playlist folder is prefixed to the asset name, for example folder "audio" and uri
       // "ep1.mp3" give "audio/ep1.mp3".
       if (assetFolder != null && !"".equals(assetFolder))
       {
        assetName = assetFolder + "/" + assetName;
       }
       // openFd throws IOException when the asset is missing or cannot be opened as a descriptor,
       // which the catch below handles.
       assetInfoTask.execute(getAssets().openFd(assetName));
      }
      catch (IOException ioe)
      {
       ioe.printStackTrace();
       pendingTask = null;
       pendingTrack = null;
       // removeDialog is posted rather than called because this runs inside the preparation of
       // that same dialog.
       if (handler != null)
       {
         handler.post(new Runnable()
         {
          @Override
          public void run()
          {
           removeDialog(3);
          }
         });
       }
      }
     }
     else
     {
      // Read track info from the stream
      StreamInfoTask streamTask = new StreamInfoTask(listener);
      pendingTask = streamTask;
      streamTask.execute(pendingItem.uri);
     }
    }
   }
   else
   {
    // With no pending track, for example after restoring without one, the progress dialog is
    // closed on the next loop pass.
    if (handler != null)
    {
     handler.post(new Runnable()
     {
      @Override
      public void run()
      {
       removeDialog(3);
      }
     });
    }
   }
  }
 }


 /**
  * True for a non-null uri that differs from lastBadHtml; null gives false. Example: lastBadHtml
  * "a" and uri "a" → false, so the remote fetch is skipped.
  */
 private boolean isNewHtml(String html)
 {
  boolean result;
  if (html != null)
  {
   result = !html.equals(lastBadHtml);
  }
  else
  {
   result = false;
  }

  return result;
 }


 /**
  * Clears the pending fetch and posts the dialog work to the handler so it runs on the activity's
  * thread. There the progress dialog closes, the info fields are filled from the item and the
  * fetched info, and the info dialog opens.
  */
 private void startTrackInfo(final AudioItem item, final TrackInfo2 info)
 {
  final Podcast39548 that = this;
  that.pendingTask = null;
  that.pendingTrack = null;
  if (that.handler != null)
  {
   that.handler.post(new Runnable()
   {
    @Override
    public void run()
    {
     that.removeDialog(3);
     String shoutcastInfo = "";
     TrackInfo2 nowInfo = info;
     // Compared by identity with TrackInfo2.empty(), the value the tasks and callers use for "no
     // info".
     if (nowInfo != null && nowInfo != TrackInfo2.empty())
     {
      String newline = System.getProperty("line.separator");
      // When a song title is known it follows the episode title after a blank line.
      if (nowInfo.getSongTitle().length() > 0)
      {
       that.trackInfoTitle = item.title + newline + newline + nowInfo.getSongTitle();
      }
      else
      {
       that.trackInfoTitle = item.title;
      }
      // online other than 0 picks the online label; the listener, peak, max and bitrate lines
      // follow, one per line.
      shoutcastInfo = getString(nowInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                        getString(R.string.metadata_current_listeners, nowInfo.currentListeners, nowInfo.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, nowInfo.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, nowInfo.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, nowInfo.bitrate);
     }
     else
     {
      that.trackInfoTitle = item.title;
     }
     that.trackInfoShoutcast = shoutcastInfo;
     that.trackInfoArtist = "";
     that.trackInfoAlbum = "";
     that.trackInfoYear = "";
     that.trackInfoDescription = item.description;
     that.trackInfoScrollY = 0;
     that.showingTrackInfo = true;
     that.showDialog(2);
     that.isNewHtml(item.uri);
    }
   });
  }
 }


 /**
  * Hands a new playlist to the service without losing what it is playing. If the service's list
  * matches neither the current nor the new one, the service is left alone. If it is the same
  * playlist, the playing track's index is carried across. The playback state is copied before
  * handing over.
  */
 private void syncServicePlaylist(Playlist newPlaylist)
 {
  if (audioService != null && newPlaylist != null)
  {
   Playlist servicePlaylist = audioService.getPlaylist();
   if (servicePlaylist != null)
   {
    Playlist.prepare();
    if (!servicePlaylist.matches((Object) playlist))
    {
     if (!servicePlaylist.isSamePlaylist(newPlaylist))
     {
      return;
     }
     // Carry the service's current track over to the new playlist
     int trackIndex = servicePlaylist.getCurrentIndex();
     // Keeps the service index only if the new list holds the playing item there. Example: service
     // at index 3, one episode added at the top → indexOf finds it at 4, so 4 becomes current.
     if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
     {
      AudioItem playingTrack = audioService.getCurrentItem();
      if (playingTrack != null)
      {
       trackIndex = newPlaylist.indexOf(playingTrack);
       if (trackIndex == -1)
       {
        // Falls back to matching by uri when the item itself is not found.
        trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
       }
      }
      else
      {
       trackIndex = -1;
      }
     }
     if (newPlaylist.isValidIndex(trackIndex))
     {
      newPlaylist.setCurrentIndex(trackIndex);
     }
    }
    newPlaylist.playbackState = audioService.getState();
   }
   audioService.setPlaylist(newPlaylist);
   audioService.playerType = 2;
  }
 }


 /**
  * Transport buttons. Play hands the playlist to the service with its current index, or 0 without
  * a playlist. Previous and next go to the service only when it plays this playlist; otherwise
  * they move the local cursor and redraw. Repeat cycles through the modes with a toast.
  */
 @Override
 public void onClick(View view)
 {
  if (view != null)
  {
   int id = view.getId();
   
   if (id == R.id.play)
   {
    if (audioService != null)
    {
     audioService.setPlaylist(playlist);
     audioService.playerType = 2;
     Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
     intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
     intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
     startService(intent);
     Analytics.logEvent("Podcast", "Play", "Podcast39548");
    }
   }
   else if (id == R.id.pause)
   {
    if (audioService != null)
    {
     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
     startService(intent);
    }
   }
   else if (id == R.id.stop)
   {
    if (audioService != null)
    {
     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
     startService(intent);
    }
   }
   else if (id == R.id.prev)
   {
    if (isPlayingThisPlaylist())
    {
     Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
     startService(intent);
    }
    else
    {
     if (playlist != null)
     {
      playlist.previous();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.notifyDataSetChanged();
      }
     }
     else
     {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     }
    }
   }
   else if (id == R.id.next)
   {
    if (isPlayingThisPlaylist())
    {
     Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
     startService(intent);
    }
    else
    {
     if (playlist != null)
     {
      playlist.next(AdvanceReason.MANUAL);
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.notifyDataSetChanged();
      }
     }
     else
     {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     }
    }
   }
   else if (id == R.id.indicator_shuffle)
   {
    ShuffleMode currentMode = currentShuffleMode();
    if (currentMode == ShuffleMode.SEQUENTIAL)
    {
     currentMode = ShuffleMode.SHUFFLE;
    }
    else
    {
     currentMode = ShuffleMode.SEQUENTIAL;
    }
   }
   else if (id == R.id.indicator_repeat)
   {
    // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
    switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF)
    {
     case OFF:
       setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
      break;

     case ONE_TRACK:
       setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
      break;

     case ALL_TRACKS:
      setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
      break;

     default:
      break;
    }
   }
  }
 }


 /**
  * Supplies the shuffle mode given to every playlist built, loaded or expanded in this activity.
  */
 private ShuffleMode currentShuffleMode()
 {
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  
  if (shuffleMode == null)
  {
   if (playlist != null)
   {
    shuffleMode = playlist.shuffleMode;
   }
   else
   {
    if (audioService != null)
    {
     shuffleMode = audioService.getShuffleMode();
    }
    else
    {
     shuffleMode = ShuffleMode.SEQUENTIAL;
    }
   }
  }
  
  return shuffleMode;
 }

 
 private ServiceConnection audioConnection = new ServiceConnection()
 {
  @Override
  public void onServiceConnected(ComponentName name, IBinder audioServiceBinder)
  {
   // Resolves the service object through the binder's serviceRef before anything uses it.
   audioService = (AudioService) ((ServiceBinder) audioServiceBinder).serviceRef.get();
   serviceBound = true;
   
   if (playlist != null && audioService != null)
   {
    // If service already has a playlist loaded, check whether it's our playlist and use if so
    Playlist pl = audioService.getPlaylist();
    // If the service already holds a non-empty copy of this playlist, that object replaces the
    // local one so both share current index and state. An empty service gets ours. A service
    // holding a different playlist is left unchanged.
    if (pl != null && pl.size() != 0)
    {
     if (playlist.isSamePlaylist(pl))
     {
      playlist = pl;
      audioService.playerType = 2;
      audioService.setActive(true);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.setPlaylist(pl);
      }
     }
    }
    else
    {
     audioService.setPlaylist(playlist);
     audioService.playerType = 2;
     audioService.setActive(true);
    }

    // Kick off background task to set cache statuses (this also updates our display)
    syncTask = new CacheSyncTask();
    if (syncTask != null)
    {
     syncTask.execute();
    }
   
    // A launch-requested row wins over playOnLoad; both are cleared so playback starts once.
    if (autoPlayTrackIndex >= 0)
    {
     playTrack(autoPlayTrackIndex);
     autoPlayTrackIndex = -1;
     playOnLoad = false;
    }
    else if (playOnLoad)
    {
     playTrack(0);
     playOnLoad = false;
    }
   }
   
   // The goto-current-track item depends on the service, so the menu is rebuilt.
   supportInvalidateOptionsMenu();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
   serviceBound = false;
  }
 };

 
 private ServiceConnection cacheConnection = new ServiceConnection()
 {
  @Override
  public void onServiceConnected(ComponentName name, IBinder serviceBinder)
  {
   // Selects the shared cache, then merges this podcast's cache file into it, before the adapter
   // and reconciliation use it.
   cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
   cacheConnected = true;
   cacheService.selectCache("audio_cache.dat");
   cacheService.loadAndMerge("Podcast39548_cache.dat");
    
   if (audioService != null && playlist != null)
   {
    Playlist pl = audioService.getPlaylist();
    if (playlist.isSamePlaylist(pl))
    {
     audioService.setActive(true);
    }
   }
   // Attaching the cache lets rows show download and progress state.
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   if (adapter != null)
   {
    adapter.setCache(cacheService);
   }

   // Kick off background task to set cache statuses (this also updates our display)
   syncTask = new CacheSyncTask();
   if (syncTask != null)
   {
    syncTask.execute();
   }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
   cacheConnected = false;
   highlightedItem = null;
   // The adapter drops its cache reference so rows stop reading the lost service.
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   if (adapter != null)
   {
    adapter.setCache((CacheSnapshot) null);
   }
  }
 };


 // Toggles the visibility of the current time text
 private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
 {
  @Override
  public void run()
  {
   if (currentTimeView != null)
   {
    // Each run flips visibility, so successive runs make the time text blink.
    if (blinkVisible)
    {
     currentTimeView.setVisibility(View.VISIBLE);
    }
    else
    {
     currentTimeView.setVisibility(View.INVISIBLE);
    }
    blinkVisible = !blinkVisible;
   }
  }
 });


 // Updates the seek bar and current time once a second while playing
 private Runnable seekBarUpdater = new Runnable()
 {
  @Override
  public void run()
  {
   if (audioService != null)
   {
    if (seekBar != null)
    {
     int position = audioService.getPosition();
     // A position of -1 sets the bar to -1 and shows "0:00".
     if (position != -1)
     {
      seekBar.setProgress(position);
      setCurrentTimeText(TimeFormatter.format(position));
     }
     else
     {
      seekBar.setProgress(position);
      setCurrentTimeText("0:00");
     }
     if (audioService.isPlaying())
     {
      seekBar.postDelayed(Podcast39548.this.seekBarUpdater, 1000L);
     }
    }
   }
  }
 };

 
 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();
   if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
   {
    // Success
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
   {
    // Failure
   }
  }
 }


 /**
  * Playlist manager events. LOADED and EXPANDED both adopt the manager's playlist with repeat off,
  * sync it to the service and show it. NOT_LOADED starts an expansion instead. ERROR stops the
  * spinner when expansion failed.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();
    
   if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
   {
    // Evaluates to: service bound and either holding no playlist or holding the current one,
    // checked before the replacement. Example: a service holding another podcast's list gives
    // false, so that list is not replaced.
    boolean needRestart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = currentShuffleMode();
    Playlist fileList = Podcast39548_PlaylistManager.getCurrentPlaylist();
    if (fileList != null)
    {
     playlist = fileList;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     syncServicePlaylist(playlist);
     refreshList();
     // The freshly loaded list is written back through the manager straight away.
     savePlaylist();
     if (needRestart)
     {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
     }
     supportInvalidateOptionsMenu();
    }
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
   {
    expandPlaylist();
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
   {
    boolean needRestart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = currentShuffleMode();
    Playlist fileList = Podcast39548_PlaylistManager.getCurrentPlaylist();
    if (fileList != null)
    {
     playlist = fileList;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     syncServicePlaylist(playlist);
     refreshList();
     if (needRestart)
     {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
     }
     supportInvalidateOptionsMenu();
    }
    // Runs even when no playlist came back, so the spinner always stops after an expansion.
    stopRefreshSpinner();
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
   {
   }
   else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.broadcast.ERROR".equals(action))
   {
    String errorStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
    if (errorStatus != null)
    {
     // valueOf throws IllegalArgumentException for a status name that is not in PlaylistStatus.
     PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
     switch (status)
     {
      case ERROR_EXPANDING:
       stopRefreshSpinner();
       break;
        
      default:
       break;
     }
    }
   }
  }
 }


 /**
  * Creates the adapter once, later only swapping in the playlist and any bound cache, then
  * restores the scroll row. A pending autoplay then plays only when the service is stopped, or
  * paused on another playlist; the request is cleared either way.
  */
 private void refreshList()
 {
  if (recyclerView == null)
  {
   return;
  }
  if (recyclerView.getAdapter() == null)
  {
   recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39548));
  }
  else
  {
   PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
   if (playlistAdapter != null)
   {
    playlistAdapter.setPlaylist(playlist);
    if (cacheService != null)
    {
     playlistAdapter.setCache(cacheService);
    }
   }
  }
  restoreScrollPosition();

  if (playlist != null && audioService != null)
  {
   if (autoPlayTrackIndex >= 0)
   {
    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
    // && binds tighter: stopped, or paused while holding a different playlist. Paused on this same
    // playlist does not restart.
    if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
    {
     playTrack(autoPlayTrackIndex);
    }
    autoPlayTrackIndex = -1;
    playOnLoad = false;
   }
   else if (playOnLoad)
   {
    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
    if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
    {
     playTrack(0);
    }
    playOnLoad = false;
   }
  }
 }


 /**
  * Stores the first fully visible row (0 when none is) plus playback state and current track in
  * this activity's private preferences; commit writes synchronously.
  */
 private void saveScrollPosition()
 {
  int listIndex;
  
  if (layoutManager != null)
  {
   listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
   if (listIndex == RecyclerView.NO_POSITION)
   {
    listIndex = 0;
   }
   SharedPreferences.Editor editor = null;
   SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
   if (prefs != null)
   {
    editor = prefs.edit();
   }
   if (editor != null)
   {
    editor.putInt("listIndex", listIndex);
    if (playlist != null)
    {
     editor.putString("playerState", playlist.playbackState.name());
     editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
   }
  }
 }


 private void restoreScrollPosition()
 {
  int listIndex = 0;
  
  SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
  if (prefs != null)
  {
   // Defaults to row 0 when nothing was saved.
   listIndex = prefs.getInt("listIndex", 0);
   if (layoutManager != null)
   {
    layoutManager.scrollToPosition(listIndex);
   }
  }
 }


 static PendingIntent buildPendingPlay(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
 {
  Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
  // Flags 0 reuse an existing PendingIntent with the same intent and request code, which is why
  // callers pass a unique code.
  return PendingIntent.getService(context, requestCode, intent, 0);
 }


 /**
  * Builds a PLAY intent aimed straight at AudioService. It carries row, player type 2, playlist
  * id, the manager's action prefix, an optional title, and a PendingIntent that asks the manager
  * to load the JSON playlist.
  */
 private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
 {
  Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
  if (playlist != null)
  {
   intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
  }
  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39548_PlaylistManager.getActionPrefix());
  if (trackTitle != null && !trackTitle.isEmpty())
  {
   intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
  }
  // Lets the service load the playlist itself if needed
  Intent loadPlaylistIntent = Podcast39548_PlaylistManager.createLoadIntent(context, "Podcast39548_playlist.json");
  // Its own request code keeps this load PendingIntent from matching another one built earlier.
  PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                                               loadPlaylistIntent, 0);
  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
  
  return intent;
 }
}
