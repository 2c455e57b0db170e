/*
 * Shows one podcast's episode list and drives playback, downloads, track details and ringtone
 * setting for it, mostly by sending intents to background services. In onStart it binds the
 * playback service and the audio cache service and registers four local broadcast receivers.
 * onStop saves the list, unbinds both services and unregisters the receivers again. The list comes
 * either straight from resource arrays or from the playlist manager service, which loads the saved
 * JSON file or expands the list and answers by broadcast; the new list then goes to the service
 * and the adapter. The playlist field is shared by all these paths, and most player actions run
 * only when it matches the list the playback service holds.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * The activity is its own listener for view clicks, row clicks, context menus and adapter events,
 * which is why refreshList passes this to the adapter constructor.
 */
public class Podcast24870 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; the stored strings, not
   * the constant names, are what must match between the two.
   */
  private final static String KEY__SHOWING_TRACK_INFO= "ShowingTrackInfo";
  private final static String KEY__GETTING_TRACK_INFO= "GettingTrackInfo";
  private final static String KEY__LAST_BAD_7HTML    = "LastBad7Html";
  private final static String KEY__TRACK_INFO_SCROLL = "TrackInfoScrollY";
  private final static String KEY__REFRESH_SPINNER   = "StartProgressWhenActionReady";
  private final static String KEY__REFRESH_ACTION    = "NeedRefreshAction";
  private final static String KEY__PLAYLIST_IS_EST   = "PlaylistIsExpandable";
  private final static String KEY__STATUS_TEXT       = "StatusText";

  /**
   * Bundle keys for the six track-info strings, saved so an open details dialog can be filled
   * again after the activity is recreated.
   */
  private final static String TRACK_INFO_TITLE       = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM       = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST      = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR        = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

  /**
   * Keys in the activity's own preferences written by saveScrollPosition; restoreScrollPosition
   * reads only the list index back.
   */
  private final static String SHARED_PREFERENCES__LIST_INDEX    = "listIndex";
  private final static String SHARED_PREFERENCES__PLAYER_STATE  = "playerState";
  private final static String SHARED_PREFERENCES__CURRENT_TRACK = "currentTrack";

  /**
   * Player type code this activity writes into play intents and onto the playback service each
   * time it hands over its list.
   */
  private final static int  PLAYER_TYPE_PODCAST=        2;
  /**
   * Age limit sent with load requests: DateUtils.DAY_IN_MILLIS, i.e. 86,400,000 ms.
   */
  private final static long PLAYLIST_MAX_AGE_MILLISECS= DateUtils.DAY_IN_MILLIS;

  /**
   * Ids of the managed dialogs: the track-info dialog and the indeterminate progress dialog shown
   * while info is fetched.
   */
  private final static int DIALOG_TRACK_INFO=           2;
  private final static int DIALOG_GETTING_INFO=         3;

  /**
   * Context-menu group ids. onCreateItemContextMenu puts the action in the group id and the track
   * index in the item id, and onContextItemSelected switches on the group; MENU_TRACK_INFO is
   * handled before that switch.
   */
  private final static int MENU_RINGTONE=               1;
  private final static int MENU_NOTIFICATION_SOUND=     2;
  private final static int MENU_ALARM_SOUND=            3;
  private final static int MENU_SHARE=                  4;
  private final static int MENU_TRACK_INFO=             6;
  private final static int MENU_CACHE_DL_TO_START=      11;
  private final static int MENU_CACHE_DOWNLOAD=         12;
  private final static int MENU_CACHE_CANCEL=           13;
  private final static int MENU_STREAM=                 14;
  private final static int MENU_PLAY=                   15;
  private final static int MENU_PAUSE=                  16;
  private final static int MENU_STOP=                   17;
  private final static int MENU_REWIND=                 18;
  private final static int MENU_CACHE_DELETE=           19;

  /**
   * Request codes for the permission and settings round trips. The three sound codes are also the
   * switch keys in ensureStorageThenSetRingtone and onRequestPermissionsResult, so they must
   * differ from each other and from RC_WRITE_SETTINGS.
   */
  private final static int RC_RINGTONE=                 1;
  private final static int RC_NOTIFICATION_SOUND=       2;
  private final static int RC_ALARM_SOUND=              3;
  private final static int RC_WRITE_SETTINGS=           50;

  /**
   * Static, so all instances share it; when false the download entries are left out of a row's
   * context menu.
   */
  private static boolean showCacheOptions= true;
  private static AndromoActivity.AdGate permissionHelper= new AndromoActivity.AdGate();

  /**
   * Last status or error text shown in the title view, saved so onCreate can show it again after a
   * restart.
   */
  private String statusText;
  /**
   * Set by the playback connection and cleared only in onDestroy; nearly every method checks it
   * for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * The bound flags record an active binding; the requested flags stop onStart from binding again
   * while a bind is still pending. onStop resets both pairs.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Valid from the cache connection callback until onStop; CacheRefreshTask and isCachedOnDisk
   * read it from a background thread through a local copy.
   */
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Newest cache refresh task; startCacheRefresh overwrites it without cancelling an older one,
   * and onStop cancels only the one held here.
   */
  private CacheRefreshTask cacheTask;
  /**
   * View inflated for the track-info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the track-info dialog, restored by a posted runnable in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * Text shown in the track-info dialog; filled by applyStreamInfo for streams or by the metadata
   * listener in onPrepareDialog, and an empty field hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched; set while the progress dialog is up and saved in the bundle,
   * so a recreated activity shows that dialog's work again.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;

  // Uri of the last stream whose info page could not be used
  volatile String lastBadHtml;

  /**
   * True when the list comes from the playlist manager rather than straight from resource arrays;
   * only then is it saved in onStop and reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * autoStartPending asks for track 0 once list and service are both ready.
   * retainedForConfigChange is set in onRetainCustomNonConfigurationInstance and cleared in
   * onPause.
   */
  private boolean autoStartPending;
  private boolean retainedForConfigChange;

  protected RecyclerView episodeList;
  protected LinearLayoutManager listLayoutManager;

  /**
   * refreshSpinning remembers a spinner request made before the options menu existed;
   * refreshNeeded decides whether the refresh item stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean refreshNeeded;
  boolean   showingTrackInfo;
  /**
   * The list on screen. The service connection and the playlist broadcasts replace it whole, so
   * code reads the field each time rather than keeping a copy.
   */
  private Playlist playlist;
  private CacheSnapshot pendingCacheState;

  /**
   * onStop clears seekBar and trackTitleView; showStatusText and showCurrentTime look their views
   * up again whenever the reference is null.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private int lastHeaderColor;

  /**
   * Passed to AppUtils.getAppName when the share text falls back to the app name.
   */
  int selectedPosition=-1;
  /**
   * A sound request waiting on a user decision and the track it is for. -1 in either means nothing
   * is pending, and each path that completes or drops the request resets both.
   */
  private int pendingRequestCode=  -1;
  private int pendingTrackIndex=   -1;
  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayMode         playerType= PlayMode.STREAM;
  private Toast            toast= null;

  private int cachedPositionA= -536870913;
  private int cachedPositionB= -536870913;

  private boolean serviceBound=         false;
  private boolean serviceBindRequested= false;

  /**
   * Gate the ringtone, notification and alarm actions in onContextItemSelected; all three start
   * false.
   */
  private boolean canSetRingtone=       false;
  private boolean canSetNotification=   false;
  private boolean canSetAlarm=          false;
  /**
   * shareEnabled adds the share entry to row menus; shareMenuVisible keeps the share action in the
   * options menu.
   */
  private boolean shareEnabled=         true;
  private boolean shareMenuVisible=     true;
  /**
   * Visibility the blink timer applies on its next tick.
   */
  private boolean timeVisible=          false;

  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
   * background task listeners use it to swap dialogs.
   */
  private final Handler uiHandler= new Handler();

  /**
   * displayRotation is recorded in onCreate. autoPlayTrack comes from the AutoPlayTrack intent
   * extra and is consumed and reset to -1 by whichever of onServiceConnected or refreshList first
   * finds both list and service ready.
   */
  private int displayRotation= -1;
  private int autoPlayTrack=   -1;

  /**
   * Playback connection. On connect it reconciles lists: a non-empty service list is adopted only
   * when it matches ours, so the adapter shows the live copy and its state; an empty or missing
   * service list is replaced by ours. A non-empty service list that does not match is left
   * untouched.
   */
  private ServiceConnection playbackConnection= new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService= (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound= true;

      if(playlist!=null && audioService!=null)
      {
        Playlist service_playlist= audioService.getPlaylist();
        if(service_playlist!=null && service_playlist.size()!=0)
        {
          // Take over the service's copy of the same list
          if(playlist.matches(service_playlist))
          {
            playlist= service_playlist;
            audioService.playerType= PLAYER_TYPE_PODCAST;
            audioService.setActive(isCachingEnabled());

            PlaylistAdapter a= (PlaylistAdapter)episodeList.getAdapter();
            if(a!=null)
            {
              a.setPlaylist(service_playlist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType= PLAYER_TYPE_PODCAST;
          audioService.setActive(isCachingEnabled());
        }
        // Cache states depend on which item the player holds, so they are recomputed once the
        // service is known.
        startCacheRefresh();

        // Deferred start: a track index from the intent wins over the start-at-first request, and
        // both are cleared so refreshList will not start playback a second time.
        if(autoPlayTrack>=0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack= -1;
          autoStartPending= false;
        }
        else if(autoStartPending)
        {
          playTrackAt(0);
          autoStartPending= false;
        }
      }

      // The go-to-current-track item depends on the service, so the menu is rebuilt.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound= false;
    }
  };

  /**
   * Cache connection. The shared cache file is selected before this podcast's own file is merged
   * in, the same order onStart uses when the service is already bound.
   */
  private ServiceConnection cacheConnection= new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService= (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound= true;

      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24870_cache.dat");

      // The service is marked active only when it holds this very list.
      if(audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist()))
      {
        audioService.setActive(true);
      }

      // Set new cache in adapter
      PlaylistAdapter a= (PlaylistAdapter)episodeList.getAdapter();
      if(a!=null)
      {
        a.setCache(cacheService);
      }

      // With the cache known, the availability flags can be checked against the files on disk.
      startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The adapter drops its cache reference so rows stop querying a service that has gone.
      cacheBound= false;
      pendingCacheState= null;

      // Clear cache from adapter
      PlaylistAdapter a= (PlaylistAdapter)episodeList.getAdapter();
      if(a!=null)
      {
        a.setCache(null);
      }
    }
  };

  /**
   * Each tick flips the current-time view, so three ticks give visible, hidden, visible.
   */
  private BlinkTimer blinkTimer= new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if(currentTimeView!=null)
      {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible= !timeVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time label to the player position and reposts itself every 1000 ms
   * while the service reports playing; when playback stops the chain ends. A position of -1 is
   * shown as 0:00.
   */
  private Runnable progressUpdater= new Runnable()
  {
    @Override
    public final void run()
    {
      if(audioService!=null)
      {
        if(seekBar!=null)
        {
          int position= audioService.getPosition();
          if(position!=-1)
          {
            seekBar.setProgress(position);
            showCurrentTime(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            showCurrentTime("0:00");
          }

          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
      }
    }
  };

  /**
   * Collapsing the action view ends the spinner; the flag is cleared so a later
   * onCreateOptionsMenu does not start it again.
   */
  private void stopRefreshSpinner()
  {
    if(refreshMenuItem!=null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshSpinning= false;
  }

  /**
   * The list itself travels through Podcast24870_PlaylistManager.setCurrentPlaylist, not the
   * intent, so that call must come before the service is started.
   */
  private void savePlaylist()
  {
    Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.SAVE", null, this, Podcast24870_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24870_playlist.json");

    Podcast24870_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Wraps buildPlayIntent for later delivery, such as when a download finishes. Callers pass a
   * fresh request code because the system treats pending intents with the same code and equal
   * intent as one, ignoring extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track_index, String title, int request_code)
  {
    return PendingIntent.getService(context, request_code, buildPlayIntent(context, playlist, track_index, title), 0);
  }

  /**
   * Carries the playlist id rather than the list object, plus the player type and the manager's
   * action prefix; the title is added only when non-empty.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int track_index, String title)
  {
    Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track_index);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
    if(playlist!=null)
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24870_PlaylistManager.getActionPrefix());
    if(title!=null && !title.isEmpty())
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

    // Lets the service reload the saved playlist by itself
    Intent load_intent= Podcast24870_PlaylistManager.createLoadIntent(context, "Podcast24870_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), load_intent, 0));

    return intent;
  }

  /**
   * Builds share text for one item. With a title, any album, artist and date follow in
   * parentheses, comma separated, then a space and the uri; without a title only the uri is used.
   * For example title Sermon, album Vol, artist Choir and no date give "Sermon (Vol, Choir) uri",
   * which is then wrapped by the listening_to string.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String now_playing= "";
    if(item!=null)
    {
      String now_playing_title= item.title;

      if(now_playing_title!=null && now_playing_title.length()>0)
      {
        // Include album/etc metadata when we have it
        String  now_playing_album=    item.album;
        String  now_playing_artist=   item.artist;
        String  now_playing_year=     item.date;

        boolean now_playing_has_album= (now_playing_album) !=null && now_playing_album. length()>0;
        boolean now_playing_has_artist= (now_playing_artist)!=null && now_playing_artist.length()>0;
        boolean now_playing_has_year=   (now_playing_year)  !=null && now_playing_year.  length()>0;
        if(now_playing_has_album || now_playing_has_artist || now_playing_has_year)
        {
          now_playing_title+= " (";
          if(now_playing_has_album)
          {
            now_playing_title+= now_playing_album;
            if(now_playing_has_artist)
              now_playing_title+= ", "+now_playing_artist;
            if(now_playing_has_year)
            {
              // The stored date string goes through DateParser and is shown in the abbreviated
              // date format.
              Date date= DateParser.parse(now_playing_year);
              now_playing_title+= ", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else
          {
            if(now_playing_has_artist)
            {
              now_playing_title+= now_playing_artist;
              if(now_playing_has_year)
              {
                Date date= DateParser.parse(now_playing_year);
                now_playing_title+= ", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
              }
            }
            else if(now_playing_has_year)
            {
              Date date= DateParser.parse(now_playing_year);
              now_playing_title+= DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
            }
          }
          now_playing_title+= ")";
        }

        // The title is non-empty in this branch, so a space always separates it from the uri.
        if(now_playing_title.length()>0)
          now_playing_title+= " ";
        now_playing_title+= item.uri;

        now_playing= now_playing_title;
      }
      else
      {
        String uri= item.uri;
        if(uri!=null && uri.length()>0)
          now_playing= item.uri;
      }
    }

    // The text is wrapped in listening_to even when it is still empty.
    now_playing= getString(R.string.listening_to, now_playing);

    return now_playing;
  }

  /**
   * Asks the playlist manager to load the saved JSON list with the given age limit; the answer
   * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
   */
  private void requestPlaylistLoad(long ago_millisecs)
  {
    Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.LOAD", null, this, Podcast24870_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24870_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", ago_millisecs);

    startService(intent);
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument; the cancel
   * listener covers dismissal without a button, such as the back key.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancel_listener)
        .create()
        .show();
  }

  /**
   * Called from a background task's listener, so task state is cleared at once and the dialog swap
   * is posted to the UI thread: the progress dialog is removed before the info dialog opens,
   * scrolled to the top.
   */
  private void scheduleTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask= null;
    pendingTrackItem= null;

    if(uiHandler!=null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GETTING_INFO);
          applyStreamInfo(item, info);
          trackInfoScrollY= 0;
          showingTrackInfo= true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a repeat mode to the service, the list and a named preferences file under REPEAT_MODE.
   * A single Toast is kept and given new text, so quick taps replace the message instead of
   * stacking new toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if(audioService!=null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist!=null)
      playlist.repeatMode= repeatMode;

    SharedPreferences prefs= getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
    if(prefs!=null)
    {
      SharedPreferences.Editor editor= prefs.edit();
      if(editor!=null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0)
    {
      if(message != null && message.length() > 0)
      {
        if(toast==null)
        {
          toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast!=null)
        {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Fills the dialog fields for a live stream. With real info the song is added after a blank
   * line, so item title A and song B give A, two line breaks, B, and a block lists online status,
   * listeners, peak, maximum and bitrate one per line. Artist, album and year are emptied so their
   * sections hide.
   */
  private void applyStreamInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcast_text;
    // The empty info is recognised by identity with TrackInfo2.empty(), so only that shared
    // instance takes the else branch.
    if(info!=null && info!=TrackInfo2.empty())
    {
      String newline= System.getProperty("line.separator");

      trackInfoTitle= info.getSongTitle().length()>0 ? item.title+newline+newline+info.getSongTitle() : item.title;

      shoutcast_text= new StringBuilder()
          .append(getString(info.online!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
          .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      trackInfoTitle= item.title;
      shoutcast_text= "";
    }

    trackInfoShoutcast= shoutcast_text;
    trackInfoArtist= "";
    trackInfoAlbum= "";
    trackInfoYear= "";
    trackInfoDescription= item.description;
  }

  /**
   * True for any non-null uri other than the one recorded in lastBadHtml; onPrepareDialog uses it
   * to skip a stream fetch for that uri.
   */
  private boolean hasNewHtml(String uri)
  {
    return uri!=null && !uri.equals(lastBadHtml);
  }

  /**
   * Copies the field into a local so the null check and the call see the same reference even if
   * onStop clears the field meanwhile; called from CacheRefreshTask's worker thread.
   */
  private boolean isCachedOnDisk(String path)
  {
    AudioCacheService cacheService = this.cacheService;
    return cacheService!=null && path!=null && path.length()>0 && new File(cacheService.getFilePath(path)).exists();
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * Storage step of setting a sound. The request is recorded first so a later answer can be
   * applied. Without permission, a rationale dialog may come first and its OK requests with the
   * saved code; otherwise the request goes out at once. With permission the sound is set
   * immediately and the pending pair cleared.
   */
  private void ensureStorageThenSetRingtone(int rc, int index)
  {
    // Make note of reason to re-ask later
    pendingRequestCode= rc;
    pendingTrackIndex=  index;

    // If storage permission not obtained yet
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Podcast24870.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode= -1;
              pendingTrackIndex=  -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode= -1;
            pendingTrackIndex=  -1;
          }
        });
        return;
      }
      // The request code doubles as the sound type, which onRequestPermissionsResult maps back to
      // a RingtoneManager type.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rc);
      return;
    }

    switch(rc)
    {
    case RC_RINGTONE:
      setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
      break;

    case RC_NOTIFICATION_SOUND:
      setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case RC_ALARM_SOUND:
      setAsRingtone(index, RingtoneManager.TYPE_ALARM);
      break;

    default:
      break;
    }
    pendingRequestCode= -1;
    pendingTrackIndex=  -1;
  }

  /**
   * The text is stored first so it survives a restart even when the view is not found.
   */
  private void showStatusText(String message)
  {
    statusText= message;
    if(trackTitleView==null)
      trackTitleView= (TextView)findViewById(R.id.track_title);
    if(trackTitleView!=null)
      trackTitleView.setText(message);
  }

  // Points the service's playlist position at the same track in the newly loaded list
  private void syncWithServicePlaylist(Playlist new_playlist)
  {
    // If the service holds another copy of the same list (isSamePlaylist but not matches), the new
    // list's current index is moved to the service's item: the service's index is kept when the
    // new list has the same item there, otherwise the item is searched by identity and then by
    // uri. If the service holds a different list, the method returns without touching the service.
    if(audioService!=null && new_playlist!=null)
    {
      Playlist service_playlist= audioService.getPlaylist();
      if(service_playlist!=null)
      {
        Playlist.prepare();
        if(!service_playlist.matches(playlist))
        {
          if(!service_playlist.isSamePlaylist(new_playlist))
            return;

          int played_index= service_playlist.getCurrentIndex();
          if(played_index==-1 || !AudioItem.areSame(new_playlist.getItem(played_index), audioService.getCurrentItem()))
          {
            AudioItem current_item= audioService.getCurrentItem();
            if(current_item!=null)
            {
              played_index= new_playlist.indexOf(current_item);
              if(played_index==-1)
                played_index= new_playlist.indexOfUri(current_item.uri);
            }
            else
              played_index= -1;
          }
          if(new_playlist.isValidIndex(played_index))
            new_playlist.setCurrentIndex(played_index);
        }
        // The new list takes the player's state in every branch that reaches here.
        new_playlist.playbackState= audioService.getState();
      }
      // Reached unless the early return fired, including when the service had no list at all.
      audioService.setPlaylist(new_playlist);
      audioService.playerType= PLAYER_TYPE_PODCAST;
    }
  }

  /**
   * Settings step, used while the system denies writing settings on API 23 and later: after
   * confirmation it opens this app's write-settings screen, and onActivityResult continues with
   * the storage step if permission was granted there.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void ensureWriteSettingsThenSet(int rc, int track_index)
  {
    pendingRequestCode= rc;
    pendingTrackIndex=  track_index;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
        case DialogInterface.BUTTON_POSITIVE:
        {
          Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
          startActivityForResult(intent, RC_WRITE_SETTINGS);
        }
        break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode= -1;
          pendingTrackIndex=  -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode= -1;
        pendingTrackIndex=  -1;
      }
    });
  }

  /**
   * Final step of setting a sound. Checks run in order: storage mounted, a list present, a valid
   * index, not a live stream, and for the ringtone type a telephony-capable device; each failure
   * has its own toast. On success SetRingtoneService does the work and answers by broadcast.
   */
  private void setAsRingtone(int track_index, int ringtone_type)
  {
    if(isExternalStorageMounted())
    {
      if(playlist!=null)
      {
        AudioItem ringtone_item= playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;

        if(ringtone_item!=null)
        {
          if(ringtone_item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
          }
          else if(!isPhoneDevice() && ringtone_type==RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
            Intent intent= new Intent(this, SetRingtoneService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",    ringtone_item);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",  playlist.folder);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Central play path. The item is read from the adapter, not the list, so nothing plays before
   * refreshList has built an adapter. A cached progress of 0 or more is sent as SEEK_TO, so an
   * episode resumes where it was left.
   */
  private void playTrackAt(int track_index)
  {
    if(playlist!=null)
      playlist.setCurrentIndex(track_index);

    PlaylistAdapter adapter= (PlaylistAdapter)episodeList.getAdapter();
    AudioItem play_item= adapter!=null ? (AudioItem)adapter.getItem(track_index) : null;

    if(play_item!=null && audioService!=null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType= PLAYER_TYPE_PODCAST;
      audioService.setActive(true);

      Intent intent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track_index);
      if(cacheService!=null)
      {
        int position= cacheService.getProgress(play_item.uri);
        if(position>=0)
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
      }
      startService(intent);

      // Makes showStatusText look the title view up again.
      trackTitleView= null;

      // Binds with the play intent when no binding is active yet, so the connection callback still
      // arrives.
      if(!serviceBound)
      {
        serviceBindRequested= true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws, so only the three
   * types setAsRingtone receives may be passed.
   */
  private String ringtoneTypeName(int ringtone_type)
  {
    int type_id;

    switch(ringtone_type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      type_id= R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      type_id= R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      type_id= R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: "+ringtone_type);
    }
    return getString(type_id);
  }

  private void showCurrentTime(String text)
  {
    if(currentTimeView==null)
      currentTimeView= (TextView)findViewById(R.id.time_current);
    if(currentTimeView!=null)
      currentTimeView.setText(text);
  }

  /**
   * Always true here, so the service is marked active when it connects.
   */
  private static boolean isCachingEnabled()
  {
    return true;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Each call starts a new background pass; the field keeps only the newest so onStop can cancel
   * it.
   */
  private void startCacheRefresh()
  {
    cacheTask= new CacheRefreshTask();
    if(cacheTask!=null)
    {
      cacheTask.execute();
    }
  }

  /**
   * Rebuilds the list from the bundled resource arrays through the playlist manager. The
   * expander's template is handed to the manager before the intent is sent, and the intent asks
   * for a save after expanding. The PLAYLIST_EXPANDED or ERROR broadcast ends the spinner started
   * here.
   */
  private void requestPlaylistExpansion()
  {
    Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24870_PlaylistManager.class);

    Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
    expander.path= "Podcast24870/podcast_playlist_407387_214224_24870";
    expander.source= Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode= currentShuffleMode();
    expander.repeatMode= Playlist.RepeatMode.OFF;
    expander.itemClassName= "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870_Episode";
    Podcast24870_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24870_track_files);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24870_track_titles);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24870_track_descriptions);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24870_track_types);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24870_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call and later swaps in the current list and cache, then
   * restores the saved scroll. A pending auto-play starts only if the service is stopped, or
   * paused on a different list, since the && binds first; a paused episode of this list is not
   * restarted.
   */
  private void refreshList()
  {
    if(episodeList==null)
      return;

    // Create list if none yet
    if(episodeList.getAdapter()==null)
    {
      episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24870));
    }
    // Set new list in adapter
    else
    {
      PlaylistAdapter a= (PlaylistAdapter)episodeList.getAdapter();
      if(a!=null)
      {
        a.setPlaylist(playlist);
        if(cacheService!=null)
          a.setCache(cacheService);
      }
    }
    restoreScrollPosition();

    if(playlist!=null && audioService!=null)
    {
      if(autoPlayTrack>=0)
      {
        boolean is_current_list= playlist.matches(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !is_current_list)
          playTrackAt(autoPlayTrack);
        autoPlayTrack= -1;
      }
      else
      {
        if(!autoStartPending)
          return;
        boolean is_current_list= playlist.matches(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !is_current_list)
          playTrackAt(0);
      }

      autoStartPending= false;
    }
  }

  /**
   * Returns SEQUENTIAL for lists built or received here.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode result= Playlist.ShuffleMode.SEQUENTIAL;
    if(result==null)
    {
      if(playlist!=null)
        result= playlist.shuffleMode;
      else if(audioService!=null)
        result= audioService.getShuffleMode();
      else
        result= Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  /**
   * Scrolls to the row saved by saveScrollPosition, or to row 0 if none was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs= getPreferences(MODE_PRIVATE);
    if(prefs!=null)
    {
      int index= prefs.getInt(SHARED_PREFERENCES__LIST_INDEX, 0);

      if(listLayoutManager!=null)
        listLayoutManager.scrollToPosition(index);
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's state
   * and current index; commit writes synchronously before onPause or a refresh continues.
   */
  private void saveScrollPosition()
  {
    if(listLayoutManager!=null)
    {
      int index= listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if(index==RecyclerView.NO_POSITION)
        index= 0;

      SharedPreferences prefs= getPreferences(MODE_PRIVATE);
      if(prefs!=null)
      {
        SharedPreferences.Editor editor= prefs.edit();
        if(editor!=null)
        {
          editor.putInt(SHARED_PREFERENCES__LIST_INDEX, index);
          if(playlist!=null)
          {
            editor.putString(SHARED_PREFERENCES__PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(SHARED_PREFERENCES__CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this very list; it gates the service receiver and the prev and
   * next buttons.
   */
  private boolean isPlaylistPlaying()
  {
    return audioService!=null && playlist!=null &&
        playlist.matches(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no write-settings permission, so writing counts as allowed.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean canWriteSettings()
  {
    return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? Settings.System.canWrite(this): true);
  }

  /**
   * A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE blocks setting
   * a ringtone.
   */
  private boolean isPhoneDevice()
  {
    TelephonyManager tm= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Before the menu exists the request is stored in refreshSpinning and replayed by
   * onCreateOptionsMenu; otherwise the action view expands now and the flag is cleared.
   */
  private void startRefreshSpinner()
  {
    if(refreshMenuItem==null)
      this.refreshSpinning= true;
    else
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      this.refreshSpinning= false;
    }
  }

  /**
   * Opens the episode screen for the tapped row. The list is handed over through the playlist
   * manager, and the launch goes through AdLoader.showInterstitial, which is given an
   * IntentLauncher. CLEAR_TOP closes any screens above an episode screen already in the task.
   */
  @Override
  public final void onItemClick(int track_index)
  {
    if(track_index<0)
      return;

    Intent intent= new Intent(this, Podcast24870_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", track_index);

    Podcast24870_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * -1 means no header colour, so lastHeaderColor keeps the last one.
   */
  @Override
  protected final void applyThemeColors(int headerColor, int accentColor)
  {
    if(headerColor!=-1)
      lastHeaderColor= headerColor;
  }

  /**
   * Builds a row's long-press menu. Remote items not yet cached get download, cancel and stream
   * entries by cache status; all other items get play, pause, stop and delete by the list's
   * playback state. Rewind appears when the player or the cache holds a position above 0.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int track_index)
  {
    if(playlist!=null && playlist.isValidIndex(track_index))
    {
      AudioItem item= playlist.getItem(track_index);

      if(item!=null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if(cacheService!=null)
      {
        // Downloadable item that is not in the cache yet
        if(item!=null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri))
        {
          if(showCacheOptions)
          {
            CacheItem.CacheStatus status;
            // Download entries are hidden while the item is queued, downloading, downloaded or
            // playing; download-and-play is also hidden while it streams.
            boolean can_download= cacheService!=null && (status= cacheService.getStatus(item.uri))!=CacheItem.CacheStatus.QUEUED
                && status!=CacheItem.CacheStatus.DOWNLOADING && status!=CacheItem.CacheStatus.DOWNLOADED && status!=CacheItem.CacheStatus.PLAYING;
            if(can_download)
            {
              if(cacheService.getStatus(item.uri)!=CacheItem.CacheStatus.STREAMING)
                menu.add(MENU_CACHE_DL_TO_START, track_index, 0, R.string.audio_context_menu_download_and_play);
              menu.add(MENU_CACHE_DOWNLOAD, track_index, 0, R.string.audio_context_menu_download);
            }
          }

          boolean is_downloading= cacheService!=null && cacheService.getStatus(item.uri)==CacheItem.CacheStatus.DOWNLOADING;
          if(is_downloading)
          {
            menu.add(MENU_CACHE_CANCEL, track_index, 0, R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheStatus stream_status;
          // Stream is hidden in the same states as download, except it hides while streaming
          // instead of while queued.
          boolean can_stream= cacheService!=null && (stream_status= cacheService.getStatus(item.uri))!=CacheItem.CacheStatus.STREAMING
              && stream_status!=CacheItem.CacheStatus.DOWNLOADING && stream_status!=CacheItem.CacheStatus.DOWNLOADED && stream_status!=CacheItem.CacheStatus.PLAYING;
          if(can_stream)
            menu.add(MENU_STREAM, track_index, 0, R.string.audio_context_menu_stream);

          // A row counts as current only when the service holds this list and the list's current
          // index is this row.
          boolean item_is_current= audioService!=null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index);

          if(item_is_current && audioService.isPlaying())
          {
            menu.add(MENU_PAUSE, track_index, 0, R.string.audio_context_menu_pause);
          }
          if(item_is_current && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(MENU_STOP, track_index, 0, R.string.audio_context_menu_stop);
            if(audioService!=null && audioService.getPosition()>0)
              menu.add(MENU_REWIND, track_index, 0, R.string.audio_context_menu_rewind);
          }
          else if(cacheService.getProgress(item.uri)>0)
            menu.add(MENU_REWIND, track_index, 0, R.string.audio_context_menu_rewind);
        }
        else
        {
          boolean item_is_current= audioService!=null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index);
          // This branch reads the list's own playback state rather than asking the service.
          AudioService.PlaybackState item_playstate= playlist.playbackState;

          if(!item_is_current || item_playstate!=AudioService.PlaybackState.Playing)
            menu.add(MENU_PLAY, track_index, 0, R.string.audio_context_menu_play);

          if(item_is_current)
          {
            if(item_playstate==AudioService.PlaybackState.Playing || item_playstate==AudioService.PlaybackState.Preparing)
              menu.add(MENU_PAUSE, track_index, 0, R.string.audio_context_menu_pause);
            if(item_playstate!=AudioService.PlaybackState.Stopped)
              menu.add(MENU_STOP, track_index, 0, R.string.audio_context_menu_stop);
            if(audioService!=null && audioService.getPosition()>0)
              menu.add(MENU_REWIND, track_index, 0, R.string.audio_context_menu_rewind);
          }
          else if(cacheService.getProgress(item.uri)>0)
            menu.add(MENU_REWIND, track_index, 0, R.string.audio_context_menu_rewind);

          if(item!=null && cacheService.isCached(item.uri))
          {
            menu.add(MENU_CACHE_DELETE, track_index, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if(shareEnabled)
      {
        menu.add(MENU_SHARE, track_index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected final boolean isHomeActivity()
  {
    return false;
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "Podcast";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Podcast24870_activity_title);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return permissionHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * The superclass loads its ads first, then the banner goes into the content ad layout.
   */
  @Override
  public final void loadAds()
  {
    super.loadAds();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Return from the write-settings screen. If writing is now allowed and a request is pending it
   * continues to the storage step; otherwise the pending pair is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode==RC_WRITE_SETTINGS)
    {
      if(canWriteSettings())
      {
        if(this.pendingRequestCode!= -1 && this.pendingTrackIndex!= -1)
          ensureStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        pendingRequestCode= -1;
        pendingTrackIndex=  -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Player buttons. Play hands the list to the service and plays its current index, or 0 without a
   * list. Prev and next go to the service only when it holds this list; otherwise they move the
   * list's own current index and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if(view!=null)
    {
      int id= view.getId();

      if(id==R.id.play)
      {
        if(audioService!=null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType= PLAYER_TYPE_PODCAST;

          Intent intent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
          startService(intent);

          Analytics.logEvent("Podcast", "Play", "Podcast24870");
        }
      }
      else if(id==R.id.pause)
      {
        if(audioService!=null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if(id==R.id.stop)
      {
        if(audioService!=null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if(id==R.id.prev)
      {
        // If still playing the loaded list
        if(isPlaylistPlaying())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if(playlist!=null)
        {
          playlist.previous();
          RecyclerView.Adapter a= episodeList.getAdapter();
          if(a!=null)
            a.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if(id==R.id.next)
      {
        // If still playing the loaded list
        if(isPlaylistPlaying())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if(playlist!=null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter a= episodeList.getAdapter();
          if(a!=null)
            a.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if(id==R.id.indicator_shuffle)
      {
      }
      else if(id==R.id.indicator_repeat)
      {
        // Repeat taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
        final Playlist.RepeatMode current_repeat_mode= playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch(current_repeat_mode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Decodes a context-menu choice: the item id is the track index and the group id the action. -1
   * marks an item not built by onCreateItemContextMenu, which goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int track_index= item.getItemId();
    if(track_index==-1)
      return super.onContextItemSelected(item);

    int group_id= item.getGroupId();
    // Track info only sets the pending item and shows the progress dialog; the fetch itself starts
    // in onPrepareDialog.
    if(group_id==MENU_TRACK_INFO)
    {
      if(playlist!=null)
      {
        AudioItem info_item= playlist.getItem(track_index);
        if(info_item!=null)
        {
          pendingTrackItem= info_item;
          showDialog(DIALOG_GETTING_INFO);
        }
      }
      return true;
    }

    switch(group_id)
    {
    case MENU_RINGTONE:
      // Each sound action tries the settings step when needed, otherwise the storage step; both
      // record the request in the pending pair.
      if(canSetRingtone)
      {
        if(canWriteSettings())
          ensureStorageThenSetRingtone(RC_RINGTONE, track_index);
        else
          ensureWriteSettingsThenSet(RC_RINGTONE, track_index);
      }
      break;

    case MENU_NOTIFICATION_SOUND:
      if(canSetNotification)
      {
        if(canWriteSettings())
          ensureStorageThenSetRingtone(RC_NOTIFICATION_SOUND, track_index);
        else
          ensureWriteSettingsThenSet(RC_NOTIFICATION_SOUND, track_index);
      }
      break;

    case MENU_ALARM_SOUND:
      if(canSetAlarm)
      {
        if(canWriteSettings())
          ensureStorageThenSetRingtone(RC_ALARM_SOUND, track_index);
        else
          ensureWriteSettingsThenSet(RC_ALARM_SOUND, track_index);
      }
      break;

    case MENU_SHARE:
      if(shareEnabled)
      {
        Intent intent= null;
        if(playlist!=null)
        {
          AudioItem share_item= playlist.getItem(track_index);
          if(share_item!=null)
          {
            // An empty description falls back to the app name.
            String now_playing= describeNowPlaying(share_item);
            if(now_playing.length()==0)
              now_playing= getString(R.string.listening_to, AppUtils.getAppName(this, selectedPosition));

            intent= new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, now_playing);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if(intent!=null)
        {
          startActivity(intent);
        }
      }
      break;

    // Download with auto-play: the play intent is wrapped in a pending intent for the cache
    // service to fire once the file is ready. A bound cache service gets a direct call; otherwise
    // the same request goes as a DOWNLOAD intent that starts the service.
    case MENU_CACHE_DL_TO_START:
      if(playlist!=null)
      {
        AudioItem download_item= playlist.getItem(track_index);
        if(download_item!=null && download_item.isRemote() && !download_item.type.isLiveStream())
        {
          // A fresh code keeps this pending intent apart from those made for other tracks.
          int rc= RequestCodes.next();
          PendingIntent autoplay_intent= createPlayPendingIntent(this, playlist, track_index, download_item.title, rc);

          if(autoplay_intent!=null)
          {
            // If service already prepared
            if(cacheService!=null)
            {
              cacheService.startDownloadWithAutoplay(download_item.uri, false, true, autoplay_intent);
            }
            // Else send download intent
            else
            {
              Intent download_intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", download_item.uri);
              download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
              download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplay_intent);
              startService(download_intent);
            }

            Analytics.logEvent("Podcast", "Play", "Podcast24870");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

    // Same two routes as download-and-play, without the auto-play intent.
    case MENU_CACHE_DOWNLOAD:
      if(playlist!=null)
      {
        AudioItem download_item= playlist.getItem(track_index);
        if(download_item!=null && download_item.isRemote() && !download_item.type.isLiveStream())
        {
          if(cacheService==null)
          {
            Intent download_intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", download_item.uri);
            download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
            startService(download_intent);
          }
          else
            cacheService.startDownload(download_item.uri, false);
        }
      }
      break;

    case MENU_CACHE_CANCEL:
      if(playlist!=null && cacheService!=null)
      {
        AudioItem cancel_item= playlist.getItem(track_index);
        if(cancel_item!=null)
          cacheService.cancelDownload(cancel_item.uri);
      }
      break;

    case MENU_STREAM:
    case MENU_PLAY:
      playTrackAt(track_index);

      Analytics.logEvent("Podcast", "Play", "Podcast24870");
      break;

    case MENU_PAUSE:
      if(audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index))
      {
        audioService.playerType= PLAYER_TYPE_PODCAST;
        audioService.setActive(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;

    case MENU_STOP:
      if(audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index))
      {
        audioService.playerType= PLAYER_TYPE_PODCAST;
        audioService.setActive(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;

    // Rewind seeks the player to 0 when this row is current, and resets the cache's saved progress
    // to 0, which playTrackAt would otherwise seek to on the next play.
    case MENU_REWIND:
      if(audioService!=null && playlist!=null)
      {
        boolean rewound= false;

        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index))
        {
          audioService.playerType= PLAYER_TYPE_PODCAST;
          audioService.setActive(true);
          audioService.seekTo(0);
          if(cacheService!=null)
            cacheService.setProgress(playlist.getUri(track_index), 0);

          rewound= true;
        }
        else if(cacheService!=null)
        {
          cacheService.setProgress(playlist.getUri(track_index), 0);

          rewound= true;
        }

        if(rewound)
        {
          RecyclerView.Adapter a= episodeList.getAdapter();
          if(a!=null)
            a.notifyDataSetChanged();
        }
      }
      break;

    // Same bound-or-intent split as the downloads.
    case MENU_CACHE_DELETE:
      if(playlist!=null)
      {
        AudioItem delete_item= playlist.getItem(track_index);
        if(delete_item!=null)
        {
          if(cacheService==null)
          {
            Intent delete_intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            delete_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", delete_item.uri);
            startService(delete_intent);
          }
          else
            cacheService.deleteItem(delete_item.uri);
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Sets up the list view, restores track-info, status and spinner state from the bundle, then
   * gets a list. If the playlist manager is idle, an expandable list is loaded from the saved file
   * and a fixed list is built from resource arrays at once. If the manager is busy its broadcast
   * will deliver the list, so only the spinner is restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager= LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast24870_activity_title);

    episodeList= (RecyclerView)findViewById(R.id.recycler);
    episodeList.setHasFixedSize(true);

    listLayoutManager= new LinearLayoutManager(this);
    episodeList.setLayoutManager(listLayoutManager);

    // Track info was showing or being fetched before the restart
    boolean track_info_pending;
    // A saved pending item means a fetch was cut off by the restart; track_info_pending carries
    // that into the load request below.
    if(savedInstanceState!=null)
    {
      track_info_pending= savedInstanceState.getBoolean(KEY__SHOWING_TRACK_INFO);
      showingTrackInfo= track_info_pending;
      lastBadHtml= savedInstanceState.getString(KEY__LAST_BAD_7HTML);
      pendingTrackItem= (AudioItem)savedInstanceState.getParcelable(KEY__GETTING_TRACK_INFO);
      if(pendingTrackItem!=null)
        track_info_pending= true;

      trackInfoTitle=       savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum=       savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist=      savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear=        savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast=   savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription= savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

      trackInfoScrollY= savedInstanceState.getInt(KEY__TRACK_INFO_SCROLL, 0);

      statusText= savedInstanceState.getString(KEY__STATUS_TEXT);
      if(statusText!=null)
        showStatusText(statusText);

      refreshSpinning= savedInstanceState.getBoolean(KEY__REFRESH_SPINNER);
      refreshNeeded=   savedInstanceState.getBoolean(KEY__REFRESH_ACTION);

      playlistExpandable= savedInstanceState.getBoolean(KEY__PLAYLIST_IS_EST);
    }
    else
      track_info_pending= false;

    Intent intent= getIntent();
    if(intent!=null)
    {
      autoPlayTrack= intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoStartPending= false;

    if(!Podcast24870_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable= Playlist.isExpandable(this, R.array.Podcast24870_track_types, R.array.Podcast24870_track_files);
      if(this.playlistExpandable)
      {
        refreshNeeded= true;

        // A plain start passes one day, 86,400,000 ms; with track info showing or pending it
        // passes 0.
        requestPlaylistLoad(!showingTrackInfo && !track_info_pending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
      }
      // Show list right away
      else
      {
        Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
        expander.path= "Podcast24870/podcast_playlist_407387_214224_24870";
        Playlist.PlaylistExpander loaded= expander.fromResources(this, R.array.Podcast24870_track_files, R.array.Podcast24870_track_titles, R.array.Podcast24870_track_descriptions, R.array.Podcast24870_track_types);
        loaded.source= Playlist.PlaylistSource.MANUAL;
        loaded.shuffleMode= currentShuffleMode();
        loaded.repeatMode= Playlist.RepeatMode.OFF;
        loaded.itemClassName= "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870_Episode";

        this.playlist= loaded.build();
        refreshList();
      }
    }
    else
    {
      // Only a fresh start computes the flags here; after a restart the bundle has already set
      // them.
      if(savedInstanceState==null)
      {
        this.refreshNeeded= this.playlistExpandable= Playlist.isExpandable(this, R.array.Podcast24870_track_types, R.array.Podcast24870_track_files);
      }

      if(Podcast24870_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display!=null)
      displayRotation= display.getRotation();
  }

  /**
   * Builds each managed dialog once; onPrepareDialog fills it every time it is shown. Cancelling
   * the progress dialog stops a running fetch and removes the dialog, so the next showing builds a
   * new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch(id)
    {
    case DIALOG_TRACK_INFO:
    {
      trackInfoView= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog= new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo= false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo= false;
            }
          }).create();
    }
    break;
    case DIALOG_GETTING_INFO:
    {
      ProgressDialog progressDialog= new ProgressDialog(this);
      dialog= progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if(trackInfoTask!=null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask= null;
            pendingTrackItem= null;
            removeDialog(DIALOG_GETTING_INFO);
          }
        }
      });
    }
    break;
    default:
      dialog= super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /**
   * The share action is forced into the action bar with its icon when shareMenuVisible, else
   * removed. The refresh item exists only when refreshNeeded, and a spinner requested earlier
   * starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater= getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if(shareMenuVisible)
    {
      MenuItem item= menu.findItem(R.id.share);
      if(item!=null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(item!=null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if(refreshNeeded)
    {
      refreshMenuItem= menu.findItem(R.id.refresh);
      if(refreshSpinning)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem= null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels a running info fetch and drops the service reference; the bindings themselves were
   * released in onStop.
   */
  @Override
  public void onDestroy()
  {
    if(trackInfoTask!=null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask= null;
    }
    pendingTrackItem= null;

    audioService= null;

    super.onDestroy();
  }

  /**
   * Returns true for handled items and passes the rest to the superclass; repeat choices need a
   * list, and the shuffle choices are reported as not handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean used= true;
    switch(item.getItemId())
    {
    case R.id.goto_current_track:
    {
      if(playlist!=null && audioService!=null)
      {
        boolean list_contains_track= playlist.matches(audioService.getPlaylist());
        int track_index= playlist.getCurrentIndex();
        if(list_contains_track && track_index!=-1)
        {
          Intent intent= new Intent(this, Podcast24870_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", track_index);
          Podcast24870_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          break;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    break;
    case R.id.preferences:
    {
      startActivity(new Intent(this, PodcastPreferences.class));
    }
    break;
    // Scroll is saved first so refreshList can restore it when the expanded list arrives.
    case R.id.refresh:
    {
      saveScrollPosition();

      requestPlaylistExpansion();

      Analytics.logEvent("Podcast", "Refresh", "Podcast24870");
    }
    break;
    case R.id.repeat_mode_all:
      if(playlist!=null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        used= false;
      break;

    case R.id.repeat_mode_off:
      if(playlist!=null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        used= false;
      break;

    case R.id.repeat_mode_single:
      if(playlist!=null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        used= false;
      break;

    // Share text prefers the service's now-playing text, unless it is the no_track string,
    // followed by the current uri; next the list's current item; last the app name.
    case R.id.share:
    {
      String now_playing= "";

      if(audioService!=null && audioService.isActive())
      {
        String now_playing_title= audioService.getNowPlayingText();
        if(now_playing_title!=null && now_playing_title.length()>0 && !now_playing_title.equals(getString(R.string.no_track)))
        {
          now_playing= getString(R.string.listening_to, now_playing_title);
        }

        AudioItem current_item= audioService.getCurrentItem();
        if(current_item!=null)
        {
          if(now_playing.length()>0)
            now_playing+= " ";
          now_playing+= current_item.uri;
        }
      }
      else if(playlist!=null && playlist.getCurrentIndex()!=-1)
      {
        now_playing= describeNowPlaying(playlist.getCurrentItem());
      }

      if(now_playing.length()==0)
      {
        now_playing= getString(R.string.listening_to, AppUtils.getAppName(this, selectedPosition));
      }

      Intent intent= new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, now_playing);
      startActivity(intent);
    }
    break;
    case R.id.shuffle_mode_off:
    {
      used= false;
    }
    break;
    case R.id.shuffle_mode_on:
    {
      used= false;
    }
    break;
    case R.id.stop:
    {
      if(audioService!=null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    break;
    default:
      used= false;
    }

    return used || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll on each pause and clears the flag set by
   * onRetainCustomNonConfigurationInstance.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    saveScrollPosition();

    retainedForConfigChange= false;
  }

  /**
   * Fills the dialogs each time they are shown. For track info, each section shows its heading,
   * line and text only when the text is non-empty. For the progress dialog it starts the fetch for
   * pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if(id==DIALOG_TRACK_INFO)
    {
      if(showingTrackInfo && trackInfoView!=null)
      {
        View heading_view;
        View line_view;
        TextView text_view;

        TextView title_view= (TextView)trackInfoView.findViewById(R.id.title_text);
        if(title_view!=null)
        {
          title_view.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle: getString(R.string.track_has_no_title));
        }

        heading_view= trackInfoView.findViewById(R.id.artist_heading);
        line_view= trackInfoView.findViewById(R.id.artist_line);
        text_view= (TextView)trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist!=null && trackInfoArtist.length()>0)
        {
          if(heading_view!=null) heading_view.setVisibility(View.VISIBLE);
          if(line_view!=null)    line_view.setVisibility(View.VISIBLE);
          if(text_view!=null)
          {
            text_view.setText(trackInfoArtist);
            text_view.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading_view!=null) heading_view.setVisibility(View.GONE);
          if(line_view!=null)    line_view.setVisibility(View.GONE);
          if(text_view!=null)    text_view.setVisibility(View.GONE);
        }

        heading_view= trackInfoView.findViewById(R.id.album_heading);
        line_view= trackInfoView.findViewById(R.id.album_line);
        text_view= (TextView)trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum!=null && trackInfoAlbum.length()>0)
        {
          if(heading_view!=null) heading_view.setVisibility(View.VISIBLE);
          if(line_view!=null)    line_view.setVisibility(View.VISIBLE);
          if(text_view!=null)
          {
            text_view.setText(trackInfoAlbum);
            text_view.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading_view!=null) heading_view.setVisibility(View.GONE);
          if(line_view!=null)    line_view.setVisibility(View.GONE);
          if(text_view!=null)    text_view.setVisibility(View.GONE);
        }

        heading_view= trackInfoView.findViewById(R.id.year_heading);
        line_view= trackInfoView.findViewById(R.id.year_line);
        text_view= (TextView)trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear!=null && trackInfoYear.length()>0)
        {
          if(heading_view!=null) heading_view.setVisibility(View.VISIBLE);
          if(line_view!=null)    line_view.setVisibility(View.VISIBLE);
          if(text_view!=null)
          {
            text_view.setText(trackInfoYear);
            text_view.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading_view!=null) heading_view.setVisibility(View.GONE);
          if(line_view!=null)    line_view.setVisibility(View.GONE);
          if(text_view!=null)    text_view.setVisibility(View.GONE);
        }

        heading_view= trackInfoView.findViewById(R.id.shoutcast_heading);
        line_view= trackInfoView.findViewById(R.id.shoutcast_line);
        text_view= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
        {
          if(heading_view!=null) heading_view.setVisibility(View.VISIBLE);
          if(line_view!=null)    line_view.setVisibility(View.VISIBLE);
          if(text_view!=null)
          {
            text_view.setText(trackInfoShoutcast);
            text_view.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading_view!=null) heading_view.setVisibility(View.GONE);
          if(line_view!=null)    line_view.setVisibility(View.GONE);
          if(text_view!=null)    text_view.setVisibility(View.GONE);
        }

        heading_view= trackInfoView.findViewById(R.id.description_heading);
        line_view= trackInfoView.findViewById(R.id.description_line);
        text_view= (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription!=null && trackInfoDescription.length()>0)
        {
          if(heading_view!=null) heading_view.setVisibility(View.VISIBLE);
          if(line_view!=null)    line_view.setVisibility(View.VISIBLE);
          if(text_view!=null)
          {
            text_view.setText(trackInfoDescription);
            text_view.setVisibility(View.VISIBLE);

            final ScrollView scrollView= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null)
            {
              // Restore the scroll position once the view is laid out
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if(heading_view!=null) heading_view.setVisibility(View.GONE);
          if(line_view!=null)    line_view.setVisibility(View.GONE);
          if(text_view!=null)    text_view.setVisibility(View.GONE);
        }
      }
    }
    else if(id==DIALOG_GETTING_INFO)
    {
      // Live streams fetch stream info unless this uri is the one recorded in lastBadHtml, which
      // shows empty info at once. Assets read tags from the bundled file; anything else reads tags
      // from the remote uri. Each path stores the task in trackInfoTask before executing it so a
      // cancel can reach it.
      final AudioItem item= pendingTrackItem;
      if(item!=null)
      {
        if(item.type.isLiveStream())
        {
          if(hasNewHtml(item.uri))
          {
            pendingTrackItem= item;
            StreamInfoTask stream_task= new StreamInfoTask(new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(TrackInfo2 info)
              {
                scheduleTrackInfo(item, info);
              }
            });
            trackInfoTask= stream_task;
            stream_task.execute(item.uri);
            return;
          }
          scheduleTrackInfo(item, TrackInfo2.empty());
          return;
        }

        pendingTrackItem= item;
        TrackInfoTask.Listener metadata_listener= new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(TrackInfo2 info)
          {
            trackInfoTask= null;
            pendingTrackItem= null;
            removeDialog(DIALOG_GETTING_INFO);
            // The tag title wins when present; the description always comes from the list item,
            // and the stream section is emptied.
            trackInfoTitle= info.title!=null && info.title.length()>0 ? info.title : item.title;
            trackInfoAlbum= info.album;
            trackInfoArtist= info.artist;
            trackInfoYear= info.year;
            trackInfoShoutcast= "";
            trackInfoDescription= item.description;
            trackInfoScrollY= 0;
            showingTrackInfo= true;
            showDialog(DIALOG_TRACK_INFO);
          }
        };

        if(item.isAsset())
        {
          AssetInfoTask asset_task= new AssetInfoTask(metadata_listener);
          trackInfoTask= asset_task;
          try
          {
            String file_uri= item.uri;
            String folder= playlist != null ? playlist.folder : null;
            // For example folder sermons and uri one.mp3 open sermons/one.mp3; a null or empty
            // folder opens the uri as it is.
            String file_path= folder!=null && !"".equals(folder) ? folder+"/"+file_uri : file_uri;
            asset_task.execute(getAssets().openFd(file_path));
            return;
          }
          catch(IOException e)
          {
            // If the asset cannot be opened, the dialog still opens with the item's title and
            // description only.
            e.printStackTrace();

            trackInfoTask= null;
            pendingTrackItem= null;
            if(uiHandler!=null)
            {
              uiHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(DIALOG_GETTING_INFO);
                  applyStreamInfo(item, null);
                  trackInfoScrollY= 0;
                  showingTrackInfo= true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }

        RemoteInfoTask remote_task= new RemoteInfoTask(metadata_listener);
        trackInfoTask= remote_task;
        remote_task.execute(item.uri);
        return;
      }

      // With no pending item, as after a cancelled fetch, the progress dialog is removed on the
      // next UI loop turn rather than inside its own prepare call.
      if(uiHandler!=null)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(DIALOG_GETTING_INFO);
          }
        });
      }
    }
  }

  /**
   * Go-to-current-track is visible only when the service holds this list and the list has a
   * current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menu_item= menu.findItem(R.id.goto_current_track);
    if(menu_item!=null)
    {
      boolean list_is_playing_track= false;
      if(playlist!=null && audioService!=null)
      {
        boolean list_contains_track= playlist.matches(audioService.getPlaylist());
        int track_index= playlist.getCurrentIndex();
        if(list_contains_track && track_index!=-1)
          list_is_playing_track= true;
      }
      menu_item.setVisible(list_is_playing_track);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Permission answers. An empty result array means the request was cancelled. The track comes
   * from the pending pair, which is cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode)
    {
    case RC_RINGTONE:
      // If request is cancelled, the result arrays are empty.
      if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;

    case RC_NOTIFICATION_SOUND:
      if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case RC_ALARM_SOUND:
      if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode= -1;
    pendingTrackIndex=  -1;
  }

  /**
   * On return to the screen, an expanded list is expanded again and a saved one is reloaded with
   * the one-day limit; other states do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if(playlistExpandable)
    {
      AdLoader.reset();

      PlaylistStatus playlist_status= Podcast24870_PlaylistManager.readStatus(this);
      if(playlist_status==PlaylistStatus.EXPANDED)
      {
        requestPlaylistExpansion();
        return;
      }
      if(playlist_status==PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedForConfigChange= true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate reads back. The dialog's scroll is read from the live view only
   * while it shows; otherwise no scroll is stored and onCreate uses 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outstate)
  {
    super.onSaveInstanceState(outstate);

    if(pendingTrackItem!=null)
      outstate.putParcelable(KEY__GETTING_TRACK_INFO, pendingTrackItem);
    outstate.putString(KEY__LAST_BAD_7HTML, lastBadHtml);
    outstate.putBoolean(KEY__SHOWING_TRACK_INFO, showingTrackInfo);

    if(showingTrackInfo && trackInfoView!=null)
    {
      View scroller_view= trackInfoView.findViewById(R.id.scrollview);
      if(scroller_view!=null)
      {
        trackInfoScrollY= scroller_view.getScrollY();
        outstate.putInt(KEY__TRACK_INFO_SCROLL, trackInfoScrollY);
      }
    }

    outstate.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outstate.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outstate.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outstate.putString(TRACK_INFO_YEAR, trackInfoYear);
    outstate.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outstate.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outstate.putBoolean(KEY__REFRESH_SPINNER, refreshSpinning);
    outstate.putBoolean(KEY__REFRESH_ACTION, refreshNeeded);
    outstate.putBoolean(KEY__PLAYLIST_IS_EST, playlistExpandable);

    outstate.putString(KEY__STATUS_TEXT, statusText);
  }

  /**
   * Binds both services unless bound or already requested, and registers the four local receivers,
   * each only if not registered yet. A cache service still bound gets its cache files selected
   * again, in the same shared-then-own order as the connection callback.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType= PodcastPreferences.getPlayMode(this);

    if(!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested= true;
      Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }

    if(!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested= true;

      // Starting the cache service as well as binding it keeps it running after onStop unbinds.
      Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else if(cacheBound && cacheService!=null)
    {
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24870_cache.dat");
    }

    if(cacheReceiver==null)
    {
      IntentFilter filter;

      filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver= new AudioCacheServiceReceiver();
      if(cacheReceiver!=null)
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if(audioReceiver==null)
    {
      IntentFilter filter;

      filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver= new AudioServiceReceiver();
      if(audioReceiver!=null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if(ringtoneReceiver==null)
    {
      IntentFilter filter;

      filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver= new SetRingtoneReceiver();
      if(ringtoneReceiver!=null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if(playlistReceiver==null)
    {
      IntentFilter filter;

      filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver= new PlaylistManagerReceiver();
      if(playlistReceiver!=null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  /**
   * Tears down what onStart set up. The list is saved unless the manager is already saving or
   * expanding. The adapter loses its cache, and the cache is asked to save while cacheService is
   * still set, which is why requestSaveCache comes before the unbind block.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if(playlistExpandable && !Podcast24870_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if(cacheTask!=null)
    {
      cacheTask.cancel(true);
      cacheTask= null;
    }

    if(serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound= false;
      serviceBindRequested= false;
    }

    // Clear cache from adapter
    PlaylistAdapter a= (PlaylistAdapter)episodeList.getAdapter();
    if(a!=null)
    {
      a.setCache(null);
    }

    AudioCacheService.requestSaveCache(this, cacheService);

    if(cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound= false;
      cacheBindRequested= false;
      cacheService= null;
    }

    if(cacheReceiver!=null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver= null;
    }
    if(audioReceiver!=null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver= null;
    }
    if(ringtoneReceiver!=null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver= null;
    }
    if(playlistReceiver!=null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver= null;
    }
    trackTitleView= null;
    seekBar= null;

    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;

      action= intent.getAction();
      if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles playlist manager answers. For LOADED and EXPANDED the new list comes from the manager,
   * gets the default repeat and current shuffle mode, is synced with the service, shown, and
   * handed to the service when that was free. LOADED also saves the list again; EXPANDED ends the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action= intent.getAction();

      if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Only hand the list to the service if it is not busy with a different list
        boolean audio_service_needs_update= true;
        // Decided against the old list before it is replaced: the service is updated only if it
        // exists and holds no list or this one, so a service playing another podcast keeps its
        // list.
        if(audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().matches(playlist))
          audio_service_needs_update= false;

        Playlist.RepeatMode repeat_mode= getDefaultRepeatMode();
        Playlist.ShuffleMode shuffle_mode= currentShuffleMode();
        Playlist new_playlist= Podcast24870_PlaylistManager.getCurrentPlaylist();
        if(new_playlist!=null)
        {
          playlist= new_playlist;
          playlist.repeatMode= repeat_mode;
          playlist.shuffleMode= shuffle_mode;

          syncWithServicePlaylist(playlist);
          refreshList();
          savePlaylist();

          if(audio_service_needs_update)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType= PLAYER_TYPE_PODCAST;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        requestPlaylistExpansion();
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean audio_service_needs_update= true;
        if(audioService==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().matches(playlist))
          audio_service_needs_update= false;

        Playlist.RepeatMode repeat_mode= getDefaultRepeatMode();
        Playlist.ShuffleMode shuffle_mode= currentShuffleMode();
        Playlist new_playlist= Podcast24870_PlaylistManager.getCurrentPlaylist();
        if(new_playlist!=null)
        {
          playlist= new_playlist;
          playlist.repeatMode= repeat_mode;
          playlist.shuffleMode= shuffle_mode;

          syncWithServicePlaylist(playlist);
          refreshList();

          if(audio_service_needs_update)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType= PLAYER_TYPE_PODCAST;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshSpinner();
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status_name= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        if(status_name!=null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status= PlaylistStatus.valueOf(status_name);
          switch(status)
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
   * Cache broadcasts: status changes and freshly loaded cache files redraw the rows, deletion of a
   * file from this list shows a toast, and errors show their message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action= intent.getAction();

      if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter= episodeList.getAdapter();
        if(adapter!=null)
          adapter.notifyDataSetChanged();
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String from_uri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if(from_uri!=null && from_uri.length()>0 && playlist!=null)
        {
          playlist.indexOfUri(from_uri);
        }
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
      {
        String uri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if(uri!=null && uri.length()>0 && playlist!=null && playlist.indexOfUri(uri)!=-1)
        {
          Toast.makeText(Podcast24870.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only react to the cache files used by this activity
        if(filename!=null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24870_cache.dat")))
        {
          // A freshly loaded cache needs its flags checked against the disk again.
          startCacheRefresh();

          RecyclerView.Adapter adapter= episodeList.getAdapter();
          if(adapter!=null)
            adapter.notifyDataSetChanged();
        }
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
      {
        String error_string= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if(error_string!=null && error_string.length()>0)
          Toast.makeText(Podcast24870.this, error_string, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Player broadcasts are ignored unless the service holds this list; state changes redraw the
   * rows, position updates move the seek bar and time, and errors go to the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action= intent.getAction();

      if(!isPlaylistPlaying())
      {
        return;
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter a= episodeList.getAdapter();
        if(a!=null)
          a.notifyDataSetChanged();
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar!=null)
        {
          int position= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          showCurrentTime(formatTime(position));
          return;
        }
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
      {
        String error_string= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if(error_string!=null)
          showStatusText(error_string);
      }
    }
  }

  // Brings the cache states of the list's items in line with the files on disk and the player
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Runs off the UI thread over the whole list and stops early when cancelled. Each cached
     * item's available flag is checked against its file on disk, and a DOWNLOADED item not marked
     * available is either marked available or reset to NONE. With a player, queued items restart
     * downloading when allowed, stale PLAYING or STREAMING marks become STOPPED, and the current
     * item takes its state from the player.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
      AudioCacheService cacheService = Podcast24870.this.cacheService;
      boolean needs_refresh= false;

      if(playlist!=null && cacheService!=null)
      {
        boolean is_storage_available= StorageUtils.isExternalStorageAvailable();
        boolean can_download=         StorageUtils.isDownloadAllowed();

        if(audioService!=null)
        {
          boolean is_current_list=  playlist.matches(audioService.getPlaylist());
          // When the service plays another list a blank item stands in; is_current_item then has
          // no effect, since every use also needs is_current_list.
          AudioItem current_item= is_current_list ? audioService.getCurrentItem() : AudioItem.empty();
          int track_count= playlist.size();
          for(int i= 0; i<track_count && !isCancelled(); ++i)
          {
            AudioItem item= playlist.getItem(i);
            if(item!=null)
            {
              String item_uri= item.uri;
              boolean is_current_item= item.isSameAs(current_item);

              if(cacheService.isCached(item_uri))
              {
                CacheItem cached_item= cacheService.getItem(item_uri);
                // If this item thinks it's downloaded, verify
                if(cached_item.available)
                {
                  // For example an item marked available whose file is gone, or whose storage is
                  // unavailable, loses the flag.
                  if(!(is_storage_available && isCachedOnDisk(cached_item.fileName)))
                  {
                    cacheService.setAvailable(item_uri, false);
                    needs_refresh= true;
                  }
                }
                else if(cached_item.status==CacheItem.CacheStatus.DOWNLOADED)
                {
                  if(is_storage_available && isCachedOnDisk(cached_item.fileName))
                    cacheService.setAvailable(item_uri, true);
                  else
                    cacheService.setStatus(item_uri, CacheItem.CacheStatus.NONE);
                  needs_refresh= true;
                }

                CacheItem.CacheStatus status= cached_item.status;
                if(can_download && status==CacheItem.CacheStatus.QUEUED)
                {
                  if(item.isRemote() && !item.type.isLiveStream())
                    cacheService.startDownload(item.uri, false);
                }
                else if((status==CacheItem.CacheStatus.PLAYING || status==CacheItem.CacheStatus.STREAMING) && (!is_current_list || !is_current_item))
                {
                  cacheService.setStatus(item_uri, CacheItem.CacheStatus.STOPPED);
                  needs_refresh= true;
                }
              }

              if(is_current_list && is_current_item)
              {
                CacheItem.CacheStatus status;
                if(audioService.isPlaying())
                {
                  status= audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                }
                else
                {
                  // A current item that is neither playing nor paused keeps its stored status.
                  if(!audioService.isPaused())
                    continue;
                  status= CacheItem.CacheStatus.PAUSED;
                }
                cacheService.setStatus(item_uri, status);
                needs_refresh= true;
              }
            }
          }
        }
        else
        {
          // Without a player only the disk checks run.
          int track_count= playlist.size();
          for(int i= 0; i<track_count && !isCancelled(); ++i)
          {
            AudioItem item= playlist.getItem(i);
            if(item!=null)
            {
              String item_uri= item.uri;

              if(cacheService.isCached(item_uri))
              {
                CacheItem cached_item= cacheService.getItem(item_uri);
                // If this item thinks it's downloaded, verify
                if(cached_item.available)
                {
                  if(is_storage_available && isCachedOnDisk(cached_item.fileName))
                    continue;
                  cacheService.setAvailable(item_uri, false);
                }
                else
                {
                  if(cached_item.status!=CacheItem.CacheStatus.DOWNLOADED)
                    continue;
                  if(is_storage_available && isCachedOnDisk(cached_item.fileName))
                    cacheService.setAvailable(item_uri, true);
                  else
                    cacheService.setStatus(item_uri, CacheItem.CacheStatus.NONE);
                }
                needs_refresh= true;
              }
            }
          }
        }
      }

      return needs_refresh;
    }

    @Override
    protected void onCancelled()
    {
    }

    /**
     * The rows are redrawn only when some status changed and the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean needs_refresh)
    {
      if(!isCancelled() && needs_refresh && episodeList!=null)
      {
        RecyclerView.Adapter a= episodeList.getAdapter();
        if(a!=null)
          a.notifyDataSetChanged();
      }
    }
  }
}
