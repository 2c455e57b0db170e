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
 * Acts as its own click, item-click, context-menu and adapter listener, which is why
 * updatePlaylistView passes this three times when it builds the PlaylistAdapter. Most work depends
 * on the two bound services, so callers check audioService and cacheService for null before use.
 */
public class Podcast24905 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
    {
    /**
     * Static switch read by onCreateItemContextMenu; while true, uncached remote items get the
     * download and download-and-play entries in their context menu.
     */
    private static boolean                            showCacheOptions                     = true;
    /**
     * Shared across instances because it is static; shouldShowAds asks it with the key "none" each
     * time the base activity wants to know whether ads may show.
     */
    private static AndromoActivity.AdGate             adGate                               = new AndromoActivity.AdGate();
    /**
     * Name of the shared cache file selected when the cache service connects; onStart passes the
     * same literal when the service is already bound, and the LOADED broadcast handler accepts
     * this name or the podcast's own cache file.
     */
    static final String                               CACHE_FILENAME                       = "audio_cache.dat";
    /**
     * Last text pushed through setStatusText; it is written to the saved-state bundle under
     * "StatusText" and re-applied in onCreate so an error message survives rotation.
     */
    private String                                    statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every player command in
     * this class goes through it, so it is null-checked before use.
     */
    private AudioService                              audioService;
    private AudioServiceReceiver                      audioServiceReceiver;
    /**
     * Together with cacheBinding this stops onStart from binding the cache service twice; onStop
     * resets both to false after unbinding.
     */
    private boolean                                   cacheBound;
    private boolean                                   cacheBinding;
    /**
     * Live cache service from the binder; onStop nulls it after unbinding, so cache operations
     * between onStop and the next connection fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService                         cacheService;
    private AudioCacheServiceReceiver                 cacheReceiver;
    private SetRingtoneReceiver                       ringtoneReceiver;
    private PlaylistManagerReceiver                   playlistReceiver;
    private LocalBroadcastManager                     broadcastManager;
    /**
     * Most recent cache reconciliation task; a new one replaces it on every service connection and
     * on a matching LOADED broadcast, and onStop cancels whichever is current.
     */
    private CacheRefreshTask                          cacheTask;
    /**
     * Track-info dialog content inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its ScrollView offset, so both depend on the dialog having been
     * created first.
     */
    private View                                      infoView;
    /**
     * Vertical scroll offset of the track-info description; reset to 0 whenever new info is shown,
     * saved under "TrackInfoScrollY" and re-applied by a posted scrollTo once the dialog is laid
     * out.
     */
    int                                               scrollY;
    /**
     * The six track* strings hold what the track-info dialog displays; setTrackInfo or the tag
     * listener writes them, onPrepareDialog hides any section whose string is null or empty, and
     * all six are saved across recreation.
     */
    String                                            trackTitle;
    String                                            trackAlbum;
    String                                            trackArtist;
    String                                            trackYear;
    String                                            trackShoutcast;
    String                                            trackDescription;
    /**
     * Item whose info is being fetched; onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog(3) reads it to pick a fetch task, and it is saved as "GettingTrackInfo" so a
     * recreated activity restarts the fetch.
     */
    AudioItem                                         pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; cleared as soon as a result arrives.
     */
    TrackInfoTask                                     pendingTask;
    /**
     * URI of the last live stream whose metadata came back null or as the shared empty instance;
     * shouldFetchMetadata returns false for it, so asking again for that stream skips the network
     * fetch. Written from the metadata listener and read elsewhere, hence volatile.
     */
    volatile String                                   lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it decides whether
     * onCreate loads from JSON, whether onRestart reloads and whether onStop saves.
     */
    private boolean                                   playlistExpandable;
    /**
     * When true, track 0 starts playing once both the playlist and the audio service are
     * available; whichever of onServiceConnected or updatePlaylistView gets there first consumes
     * it.
     */
    private boolean                                   needsAutoPlay;
    /**
     * Set when the platform asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean                                   retainingInstance;
    protected RecyclerView                            recyclerView;
    protected LinearLayoutManager                     layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the
     * refresh action was removed, which is why progress requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem                                  refreshItem;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu starts
     * the progress when it finds this set, and stopRefreshProgress clears it.
     */
    private boolean                                   startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists, saved
     * across recreation.
     */
    private boolean                                   needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onCreate passes 0 as the playlist's maximum age when it was showing.
     */
    boolean                                           showingTrackInfo;
    /**
     * Playlist shown in the list; it may be replaced by the service's own instance or by one the
     * playlist manager loaded or expanded, so other code should not keep its own reference to it.
     */
    private Playlist                                  playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot                                audioCache;
    /**
     * Seek bar and time view are updated from service position broadcasts and the progress
     * updater; both paths skip the update while seekBar is null.
     */
    private SeekBar                                   seekBar;
    private TextView                                  currentTimeView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop null it so the next status update
     * finds the current view again.
     */
    private TextView                                  trackTitleView;
    /**
     * Theme colour from applyThemeColors, kept unless the caller passes -1.
     */
    private int                                       themeColor;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int                                               shareTextId                          = -1;
    /**
     * Permission flow state: -1 means nothing pending; types 1, 2 and 3 map to ringtone kinds 1, 2
     * and 4. Kept in fields because permission results and dialog callbacks arrive later and must
     * know which track to apply.
     */
    private int                                       pendingPermissionType                = -1;
    private int                                       pendingTrackIndex                    = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode                              playbackMode                         = PlayMode.STREAM;
    /**
     * Single reused Toast so repeated repeat-mode taps replace the visible message instead of
     * queueing one toast per tap.
     */
    private Toast                                     toast                                = null;
    private int                                       backgroundColor                      = -536870913;
    private int                                       foregroundColor                      = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop;
     * serviceBinding marks a bind request in flight so onStart does not issue a second one.
     */
    private boolean                                   serviceBound                         = false;
    private boolean                                   serviceBinding                       = false;
    /**
     * Feature switches for the ringtone, notification and alarm context actions;
     * onContextItemSelected ignores those groups while their switch is false.
     */
    private boolean                                   ringtoneEnabled                      = false;
    private boolean                                   notificationEnabled                  = false;
    private boolean                                   alarmEnabled                         = false;
    /**
     * shareEnabled gates the per-item share entry and its handler; shareMenuEnabled decides
     * whether the options menu keeps the share action.
     */
    private boolean                                   shareEnabled                         = true;
    private boolean                                   shareMenuEnabled                     = true;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick so the time view
     * alternates.
     */
    private boolean                                   blinkVisible                         = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; metadata
     * callbacks post their UI work here.
     */
    private final Handler                             handler                              = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int                                       displayRotation                      = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * either onServiceConnected or updatePlaylistView and then reset to -1.
     */
    private int                                       autoPlayIndex                        = -1;

    /**
     * Reconciles the activity's playlist with the bound audio service when the connection
     * completes.
     */
    private ServiceConnection                         audioConnection                      = new ServiceConnection()
                                                                                           {
                                                                                               // If the service has no playlist or an empty one, it
                                                                                               // is given ours; if it already plays the same
                                                                                               // playlist, the activity adopts the service's
                                                                                               // instance so both share one current index and
                                                                                               // state. A playlist the service holds for something
                                                                                               // else is left alone. Either way the cache task and
                                                                                               // any pending auto-play then run.
                                                                                               @Override
                                                                                               public final void onServiceConnected(ComponentName className, IBinder service)
                                                                                               {
                                                                                                   // The binder exposes the service through serviceRef;
                                                                                                   // get() may return null, which is why the block
                                                                                                   // below checks audioService again before using it.
                                                                                                   audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
                                                                                                   serviceBound = true;

                                                                                                   if ( playlist != null && audioService != null )
                                                                                                       {
                                                                                                       Playlist servicePlaylist = audioService.getPlaylist();

                                                                                                       if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                                                                                                           {
                                                                                                           // Player type 2 is set on every path that hands this
                                                                                                           // screen's playlist to the service, and
                                                                                                           // setActive(true) follows.
                                                                                                           audioService.setPlaylist(playlist);
                                                                                                           audioService.playerType = 2;
                                                                                                           audioService.setActive(true);
                                                                                                           }
                                                                                                       else if ( playlist.isSamePlaylist(servicePlaylist) )
                                                                                                           {
                                                                                                           // Swaps in the service's object rather than copying
                                                                                                           // state, so the adapter below must be pointed at it
                                                                                                           // too or the list would render a stale instance.
                                                                                                           playlist = servicePlaylist;
                                                                                                           audioService.playerType = 2;
                                                                                                           audioService.setActive(true);

                                                                                                           PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                                                                           if ( adapter != null )
                                                                                                               adapter.setPlaylist(servicePlaylist);
                                                                                                           }

                                                                                                       // A fresh task per connection because an AsyncTask
                                                                                                       // can only execute once; it now sees the bound
                                                                                                       // service and can mark the playing item's cache
                                                                                                       // status.
                                                                                                       cacheTask = new CacheRefreshTask();

                                                                                                       if ( cacheTask != null )
                                                                                                           cacheTask.execute();

                                                                                                       // An explicit auto-play index from the intent wins
                                                                                                       // over needsAutoPlay; both flags are cleared so
                                                                                                       // playback starts only once.
                                                                                                       if ( autoPlayIndex >= 0 )
                                                                                                           {
                                                                                                           playTrack(autoPlayIndex);
                                                                                                           autoPlayIndex = -1;
                                                                                                           needsAutoPlay = false;
                                                                                                           }
                                                                                                       else if ( needsAutoPlay )
                                                                                                           {
                                                                                                           playTrack(0);
                                                                                                           needsAutoPlay = false;
                                                                                                           }
                                                                                                       }

                                                                                                   // Rebuilds the menu so goto_current_track, whose
                                                                                                   // visibility needs the service, is re-evaluated now
                                                                                                   // that the service is known.
                                                                                                   supportInvalidateOptionsMenu();
                                                                                               }

                                                                                               // Only the bound flag is cleared here; audioService
                                                                                               // keeps its last reference until onDestroy.
                                                                                               @Override
                                                                                               public final void onServiceDisconnected(final ComponentName className)
                                                                                               {
                                                                                                   serviceBound = false;
                                                                                               }
                                                                                           };

    /**
     * Attaches the audio cache service: selects and merges cache files, shares the service with
     * the adapter and starts a reconciliation pass.
     */
    private ServiceConnection                         cacheConnection                      = new ServiceConnection()
                                                                                           {
                                                                                               // The binder's service reference is used without a
                                                                                               // null check, so the selectCache call depends on the
                                                                                               // binder always carrying a live service.
                                                                                               @Override
                                                                                               public final void onServiceConnected(final ComponentName className, final IBinder binder)
                                                                                               {
                                                                                                   cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
                                                                                                   cacheBound = true;
                                                                                                   // The shared cache file is selected first and this
                                                                                                   // podcast's own cache file is then merged into it;
                                                                                                   // the LOADED broadcast that follows triggers another
                                                                                                   // refresh pass in AudioCacheServiceReceiver.
                                                                                                   cacheService.selectCache(CACHE_FILENAME);
                                                                                                   cacheService.loadAndMerge("Podcast24905_cache.dat");

                                                                                                   // Reactivates the player when it is already playing
                                                                                                   // this playlist, so it stays marked active after the
                                                                                                   // cache comes back.
                                                                                                   if ( audioService != null && playlist != null )
                                                                                                       {
                                                                                                       Playlist servicePlaylist = audioService.getPlaylist();
                                                                                                       if ( playlist.isSamePlaylist(servicePlaylist) )
                                                                                                           audioService.setActive(true);
                                                                                                       }

                                                                                                   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                                                                   if ( adapter != null )
                                                                                                       adapter.setCache(cacheService);

                                                                                                   // Reconciles cache state now that cacheService is
                                                                                                   // set, since the task does nothing while it is null.
                                                                                                   cacheTask = new CacheRefreshTask();

                                                                                                   if ( cacheTask != null )
                                                                                                       cacheTask.execute();
                                                                                               }

                                                                                               // Clears the bound flag and detaches the cache from
                                                                                               // the adapter so rows stop reading a disconnected
                                                                                               // service. cacheService itself keeps its last value
                                                                                               // until onStop.
                                                                                               @Override
                                                                                               public final void onServiceDisconnected(final ComponentName className)
                                                                                               {
                                                                                                   cacheBound = false;
                                                                                                   audioCache = null;

                                                                                                   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                                                                   if ( adapter != null )
                                                                                                       adapter.setCache((CacheSnapshot) null);
                                                                                               }
                                                                                           };

    /**
     * Each tick toggles the current-time view between visible and invisible; because blinkVisible
     * starts false, the first tick hides it. Nothing happens while the view has not been looked
     * up.
     */
    private BlinkTimer                                blinker                              = new BlinkTimer(new Runnable()
                                                                                           {
                                                                                               @Override
                                                                                               public final void run()
                                                                                               {
                                                                                                   if ( currentTimeView != null )
                                                                                                       {
                                                                                                       currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                                                                       blinkVisible = !blinkVisible;
                                                                                                       }
                                                                                               }
                                                                                           });

    /**
     * Copies the service position onto the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so it stops by itself after pause or stop.
     */
    private Runnable                                  progressUpdater                      = new Runnable()
                                                                                           {
                                                                                               @Override
                                                                                               public final void run()
                                                                                               {
                                                                                                   if ( audioService == null || seekBar == null )
                                                                                                       return;

                                                                                                   int position = audioService.getPosition();

                                                                                                   // A position of -1 means the service has none; the
                                                                                                   // label then reads "0:00" instead of a formatted
                                                                                                   // time, though the bar still receives -1.
                                                                                                   if ( position != -1 )
                                                                                                       {
                                                                                                       seekBar.setProgress(position);
                                                                                                       currentTimeText(TimeFormatter.format(position));
                                                                                                       }
                                                                                                   else
                                                                                                       {
                                                                                                       seekBar.setProgress(position);
                                                                                                       currentTimeText("0:00");
                                                                                                       }

                                                                                                   if ( audioService.isPlaying() )
                                                                                                       seekBar.postDelayed(progressUpdater, 1000);
                                                                                               }
                                                                                           };

    /**
     * Collapses the refresh action view and clears the deferred flag, so a later
     * onCreateOptionsMenu will not restart the progress indicator.
     */
    private void stopRefreshProgress()
        {
        if ( refreshItem != null )
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

        startProgressWhenReady = false;
        }

    /**
     * The playlist object is handed over through the manager's static slot before the SAVE intent
     * starts, because the intent carries only the target filename, not the playlist.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.action.SAVE",
                null, this, Podcast24905_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24905_playlist.json");
        Podcast24905_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * With flags 0, the platform returns an existing PendingIntent unchanged when one matches the
     * same intent and request code; its extras are not replaced. Callers pass a new code from
     * RequestCodes each time, so a different track index is not dropped.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
        {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
        }

    /**
     * Builds the intent that makes AudioService play one track of this podcast: index, player type
     * 2, the playlist id when a playlist is given, the manager's action prefix, an optional title
     * and a nested pending LOAD intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
        {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        // With no playlist the PLAYLIST_ID extra is left out altogether rather than sent as a
        // placeholder.
        if ( playlist != null )
            {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
            }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24905_PlaylistManager.getActionPrefix());

        // An empty title is left out, so the service sees the TITLE extra only when it has text.
        if ( title != null && !title.isEmpty() )
            {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
            }

        // The service also receives a pending LOAD intent for the same JSON file that savePlaylist
        // writes. Its request code comes from RequestCodes, so it does not collide with
        // the play PendingIntent.
        Intent loadIntent = Podcast24905_PlaylistManager.createLoadIntent(context, "Podcast24905_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
        }

    /**
     * Builds the text wrapped in R.string.listening_to: the title, any artist, album and formatted
     * date in brackets, then the item's URI. For title "Grace", artist "Ann", no album and a date,
     * the inner text is "Grace (Ann, <date>) " followed by the URI; with only an album it is
     * "Grace (Album) " plus the URI. A null item or one with no title and no URI gives an empty
     * inner text.
     */
    private String getShareText(AudioItem item)
        {
        String text = "";

        if ( item != null )
            {
            String title = item.title;

            if ( title != null && title.length() > 0 )
                {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;

                // The bracketed part is added only when at least one detail exists; a title alone
                // becomes "title " plus the URI.
                if ( hasArtist || hasAlbum || hasDate )
                    {
                    String details = title + " (";
                    Date date;

                    // Commas go only between details: artist first, then album, then date. An
                    // album without an artist starts the bracket itself, and a lone date also
                    // starts it with no leading comma.
                    if ( hasArtist )
                        {
                        details = details + artist;

                        if ( hasAlbum )
                            details = details + ", " + album;

                        if ( hasDate )
                            {
                            // DateParser turns the stored date string into a Date that DateUtils
                            // renders as an abbreviated date in the user's locale.
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    else if ( !hasAlbum )
                        {
                        if ( hasDate )
                            {
                            date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    else
                        {
                        details = details + album;

                        if ( hasDate )
                            {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                    title = details + ")";
                    }

                // The title is non-empty at this point, so a single space separates it from the
                // URI.
                text = ( title.length() > 0 ? title + " " : title ) + item.uri;
                }
            else
                {
                // With no title, the share text is just the URI when one is present; otherwise it
                // stays empty.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 )
                    text = item.uri;
                }
            }

        return getString(R.string.listening_to, text);
        }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * maximum age extra; onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000) on a fresh start and
     * 0 while the track-info dialog is showing or being restored. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
        {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.action.LOAD",
                null, this, Podcast24905_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24905_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        }

    /**
     * OK and Cancel share one listener, which tells them apart by which (-1 is
     * DialogInterface.BUTTON_POSITIVE, -2 BUTTON_NEGATIVE); the cancel listener covers back-press
     * and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
        {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
        }

    /**
     * Clears the pending fetch state at once, then posts the UI work: drop the progress dialog,
     * fill the info fields, reset the scroll and show the info dialog. removeDialog rather than
     * dismissDialog means dialog 3 is rebuilt the next time it is shown.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 metadata)
        {
        pendingTask = null;
        pendingItem = null;

        if ( handler != null )
            {
            handler.post(new Runnable()
                {
                @Override
                public final void run()
                    {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                    }
                });
            }
        }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. A null or empty message skips the toast, which is
     * how the options-menu repeat items change mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
        {
        if ( audioService != null )
            audioService.setRepeatMode(mode);

        if ( playlist != null )
            playlist.repeatMode = mode;

        SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if ( sharedPreferences != null )
            {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null )
                {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
                }
            }

        if ( message != null && message.length() > 0 && message != null && message.length() > 0 )
            {
            // The toast is created once with empty text and its text replaced on each later call.
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if ( toast != null )
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * Fills the fields onPrepareDialog(2) shows for a stream item. Metadata is compared by
     * identity with TrackInfo2.empty(), so only the shared empty instance, or null, counts as
     * having nothing.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
        {
        String shoutcast;

        if ( metadata != null && metadata != TrackInfo2.empty() )
            {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended under the item title with a blank line between
            // them; for item "Radio" and song "Hymn" the title becomes "Radio", an empty line,
            // then "Hymn".
            trackTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Stream status block: online or offline, current and unique listeners, peak, maximum
            // and bitrate, one per line, each from a string resource.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
            }
        else
            {
            trackTitle = item.title;
            shoutcast = "";
            }

        // Artist, album and year are emptied for streams so onPrepareDialog hides those sections;
        // only title, shoutcast status and description can show.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        }

    /**
     * False for a null URL or for the stream whose last lookup failed, so onPrepareDialog(3) shows
     * empty metadata instead of fetching again.
     */
    private boolean shouldFetchMetadata(String url)
        {
        return url != null && !url.equals(lastBadHtml);
        }

    /**
     * Reads the field once into a local so the null check and the getFilePath call use the same
     * instance; false when the cache service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String filename)
        {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
        }

    /**
     * Stores type and index before anything else because the rationale dialog and
     * onRequestPermissionsResult read them back later. Without the storage permission it shows a
     * rationale or requests it directly, using the type as request code; with the permission
     * already granted it sets the ringtone now and clears the pending state.
     */
    private void checkStoragePermission(int type, int index)
        {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) when granted, so any
        // other value starts the request flow.
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 )
            {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") )
                {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                                {
                                switch ( which )
                                    {
                                    case -2:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case -1:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to ringtone kinds.
                                        ActivityCompat.requestPermissions(Podcast24905.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                                {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                }
                            });
                // Returns without clearing the pending state; the dialog or the permission result
                // clears it.
                return;
                }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
            }

        // Type 3 maps to ringtone kind 4, the value getRingtoneTypeName treats as alarm; types
        // outside 1 to 3 set nothing.
        switch ( type )
            {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
            }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        }

    /**
     * Stores the text even when no title view is found, so the saved-state bundle still carries
     * it.
     */
    private void setStatusText(String text)
        {
        statusText = text;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if ( trackTitleView != null )
            trackTitleView.setText(text);
        }

    /**
     * Hands newPlaylist to the service while keeping the service's position. When the service's
     * playlist is not the activity's current one but is the same logical playlist as newPlaylist,
     * the service's current track index is carried over; when it belongs to a different playlist,
     * the method returns and the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        if ( audioService != null && newPlaylist != null )
            {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null )
                {
                Playlist.prepare();

                if ( !servicePlaylist.matches((Object) playlist) )
                    {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                        return;

                    // The service's index is reused when the same item still sits there; otherwise
                    // the item is searched by identity and then by URI. Example: the service is on
                    // index 3, a refresh inserts an episode at the top, so index 3 now holds
                    // another item and the search finds the playing one at 4.
                    int index = servicePlaylist.getCurrentIndex();

                    // Find the service's current track in the new playlist
                    if ( index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) )
                        {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null )
                            {
                            index = newPlaylist.indexOf(current);
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        else
                            {
                            index = -1;
                            }
                        }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                    }

                // Copies the service's playback state so context menus built from
                // playlist.playbackState match the player.
                newPlaylist.playbackState = audioService.getState();
                }

            // Also reached when the service had no playlist at all, in which case newPlaylist is
            // handed over without index or state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
            }
        }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult picks the flow up again, and any refusal
     * or cancel clears the pending state.
     */
    private void requestWriteSettings(int type, int index)
        {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                    {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                        {
                        switch ( which )
                            {
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                return;
                                }
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                        {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        }
                    });
        }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony when setting a phone ringtone. Each failure shows its own toast;
     * success hands the item, the playlist folder and the kind to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType)
        {
        if ( isExternalStorageMounted() )
            {
            if ( playlist != null )
                {
                AudioItem item;
                if ( playlist.isValidIndex(index) )
                    item = playlist.getItem(index);
                else
                    item = null;

                if ( item != null )
                    {
                    if ( item.type.isLiveStream() )
                        {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                        }

                    // Only the phone ringtone kind 1 needs telephony; notification and alarm
                    // sounds go ahead on devices without a phone radio.
                    if ( !hasTelephony() && ringtoneType == 1 )
                        {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                        }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                    }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
                }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
            }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    /**
     * The playlist's current index is set first, even if nothing ends up playing, so the list
     * highlights the chosen row. Playback starts only when the adapter returns an item and the
     * service is bound; saved cache progress of 0 or more is passed as SEEK_TO so a partly heard
     * episode resumes.
     */
    private void playTrack(int index)
        {
        if ( playlist != null )
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if ( adapter != null )
            item = (AudioItem) adapter.getItem(index);
        else
            item = null;

        if ( item != null && audioService != null )
            {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Starting the service before binding keeps it running independently of this
            // activity's binding, so playback continues after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if ( cacheService != null )
                {
                int position = cacheService.getProgress(item.uri);
                if ( position >= 0 )
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }

            startService(intent);
            // Forces setStatusText to look the title view up again.
            trackTitleView = null;

            // When the service was not bound yet, the play intent doubles as the bind intent.
            if ( !serviceBound )
                {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

    /**
     * Maps ringtone kinds to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
        {
        int resId;

        if ( ringtoneType != 4 )
            {
            switch ( ringtoneType )
                {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        else
            {
            resId = R.string.alarm_sound;
            }

        return getString(resId);
        }

    /**
     * Looks the time view up on first use; nothing happens if the layout has no such view.
     */
    private void currentTimeText(String text)
        {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if ( currentTimeView != null )
            currentTimeView.setText(text);
        }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A builder
     * playlist with path, source, modes and item class is published first, then the intent
     * supplies the file, title, description and type arrays plus the JSON filename. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24905_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24905/podcast_playlist_407387_214224_24905";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905_Episode";
        // Published before startService so the manager finds the template playlist when it handles
        // the EXPAND action.
        Podcast24905_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24905_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24905_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24905_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24905_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24905_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
        }

    /**
     * Creates the adapter on first call, otherwise re-points it at the current playlist and cache,
     * then restores the saved scroll position. Auto-play then fires only when the service is
     * stopped, or paused on another playlist: && binds tighter than ||, so a service paused on
     * this same playlist keeps its paused track.
     */
    private void updatePlaylistView()
        {
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
            {
            // cacheService may still be null here; the cache connection supplies it to the adapter
            // later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24905));
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                {
                adapter.setPlaylist(playlist);
                if ( cacheService != null )
                    adapter.setCache(cacheService);
                }
            }

        restoreListPosition();

        if ( playlist != null && audioService != null )
            {
            if ( autoPlayIndex >= 0 )
                {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrack(autoPlayIndex);
                // Cleared whether or not a track started, so a later update never replays the
                // intent's track.
                autoPlayIndex = -1;
                }
            else
                {
                // Returns early because there is nothing to auto-play; needsAutoPlay is already
                // false on this path.
                if ( !needsAutoPlay )
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrack(0);
                }

            needsAutoPlay = false;
            }
        }

    /**
     * Supplies the shuffle mode stamped onto every playlist built in onCreate or expandPlaylist or
     * adopted from the manager, and the one the shuffle indicator click compares against.
     */
    private Playlist.ShuffleMode getShuffleMode()
        {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if ( mode == null )
            {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        return mode;
        }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's private preferences,
     * defaulting to the first row.
     */
    private void restoreListPosition()
        {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if ( preferences != null )
            {
            int position = preferences.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(position);
            }
        }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible or an empty list) saved as
     * 0. The playlist's playback state name and current index are stored alongside it, and the
     * synchronous commit keeps them written before the activity pauses.
     */
    private void saveListPosition()
        {
        if ( layoutManager != null )
            {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 )
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null )
                {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                    {
                    editor.putInt("listIndex", firstVisible);
                    if ( playlist != null )
                        {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    editor.commit();
                    }
                }
            }
        }

    /**
     * True only when the service is bound and its playlist is the same logical playlist as the one
     * shown; the prev and next buttons and AudioServiceReceiver use it to decide whether the
     * service's state concerns this screen.
     */
    private boolean isServicePlaylist()
        {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so the check reports true
     * without asking Settings.
     */
    private boolean canWriteSettings()
        {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service is treated as
     * having telephony, so only a known radio-less device is refused.
     */
    private boolean hasTelephony()
        {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
        }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when shared
     * storage is readable and writable.
     */
    private static boolean isExternalStorageMounted()
        {
        return "mounted".equals(Environment.getExternalStorageState());
        }

    /**
     * Expands the refresh action view now if the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshProgress()
        {
        boolean pending;

        if ( refreshItem != null )
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
            }
        else
            {
            pending = true;
            }

        startProgressWhenReady = pending;
        }

    /**
     * Negative indexes are ignored. The episode screen gets the index and reads the playlist from
     * the manager's static slot, so setCurrentPlaylist must run before the launch; CLEAR_TOP
     * reuses an open episode screen, and the launch is handed to AdLoader.showInterstitial wrapped
     * in an IntentLauncher.
     */
    @Override
    public final void onItemClick(int index)
        {
        if ( index < 0 )
            return;

        Intent intent = new Intent(this, Podcast24905_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24905_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }

    /**
     * Only the theme colour is kept, and only when the caller passes something other than -1.
     */
    @Override
    protected final void applyThemeColors(int themeColor, int textColor)
        {
        if ( themeColor != -1 )
            this.themeColor = themeColor;
        }

    /**
     * Builds the per-track menu; the group id names the action for onContextItemSelected and the
     * item id carries the track index. Remote items that are not local files and not yet cached
     * get download, stream and transport entries driven by their cache status; other items get
     * play, pause, stop and rewind from the playlist state plus delete when cached. Nothing except
     * the header and share is added while the cache service is unbound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
        {
        if ( playlist != null && playlist.isValidIndex(index) )
            {
            AudioItem item = playlist.getItem(index);

            if ( item != null )
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ( cacheService != null )
                {
                // Starts true and is cleared unless the service plays this playlist and the index
                // is its current track.
                boolean isCurrentTrack = true;

                if ( item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri) )
                    {
                    if ( showCacheOptions )
                        {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Downloads are offered unless the item is queued, downloading, downloaded
                        // or playing. A STREAMING item still gets plain download (group 12) but
                        // not download-and-play (group 11), since it is already playing.
                        boolean canDownload = cacheService != null && ( status = cacheService.getStatus(uri) ) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if ( canDownload )
                            {
                            if ( cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING )
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                            }
                        }

                    String uri = item.uri;
                    if ( cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING )
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    String streamUri = item.uri;
                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a queued item can still be streamed.
                    boolean canStream = cacheService != null && ( status = cacheService.getStatus(streamUri) ) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if ( canStream )
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    if ( !( audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) || !playlist.isCurrentIndex(index) )
                        isCurrentTrack = false;

                    if ( isCurrentTrack && audioService.isPlaying() )
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    // Stop and rewind appear for the current track while playing or paused, rewind
                    // only once the position is past 0; for any other track, rewind appears only
                    // when the cache service holds saved progress above 0.
                    if ( isCurrentTrack && ( audioService.isPlaying() || audioService.isPaused() ) )
                        {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if ( audioService != null && audioService.getPosition() > 0 )
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    else if ( cacheService.getProgress(item.uri) > 0 )
                        {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                else
                    {
                    if ( !( audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) || !playlist.isCurrentIndex(index) )
                        isCurrentTrack = false;

                    // The playlist's stored state is used instead of asking the service;
                    // syncServicePlaylist copies it from the player.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered everywhere except on the current track while it is playing.
                    if ( !isCurrentTrack || state != AudioService.PlaybackState.Playing )
                        menu.add(15, index, 0, R.string.audio_context_menu_play);

                    if ( isCurrentTrack )
                        {
                        // Pause also appears while Preparing, so a track that has not started yet
                        // can be stopped from starting.
                        if ( state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing )
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);

                        if ( state != AudioService.PlaybackState.Stopped )
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if ( audioService != null && audioService.getPosition() > 0 )
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    else if ( cacheService.getProgress(item.uri) > 0 )
                        {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }

                    // Delete is offered only for items the cache already holds.
                    if ( item != null && cacheService.isCached(item.uri) )
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }

            // Share is added outside the cache block, so it appears even when the cache service is
            // unbound.
            if ( shareEnabled )
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    @Override
    protected final boolean isHomeActivity()
        {
        return false;
        }

    /**
     * Reads the class list from the activity_000_classes string array resource.
     */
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
        return getString(R.string.Podcast24905_activity_title);
        }

    /**
     * Delegates to the shared static gate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
        {
        return adGate.isAllowed(this, "none");
        }

    @Override
    protected final void setContentLayout()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Adds a banner to contentAdLayout after the base class's ad loading; onCreate loads the same
     * banner as well.
     */
    @Override
    public final void loadAds()
        {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held and an action is pending, the flow continues to the storage check;
     * otherwise the pending action is dropped. Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if ( requestCode == 50 )
            {
            if ( canWriteSettings() )
                {
                if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            else
                {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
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
     * Handles the transport buttons and the repeat indicator. Prev and next move the service when
     * it plays this playlist; otherwise they only move the local playlist cursor and redraw the
     * list without starting playback.
     */
    @Override
    public void onClick(View view)
        {
        if ( view == null )
            return;

        int id = view.getId();

        if ( id == R.id.play )
            {
            if ( audioService != null )
                {
                // Play hands the service this playlist and asks it to start the current index, or
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24905");
                }
            }
        else if ( id == R.id.pause )
            {
            if ( audioService != null )
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        else if ( id == R.id.stop )
            {
            if ( audioService != null )
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        else if ( id == R.id.prev )
            {
            if ( isServicePlaylist() )
                {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
                }

            if ( playlist != null )
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
                }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if ( id == R.id.next )
            {
            if ( isServicePlaylist() )
                {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
                }

            if ( playlist != null )
                {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
                }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if ( id == R.id.indicator_shuffle )
            {
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                return;
                }

            }
        else if ( id == R.id.indicator_repeat )
            {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast at each step;
            // with no playlist the current mode counts as OFF, so a tap sets ONE_TRACK on the
            // service only.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( mode )
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    /**
     * The item id is the track index set by onCreateItemContextMenu, and -1 goes straight to the
     * base class. Handled groups return true and unknown ones fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int itemId = item.getItemId();
        if ( itemId == -1 )
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 starts the track-info flow: showDialog(3) shows the progress dialog, and its
        // onPrepareDialog launches the fetch for pendingItem.
        if ( groupId == 6 )
            {
            if ( playlist != null )
                {
                AudioItem selected = playlist.getItem(itemId);
                if ( selected != null )
                    {
                    pendingItem = selected;
                    showDialog(3);
                    }
                }
            return true;
            }

        switch ( groupId )
            {
            // Ringtone kinds need the system write-settings permission before the storage check;
            // without it requestWriteSettings asks first and onActivityResult resumes the chain.
            // Groups 2 and 3 follow the same path for notification and alarm sounds.
            case 1:
                if ( ringtoneEnabled )
                    {
                    if ( canWriteSettings() )
                        {
                        checkStoragePermission(1, itemId);
                        break;
                        }
                    requestWriteSettings(1, itemId);
                    }
                break;
            case 2:
                if ( notificationEnabled )
                    {
                    if ( canWriteSettings() )
                        {
                        checkStoragePermission(2, itemId);
                        break;
                        }
                    requestWriteSettings(2, itemId);
                    }
                break;
            case 3:
                if ( alarmEnabled )
                    {
                    if ( canWriteSettings() )
                        {
                        checkStoragePermission(3, itemId);
                        break;
                        }
                    requestWriteSettings(3, itemId);
                    }
                break;
            case 4:
                if ( shareEnabled )
                    {
                    Intent intent = null;
                    if ( playlist != null )
                        {
                        AudioItem selected = playlist.getItem(itemId);
                        if ( selected != null )
                            {
                            String text = getShareText(selected);
                            // The share text is normally non-empty; if it were empty the app name
                            // is shared in its place.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, shareTextId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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

                    if ( intent != null )
                        startActivity(intent);
                    }
                break;
            // Download and play: the pending play intent is built first, with a fresh request
            // code, then the download starts with it. Without a bound cache service a DOWNLOAD
            // intent carries the same pending intent and AUTOPLAY true to AudioCacheService.
            case 11:
                if ( playlist != null )
                    {
                    AudioItem selected = playlist.getItem(itemId);
                    if ( selected != null && selected.isRemote() && !selected.type.isLiveStream() )
                        {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
                        // A null pending intent skips the download and shows the audio-service
                        // error toast instead.
                        if ( playIntent != null )
                            {
                            if ( cacheService != null )
                                {
                                cacheService.startDownloadWithAutoplay(selected.uri, false, true, playIntent);
                                }
                            else
                                {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                                }

                            Analytics.logEvent("Podcast", "Play", "Podcast24905");
                            break;
                            }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                break;
            // Plain download: through the bound service when available, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if ( playlist != null )
                    {
                    AudioItem selected = playlist.getItem(itemId);
                    if ( selected != null && selected.isRemote() && !selected.type.isLiveStream() )
                        {
                        if ( cacheService == null )
                            {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                            }
                        cacheService.startDownload(selected.uri, false);
                        }
                    }
                break;
            // Cancel works only through a bound cache service; without one the request is dropped.
            case 13:
                if ( playlist != null && cacheService != null )
                    {
                    AudioItem selected = playlist.getItem(itemId);
                    if ( selected != null )
                        cacheService.cancelDownload(selected.uri);
                    }
                break;
            // Stream and play both go through playTrack; the service decides whether the source is
            // remote or cached.
            case 14:
            case 15:
                playTrack(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24905");
                break;
            // Pause and stop act only when the chosen row is the service's current track in this
            // playlist, so they never touch another podcast's playback.
            case 16:
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) )
                    {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                break;
            case 17:
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) )
                    {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                break;
            // Rewind on the playing track seeks the player to 0 and clears saved progress; on any
            // other track only the saved progress is zeroed, which needs the cache service. The
            // list is redrawn only if something was rewound.
            case 18:
                if ( audioService != null && playlist != null )
                    {
                    boolean rewound = false;
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) )
                        {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if ( cacheService != null )
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                        }
                    else if ( cacheService != null )
                        {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                        }

                    if ( rewound )
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                        }
                    }
                break;
            // Delete goes through the bound cache service, or through a DELETE intent to
            // AudioCacheService when unbound.
            case 19:
                if ( playlist != null )
                    {
                    AudioItem selected = playlist.getItem(itemId);
                    if ( selected != null )
                        {
                        if ( cacheService == null )
                            {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                            break;
                            }
                        cacheService.deleteItem(selected.uri);
                        }
                    }
                break;
            default:
                return super.onContextItemSelected(item);
            }

        return true;
        }

    /**
     * Sets up the list, restores dialog and progress state, reads any auto-play index, then picks
     * the playlist source. If the manager is idle, an expandable playlist is loaded from JSON and
     * a plain one is built from resources and shown at once; if the manager is busy, its broadcast
     * will deliver the playlist and only the flags and spinner are set here.
     */
    @Override
    public void onCreate(Bundle bundle)
        {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24905_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if ( bundle != null )
            {
            // The dialog flag is restored, and a pending fetch item also counts as restoring, so
            // the playlist load below uses a maximum age of 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if ( pendingItem != null )
                restoringTrackInfo = true;

            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if ( statusText != null )
                setStatusText(statusText);

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            }
        else
            {
            restoringTrackInfo = false;
            }

        Intent intent = getIntent();
        if ( intent != null )
            {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
            }

        // Auto-play of track 0 stays off; only an explicit AutoPlayTrack extra starts playback on
        // open.
        needsAutoPlay = false;

        if ( !Podcast24905_PlaylistManager.isLoadingOrExpanding(this) )
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24905_track_types, R.array.Podcast24905_track_files);

            if ( playlistExpandable )
                {
                needRefreshAction = true;
                // A fresh start loads with DateUtils.DAY_IN_MILLIS (86,400,000) as maximum age;
                // while track info is showing or being restored it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                }
            else
                {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24905/podcast_playlist_407387_214224_24905";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast24905_track_files,
                        R.array.Podcast24905_track_titles, R.array.Podcast24905_track_descriptions,
                        R.array.Podcast24905_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905_Episode";
                playlist = resourceBuilder.build();
                updatePlaylistView();
                }
            }
        else
            {
            // Only a fresh start recomputes the expandable flags; after recreation the restored
            // values stand.
            if ( bundle == null )
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24905_track_types,
                        R.array.Podcast24905_track_files);

            if ( Podcast24905_PlaylistManager.isExpanding(this) )
                startRefreshProgress();
            }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if ( defaultDisplay != null )
            displayRotation = defaultDisplay.getRotation();
        }

    /**
     * Dialog 2 shows track info in an inflated view kept in infoView; its OK and cancel listeners
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * pending fetch and removes the dialog so it is rebuilt next time. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog;

        switch ( id )
            {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                                {
                                showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public final void onCancel(DialogInterface di)
                                {
                                showingTrackInfo = false;
                                }
                            }).create();
                break;
            case 3:
                {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public final void onCancel(DialogInterface di)
                        {
                        if ( pendingTask != null )
                            {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
     * Share is forced into the action bar when enabled (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) and
     * removed otherwise. The refresh item is kept only for expandable playlists, and any progress
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if ( shareMenuEnabled )
            {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null )
                {
                item.setShowAsAction(2);
                if ( item != null )
                    {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        if ( needRefreshAction )
            {
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady )
                startRefreshProgress();
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.createOptionsMenu(menuInflater, menu);
        }

    /**
     * Cancels a running metadata fetch so its callback does not post dialog work for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy()
        {
        if ( pendingTask != null )
            {
            pendingTask.cancel(true);
            pendingTask = null;
            }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
        }

    /**
     * goto_current_track opens the episode screen only when the service plays this playlist with a
     * current index, otherwise toasts. Refresh saves the list position before expanding, and the
     * repeat items change mode without a toast when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch ( item.getItemId() )
            {
            case R.id.goto_current_track:
                {
                if ( playlist != null && audioService != null )
                    {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if ( samePlaylist && currentIndex != -1 )
                        {
                        Intent intent = new Intent(this, Podcast24905_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24905_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                        }
                    }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
                }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24905");
                return true;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                    }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                    }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                    }
                break;
            // Share prefers the service's now-playing text plus its current item's URI while the
            // service is active, skipping the no_track placeholder; otherwise it shares the
            // playlist's current item, and falls back to the app name when nothing yields text.
            case R.id.share:
                {
                String text = "";

                if ( audioService != null && audioService.isActive() )
                    {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)) )
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null )
                        {
                        if ( text.length() > 0 )
                            text = text + " ";
                        text = text + current.uri;
                        }
                    }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                    text = getShareText(playlist.getCurrentItem());
                    }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, shareTextId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                return true;
                }
            case R.id.shuffle_mode_off:
                {
                break;
                }
            case R.id.shuffle_mode_on:
                {
                break;
                }
            case R.id.stop:
                if ( audioService != null )
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            default:
                break;
            }

        return super.onOptionsItemSelected(item);
        }

    /**
     * Saving the list position here means the next updatePlaylistView restores the same row.
     */
    @Override
    public void onPause()
        {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
        }

    /**
     * Dialog 2 fills each section from the track* fields and hides any whose text is empty. Dialog
     * 3 starts the metadata fetch that fits pendingItem: stream status for live streams, tags from
     * an asset file descriptor for assets, tags from the URI for everything else. Without a
     * pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        if ( id == 2 )
            {
            if ( showingTrackInfo && infoView != null )
                {
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if ( titleView != null )
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if ( trackArtist != null && trackArtist.length() > 0 )
                    {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.VISIBLE);
                    if ( artistText != null )
                        {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.GONE);
                    if ( artistText != null )
                        artistText.setVisibility(View.GONE);
                    }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if ( trackAlbum != null && trackAlbum.length() > 0 )
                    {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.VISIBLE);
                    if ( albumText != null )
                        {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.GONE);
                    if ( albumText != null )
                        albumText.setVisibility(View.GONE);
                    }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if ( trackYear != null && trackYear.length() > 0 )
                    {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.VISIBLE);
                    if ( yearText != null )
                        {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.GONE);
                    if ( yearText != null )
                        yearText.setVisibility(View.GONE);
                    }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ( trackShoutcast != null && trackShoutcast.length() > 0 )
                    {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcastText != null )
                        {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility(View.GONE);
                    }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if ( trackDescription != null && trackDescription.length() > 0 )
                    {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.VISIBLE);
                    if ( descriptionText != null )
                        {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted because the view has no laid-out height
                        // yet, so scrollTo would clamp to 0.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if ( scrollView != null )
                            {
                            // Restore the scroll position after layout
                            scrollView.post(new Runnable()
                                {
                                @Override
                                public final void run()
                                    {
                                    scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        return;
                        }
                    }
                else
                    {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.GONE);
                    if ( descriptionText != null )
                        descriptionText.setVisibility(View.GONE);
                    }
                return;
                }
            }
        else if ( id == 3 )
            {
            final AudioItem selected = pendingItem;

            if ( selected != null )
                {
                if ( selected.type.isLiveStream() )
                    {
                    // Live streams fetch server status unless this URL failed last time, in which
                    // case the dialog opens at once with the shared empty metadata.
                    if ( shouldFetchMetadata(selected.uri) )
                        {
                        pendingItem = selected;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
                            {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata)
                                {
                                // A null or empty result marks the URL as bad so the next request
                                // for it skips the fetch.
                                if ( metadata == null || metadata == TrackInfo2.empty() )
                                    lastBadHtml = selected.uri;
                                onTrackInfoReady(selected, metadata);
                                }
                            };
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(selected.uri);
                        return;
                        }

                    onTrackInfoReady(selected, TrackInfo2.empty());
                    return;
                    }

                // Tag results are applied on the handler thread; the dialog title falls back to
                // the item title when the tag title is empty, and the shoutcast section stays
                // blank.
                pendingItem = selected;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info)
                        {
                        pendingTask = null;
                        pendingItem = null;

                        if ( handler != null )
                            {
                            handler.post(new Runnable()
                                {
                                @Override
                                public final void run()
                                    {
                                    removeDialog(3);
                                    trackTitle = info.title != null && info.title.length() > 0 ? info.title : selected.title;
                                    trackAlbum = info.album;
                                    trackArtist = info.artist;
                                    trackYear = info.year;
                                    trackShoutcast = "";
                                    trackDescription = selected.description;
                                    scrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                if ( selected.isAsset() )
                    {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try
                        {
                        String uri = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the item URI, e.g. folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder uses
                        // the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                        }
                    catch ( IOException e )
                        {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if ( handler != null )
                            {
                            handler.post(new Runnable()
                                {
                                @Override
                                public final void run()
                                    {
                                    removeDialog(3);
                                    setTrackInfo(selected, null);
                                    scrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    }
                                });
                            }
                        return;
                        }
                    }

                RemoteInfoTask streamTask = new RemoteInfoTask(tagListener);
                pendingTask = streamTask;
                streamTask.execute(selected.uri);
                return;
                }

            // Posted so the dialog is removed after the current prepare call has finished.
            if ( handler != null )
                {
                handler.post(new Runnable()
                    {
                    @Override
                    public final void run()
                        {
                        removeDialog(3);
                        }
                    });
                }
            }
        }

    /**
     * goto_current_track is visible only while the service plays this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ( item != null )
            {
            Playlist current = playlist;
            boolean visible = false;
            if ( current != null && audioService != null )
                {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if ( samePlaylist && currentIndex != -1 )
                    visible = true;
                }
            item.setVisible(visible);
            }

        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Request codes 1, 2 and 3 come from checkStoragePermission; grantResults[0] == 0 means
     * granted and an empty array counts as refused. The pending state is cleared afterwards in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        switch ( requestCode )
            {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == 0 )
                    setAsRingtone(pendingTrackIndex, 1);
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == 0 )
                    setAsRingtone(pendingTrackIndex, 2);
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == 0 )
                    setAsRingtone(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        }

    /**
     * Only expandable playlists are refreshed on return: a status of EXPANDED expands again, SAVED
     * reloads with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        if ( playlistExpandable )
            {
            AdLoader.reset();
            PlaylistStatus status = Podcast24905_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
                {
                expandPlaylist();
                return;
                }
            if ( status == PlaylistStatus.SAVED )
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
        {
        super.onRestoreInstanceState(bundle);
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * Saves the pending fetch item, dialog state, track info, progress and flags under the keys
     * onCreate reads back. The info dialog's scroll offset is read from its live ScrollView only
     * while the dialog shows; otherwise no offset is stored and onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
        {
        super.onSaveInstanceState(bundle);

        if ( pendingItem != null )
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && infoView != null )
            {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
                {
                scrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", scrollY);
                }
            }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        }

    /**
     * Binds the audio service unless already bound or binding, and starts plus binds the cache
     * service, which keeps running after onStop unbinds because it was started. If the cache
     * service is still bound, its cache files are reselected and merged again. Receivers are
     * created and registered only when absent, matching onStop which unregisters and nulls them.
     */
    @Override
    public void onStart()
        {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayMode(this);

        if ( !serviceBound && !serviceBinding )
            {
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

        if ( !cacheBound && !cacheBinding )
            {
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this foreground
            // activity while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        else if ( cacheBound && cacheService != null )
            {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24905_cache.dat");
            }

        if ( cacheReceiver == null )
            {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null )
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }

        if ( audioServiceReceiver == null )
            {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        if ( ringtoneReceiver == null )
            {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        if ( playlistReceiver == null )
            {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task and unbinds. The cache save is requested before unbinding because the
     * cacheService field is nulled just after, and the adapter drops its cache first so rows stop
     * reading it.
     */
    @Override
    public void onStop()
        {
        super.onStop();

        if ( playlistExpandable && !Podcast24905_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        if ( cacheTask != null )
            {
            cacheTask.cancel(true);
            cacheTask = null;
            }

        if ( serviceBound )
            {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null )
            adapter.setCache((CacheSnapshot) null);

        AudioCacheService.requestSaveCache(this, cacheService);

        if ( cacheBound )
            {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
            }

        if ( cacheReceiver != null )
            {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
            }

        if ( audioServiceReceiver != null )
            {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        if ( ringtoneReceiver != null )
            {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        if ( playlistReceiver != null )
            {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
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
            }
        }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the shown one with
     * repeat OFF and the shared shuffle mode, is synced to the service and shown. A NOT_LOADED
     * result falls back to expanding, and an ERROR carrying ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            boolean syncService = true;

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
                {
                // Decided before the playlist field is replaced, so it compares the service with
                // the old playlist: no service gives false, a service with no playlist gives true,
                // and one playing another playlist gives false.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) )
                    syncService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast24905_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null )
                    {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A freshly loaded playlist is written back to JSON straight away; the
                    // expanded case skips this step.
                    savePlaylist();
                    if ( syncService )
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        }
                    supportInvalidateOptionsMenu();
                    }
                return;
                }

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
                {
                expandPlaylist();
                return;
                }

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
                {
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) )
                    syncService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast24905_PlaylistManager.getCurrentPlaylist();
                if ( expanded != null )
                    {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if ( syncService )
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        }
                    supportInvalidateOptionsMenu();
                    }
                stopRefreshProgress();
                return;
                }

            if ( !"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905.PlaylistManager.broadcast.ERROR".equals(action) )
                {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if ( status != null )
                    {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch ( playlistStatus )
                        {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    /**
     * Keeps the list in step with cache events: status changes redraw it, deletions of this
     * playlist's items toast, a reload of either cache file reruns the reconciliation task, and
     * error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
                {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
                }

            if ( !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
                {
                if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) )
                    {
                    String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if ( uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1 )
                        Toast.makeText(Podcast24905.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    return;
                    }

                if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) )
                    {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                    // Only the shared cache file and this podcast's own file trigger a refresh;
                    // loads of other podcasts' cache files are ignored.
                    if ( filename != null && ( filename.equals("audio_cache.dat") || filename.equals("Podcast24905_cache.dat") ) )
                        {
                        cacheTask = new CacheRefreshTask();
                        if ( cacheTask != null )
                            cacheTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                        }
                    return;
                    }

                if ( !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                        && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) )
                    {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ( message != null && message.length() > 0 )
                        Toast.makeText(Podcast24905.this, message, Toast.LENGTH_LONG).show();
                    }
                return;
                }

            String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( uri != null && uri.length() > 0 && playlist != null )
                playlist.indexOfUri(uri);
            }
        }

    /**
     * Reacts to player broadcasts only while the service plays this playlist: state changes redraw
     * the list, position changes move the seek bar and time label, and errors become the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ( !isServicePlaylist() )
                return;

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) )
                {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
                }

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) )
                {
                if ( seekBar != null )
                    {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    currentTimeText(TimeFormatter.format(position));
                    }
                return;
                }

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                return;
                }

            if ( !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) )
                {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ( message != null )
                    setStatusText(message);
                }
            }
        }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheRefreshTask extends AsyncTask
        {
        public CacheRefreshTask()
            {
            }

        /**
         * Works on snapshots of the cache service and playlist and reads storage and download
         * permission once per run; the loop stops early when cancelled. With the service bound it
         * also re-derives playing, streaming and paused statuses; without it only file
         * availability is reconciled. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
            {
            AudioCacheService cacheService = Podcast24905.this.cacheService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;

            if ( currentPlaylist != null && cacheService != null )
                {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                if ( audioService != null )
                    {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;

                    for ( int i = 0; i < count && !isCancelled(); i++ )
                        {
                        AudioItem item = playlist.getItem(i);
                        if ( item == null )
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if ( cacheService.isCached(uri) )
                            {
                            CacheItem cached = cacheService.getItem(uri);

                            // An item marked available whose file is missing, or whose storage is
                            // not ready, becomes unavailable; a DOWNLOADED item not marked
                            // available becomes available if its file exists, or falls back to
                            // NONE. Example: a cached episode's file is deleted outside the app,
                            // so it is marked unavailable and changed becomes true.
                            if ( cached.available )
                                {
                                if ( !( storageReady && cachedFileExists(cached.fileName) ) )
                                    {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                    }
                                }
                            else if ( cached.status == CacheItem.CacheStatus.DOWNLOADED )
                                {
                                if ( storageReady && cachedFileExists(cached.fileName) )
                                    cacheService.setAvailable(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                changed = true;
                                }

                            CacheItem.CacheStatus status = cached.status;
                            // Queued downloads start only when StorageUtils allows downloading, and
                            // only for remote items that are not live streams.
                            if ( canDownload && status == CacheItem.CacheStatus.QUEUED )
                                {
                                if ( item.isRemote() && !item.type.isLiveStream() )
                                    cacheService.startDownload(item.uri, false);
                                }
                            else if ( ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING ) && ( !isCurrentPlaylist || !isCurrentItem ) )
                                {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                                }
                            }

                        // The current item's status mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other player state leaves the status
                        // as it is.
                        if ( isCurrentPlaylist && isCurrentItem )
                            {
                            CacheItem.CacheStatus playStatus;
                            if ( audioService.isPlaying() )
                                {
                                if ( audioService.isStreaming() )
                                    playStatus = CacheItem.CacheStatus.STREAMING;
                                else
                                    playStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            else
                                {
                                if ( !audioService.isPaused() )
                                    continue;
                                playStatus = CacheItem.CacheStatus.PAUSED;
                                }

                            cacheService.setStatus(uri, playStatus);
                            changed = true;
                            }
                        }
                    }
                else
                    {
                    // Without a service only availability is checked; playing statuses stay
                    // untouched because nothing can say which item is current.
                    int count = playlist.size();
                    changed = false;

                    for ( int i = 0; i < count && !isCancelled(); i++ )
                        {
                        AudioItem item = playlist.getItem(i);
                        if ( item == null )
                            continue;

                        String uri = item.uri;
                        if ( cacheService.isCached(uri) )
                            {
                            CacheItem cached = cacheService.getItem(uri);

                            if ( cached.available )
                                {
                                if ( storageReady && cachedFileExists(cached.fileName) )
                                    continue;
                                cacheService.setAvailable(uri, false);
                                }
                            else
                                {
                                if ( cached.status != CacheItem.CacheStatus.DOWNLOADED )
                                    continue;

                                if ( storageReady && cachedFileExists(cached.fileName) )
                                    cacheService.setAvailable(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }

                            changed = true;
                            }
                        }
                    }
                }

            return changed;
            }

        @Override
        protected final void onCancelled()
            {
            }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
            {
            Boolean changed = (Boolean) result;

            if ( !isCancelled() && changed && recyclerView != null )
                {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
