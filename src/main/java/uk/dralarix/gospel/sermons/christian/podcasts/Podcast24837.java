/*
 * Drives the episode list screen for one podcast: it builds or loads a playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and hands playback to a bound AudioService while a bound
 * AudioCacheService tracks downloads, file availability and saved positions. onCreate either
 * builds the playlist straight from resource arrays or asks Podcast24837_PlaylistManager to load
 * or expand it, and in that case the playlist arrives later through PlaylistManagerReceiver.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes each
 * of these, saves an expandable playlist and cancels the cache status task. The playlist,
 * audioService and audioCacheService fields are shared by the service callbacks, receivers, menus
 * and CacheStatusTask, so most paths check them for null first. Context menu group ids and dialog
 * ids are plain integers that must match between the code that builds menus or dialogs and the
 * code that handles them.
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

/**
 * Implements the click, item, context menu and adapter listener interfaces itself, so
 * PlaylistAdapter and the transport buttons call straight back into this activity rather than
 * through separate listener objects.
 */
public class Podcast24837 extends AndromoActivity 
    implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Gates the Download and Download and play entries of the item context menu; being static, its
     * value is shared by every instance of this screen.
     */
    private static boolean downloadsEnabled = true;
	
	/**
	 * Consulted by shouldShowAds; static, so one gate object is shared by every instance of this
	 * screen.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate( );

	// Our own broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is created and registered in onStart only while it is null, and
	 * unregistered and set back to null in onStop, so a non-null value means the receiver is
	 * currently registered.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Only passed to AppUtils.getAppName to build the fallback share text when no track
     * description is available.
     */
    int trackId = -1;

	// For storing data related to requesting storage permission
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this remembers a pending set-as-sound request across the
	 * permission and settings prompts: the code holds the sound type (1 ringtone, 2 notification,
	 * 3 alarm) and this field holds the playlist position. Both at -1 means nothing is pending.
	 */
	private int permissionRequestType = -1;

	/**
	 * Refreshed from PodcastPreferences at the start of every onStart.
	 */
	private PlayMode streamType = PlayMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so a new repeat message replaces the text of the
     * toast already showing instead of queueing another one.
     */
    private Toast toast = null;
	
    private int savedX = -536870913;
    private int savedY = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs; onStart binds only when both are false, which keeps a second bind from starting while
	 * the first is still in flight.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * Same pair of flags as for the player service, but for AudioCacheService; onStop clears both
	 * after unbinding.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;

    // Set these to false to disable the entire Set As Sound submenu
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both the Share entry added to every item context menu and whether group 4 does
     * anything when that entry is chosen.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar Share item is pinned as an action or
     * removed from the menu.
     */
    private boolean shareOptionVisible = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen; it may be replaced by the service's own copy when the player
     * connects, or by the manager's loaded or expanded copy when a broadcast arrives.
     */
    private Playlist playlist;
    private CacheSnapshot pendingCacheState;

    /**
     * When true the refresh action stays in the options menu; set for expandable playlists and
     * carried across recreation through the saved state.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshSpinning;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Last state passed to onPositionChanged that was not -1.
     */
    private int positionState;
    /**
     * Flipped by blinkTask on each tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean titleBlinking = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * track info results are routed through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    /**
     * Holds the most recent CacheStatusTask; each new run replaces the reference, and onStop
     * cancels only the one held here.
     */
    private CacheStatusTask loadTask;
    private View trackInfoView;
    /**
     * Track index read from the launching intent's AutoPlayTrack extra, or -1; it is consumed once
     * by updateList or onServiceConnected and then reset to -1 so playback is not started twice.
     */
    private int autoPlayTrack = -1;

    /**
     * Supplies the shuffle mode handed to playlists built from resources in onCreate and
     * expandPlaylist, and to playlists delivered by the manager in PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Binding callback for AudioService; on connect it reconciles which playlist object the screen
     * and the service share before starting any requested autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName service, IBinder binder )
        {
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioService, which holds because onStart and playTrack bind only that
            // class.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Three cases: a service with no playlist is given ours; a service holding the same
            // playlist keeps its copy and ours is replaced by it so both sides share one object; a
            // service on a different playlist is left alone and nothing is marked active.
            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setActive( true );
                }
                else if( playlist.isSamePlaylist( servicePlaylist ) ) {
                    // Use the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive( true );

                    // The adapter is switched to the service's copy so rows show the playback
                    // state the service itself updates.
                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if( adapter != null ) {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // Cache statuses are recomputed because the playing item or its state may have
                // changed while the screen was unbound.
                loadTask = new CacheStatusTask();
                if( loadTask != null ) {
                    loadTask.execute();
                }

                // An explicit track from the intent takes precedence over autoPlayPending and both
                // are cleared, so playback starts once. Example: AutoPlayTrack 3 plays track 3,
                // not track 0.
                if( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending ) {
                    // Now that the service is bound, we can start playing
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so the Go to current track item's visibility is recomputed
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; the audioService reference itself is kept until onDestroy
            // clears it.
            serviceBound = false;
        }
     };


    /**
     * Binding callback for AudioCacheService; on connect it loads the cache files, gives the
     * adapter the service as its cache and runs a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName service, IBinder binder )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Select the main cache, then merge this podcast's cache file into it
            audioCacheService.selectCache( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Podcast24837_cache.dat" );

            // If the service is already playing this playlist it is marked active again now that
            // the cache is available.
            if( audioService != null
                    && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
            {
                audioService.setActive( true );
            }

            // The adapter reads each row's cache status from the service object passed here.
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if( adapter != null ) {
                adapter.setCache( audioCacheService );
            }

            // A fresh status pass aligns cache entries with the files on disk and with the
            // player's current item.
            loadTask = new CacheStatusTask();
            if( loadTask != null ) {
                loadTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // State tied to the lost service is dropped and the adapter is given a null cache, so
            // rows stop reading from a service that is gone.
            pendingCacheState = null;

            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if( adapter != null ) {
                adapter.setCache( (CacheSnapshot)null );
            }
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible, making it blink at the
     * timer's rate; it does nothing until timeCurrentView has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer( new Runnable( ) {
        @Override
        public final void run() {
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility( titleBlinking ? View.VISIBLE : View.INVISIBLE );
                titleBlinking = !titleBlinking;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then re-posts itself every
     * 1000 ms while the service is playing; once playback stops the chain ends and has to be
     * posted again to resume updates.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives the
                    // value but the label is forced to 0:00 instead of formatting it.
                    if( position != -1 ) {
                        seekBar.setProgress( position );

                        // The time view is looked up on first use and then kept, since onStop
                        // clears trackTitleView and seekBar but not this field.
                        if( timeCurrentView == null ) {
                            timeCurrentView = (TextView)findViewById( R.id.time_current );
                        }
                        if( timeCurrentView != null ) {
                            timeCurrentView.setText( TimeFormatter.format( position ) );
                        }
                    }
                    else {
                        seekBar.setProgress( position );

                        if( timeCurrentView == null ) {
                            timeCurrentView = (TextView)findViewById( R.id.time_current );
                        }
                        if( timeCurrentView != null ) {
                            timeCurrentView.setText( "0:00" );
                        }
                    }

                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                }
            }
        }
    };
    /**
     * Collapsing the action view ends the refresh spinner, and clearing refreshSpinning stops
     * onCreateOptionsMenu from restarting it later.
     */
    private void stopRefreshAnimation( ) {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Runs a status pass over the playlist on a background thread and redraws the list on the UI
     * thread only if some cache entry was changed.
     */
    final class CacheStatusTask
        extends AsyncTask< Void, Void, Boolean > {
        public CacheStatusTask( ) { }

        @Override
        protected final Boolean doInBackground( Void... files )
        {
            // Bring the cache status of each playlist item in line with the files
            // on disk and with what the audio service is currently playing.
            AudioCacheService audioCacheService = Podcast24837.this.audioCacheService;
            // Set whenever a cache entry is changed, so onPostExecute knows whether a redraw is
            // needed.
            boolean modified = false;
            if( playlist != null && audioCacheService != null ) {
                // External storage availability gates every file check below: when it is false,
                // entries marked available lose that mark and DOWNLOADED entries drop back to NONE
                // even if a file exists.
                boolean wifi = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                int count;
                // With a service, items are also compared with the one it is playing and playback
                // statuses are refreshed; without one only the file checks run.
                if( audioService != null )
                {
                    // When the service is on another playlist, playingItem is AudioItem.empty(),
                    // so no item matches and every PLAYING or STREAMING entry is reset to STOPPED
                    // below.
                    boolean playing = playlist.isSamePlaylist( audioService.getPlaylist() );
                    AudioItem playingItem = playing
                            ? audioService.getCurrentItem( ) : AudioItem.empty( );

                    count = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does through
                    // cancel(true).
                    for( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem item = playlist.getItem( i );
                        if( item != null ) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs( playingItem );

                            // Only items the cache already knows are checked for files and for
                            // stale statuses.
                            if( audioCacheService.isCached( uri ) )
                            {
                                CacheItem c = audioCacheService.getItem( uri );
                                // An entry marked available loses the mark if its file is gone; a
                                // DOWNLOADED entry not yet marked available gains it when the file
                                // exists or is reset to NONE when it does not.
                                if( c.available ) {
                                    boolean fileAvailable = wifi && isCachedFilePresent( Podcast24837.this, c.fileName );
                                    if( !fileAvailable ) {
                                        audioCacheService.setAvailable( uri, false );
                                        modified = true;
                                    }
                                }
                                else if( c.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    boolean fileAvailable = wifi && isCachedFilePresent( Podcast24837.this, c.fileName );
                                    if( fileAvailable ) {
                                        audioCacheService.setAvailable( uri, true );
                                    }
                                    else {
                                        audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
                                    }
                                    modified = true;
                                }

                                // Start downloading anything that is queued
                                CacheItem.CacheStatus status = c.status;
                                // Queued items start downloading only when downloads are allowed,
                                // and live streams or items that are not remote are never
                                // downloaded.
                                if( autoDownload && status == CacheItem.CacheStatus.QUEUED ) {
                                    if( item.isRemote( ) && !item.type.isLiveStream() ) {
                                        audioCacheService.startDownload( item.uri, false );
                                    }
                                }

                                // Reset items that are no longer playing
                                else if( status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING )
                                {
                                    // Example: an item left in STREAMING after the service moved
                                    // on to another track is set to STOPPED here, and so is every
                                    // such item when the service is on a different playlist.
                                    if( !playing || !itemIsPlaying ) {
                                        audioCacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
                                        modified = true;
                                    }
                                }
                            }

                            // Always update the playing/paused status of the current item
                            if( playing && itemIsPlaying ) {
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                                boolean update = true;
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // paused maps to PAUSED, and any other service state leaves the
                                // entry untouched and modified unchanged.
                                if( audioService.isPlaying() ) {
                                    status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else if( audioService.isPaused() ) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                else update = false;

                                if( update ) {
                                    audioCacheService.setStatus( uri, status );
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; queued downloads and
                    // playback statuses are left as they are.
                    count = playlist.size();
                    for( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem item = playlist.getItem( i );
                        if( item != null ) {
                            String uri = item.uri;
                            if( audioCacheService.isCached( uri ) )
                            {
                                CacheItem c = audioCacheService.getItem( uri );
                                if( c.available ) {
                                    boolean fileAvailable = wifi && isCachedFilePresent( Podcast24837.this, c.fileName );
                                    if( !fileAvailable ) {
                                        audioCacheService.setAvailable( uri, false );
                                        modified = true;
                                    }
                                }
                                else if( c.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    boolean fileAvailable = wifi && isCachedFilePresent( Podcast24837.this, c.fileName );
                                    if( fileAvailable ) {
                                        audioCacheService.setAvailable( uri, true );
                                    }
                                    else {
                                        audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result only decides whether onPostExecute redraws; cache changes were already
            // written to the service during the loop.
            return modified;
        }

        @Override
        protected final void onPostExecute( Boolean isModified )
        {
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // view is gone.
            if( !isCancelled() && isModified && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancel: changes were written to the cache service as the loop went,
         * so those already made are kept.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }


    /**
     * Wraps the play intent in a service PendingIntent; callers pass a fresh requestId because the
     * system treats PendingIntents that differ only in extras as the same one and, with flags 0,
     * would hand back the earlier one with its old extras.
     */
    static PendingIntent createPlayPendingIntent( Context context, Playlist playlist, int trackIndex, String title, int requestId )
    {
        Intent intent = Podcast24837.createPlayIntent( context, playlist, trackIndex, title );
        return PendingIntent.getService( context, requestId, intent, 0 );
    }


    /**
     * Builds the AudioService PLAY intent with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and the title when non-empty, plus a
     * PendingIntent the service can use to load the saved playlist file.
     */
    private static Intent createPlayIntent( Context context, Playlist playlist, int trackIndex, String title )
    {
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
        if( playlist != null ) {
            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id );
        }
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24837_PlaylistManager.getActionPrefix( ) );
        if( title != null && !title.isEmpty( ) ) {
            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title );
        }

        // Lets the service reload the saved playlist if it has none
        Intent loadIntent = Podcast24837_PlaylistManager.createLoadIntent( context, "Podcast24837_playlist.json" );
        // A new request code per call keeps each load PendingIntent distinct from any created
        // earlier.
        int requestId = RequestCodes.next( );
        PendingIntent pendingIntent = PendingIntent.getService( context, requestId, loadIntent, 0 );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent );
        return intent;
    }


    /**
     * Builds share text "title (album, artist, date) uri" from whichever parts are non-empty and
     * formats it into the listening_to string. Example: title Talk, no album, artist Choir and a
     * date give "Talk (Choir, date) uri". Without a title only the uri is used, and with neither
     * the description is an empty string.
     */
    private String describeTrack( AudioItem item )
    {
        String description = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum    = ( album != null && album.length() > 0 );
                boolean hasArtist   = ( artist != null && artist.length() > 0 );
                boolean hasYear     = ( year != null && year.length() > 0 );

                // The parenthesised part is added only when at least one of album, artist or date
                // is present; otherwise the bare title is used.
                if( hasAlbum || hasArtist || hasYear ) {
                    String append = title + " (";
                    if( hasAlbum ) {
                        append += album;
                        if( hasArtist ) {
                            append += ", " + artist;
                        }
                        if( hasYear ) {
                            // Dates go through DateParser and are then formatted by DateUtils with
                            // the show-date and abbreviate-all flags, giving a short localised
                            // date.
                            Date date = DateParser.parse( year );
                            append += ", " + DateUtils.formatDateTime( this, date.getTime( ), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                        }
                    }
                    else if( hasArtist ) {
                        append += artist;
                        if( hasYear ) {
                            Date date = DateParser.parse( year );
                            append += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                        }
                    }
                    else if( hasYear ) {
                        Date date = DateParser.parse( year );
                        append += DateUtils.formatDateTime( this, date.getTime( ), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                    }
                    title = append + ")";
                }
                // The title is non-empty in this branch, so a single space always separates it
                // from the uri.
                description = ( title.length() > 0 ? title + " " : title ) + item.uri;
            }
            else {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 ) {
                    description = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, description );
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given age limit
     * in milliseconds; onCreate passes one day normally and 0 while track info is showing. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAge )
    {
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.action.LOAD", null, this, Podcast24837_PlaylistManager.class );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24837_playlist.json" );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent is sent,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist( )
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.action.SAVE", null, this, Podcast24837_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24837_playlist.json");
        Podcast24837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist, stores the mode's enum name under
     * REPEAT_MODE in shared preferences, and shows the message through the reused toast when one
     * is given.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
    {
        if( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings
            = getSharedPreferences( "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE );
        if( settings != null ) {
            SharedPreferences.Editor editor = settings.edit( );
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                // commit writes the preference synchronously on the calling thread before the
                // toast is shown.
                editor.commit( );
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            if( toastMessage != null && toastMessage.length() > 0 ) {
                if( toast == null ) {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }
                if( toast != null ) {
                    toast.setText( toastMessage );
                    toast.show( );
                }
            }
        }
    }


	@Override
	public void onBackPressed( )
	{
		super.onBackPressed( );
	}
	
	/**
	 * Cancels any running track info task and drops the pending item and the service reference
	 * before the base class finishes tearing the activity down.
	 */
	@Override
	public void onDestroy( )
	{
        if( currentTask != null ) {
            currentTask.cancel( true );
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

		super.onDestroy( );
	}

	/**
	 * True when the track resources can be expanded by the playlist manager; in that case the
	 * playlist arrives asynchronously, the refresh action is offered and the playlist is saved in
	 * onStop.
	 */
	private boolean playlistExpandable;

    /**
     * When set, track 0 is started once both the service and a playlist are available; it is
     * cleared after that attempt.
     */
    private boolean autoPlayPending;

	/**
	 * Publishes a playlist carrying the path, source, shuffle and repeat modes and item class to
	 * the manager, then sends the resource array ids so the service can fill it, save it to the
	 * JSON file and broadcast PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist( )
	{
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.action.EXPAND", null, getApplicationContext( ), Podcast24837_PlaylistManager.class );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.path = "Podcast24837/podcast_playlist_407387_214224_24837";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder( );
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837_Episode";
        Podcast24837_PlaylistManager.setCurrentPlaylist( builder.build( ) );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24837_track_files );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24837_track_titles );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24837_track_descriptions );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24837_track_types );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24837_playlist.json" );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation( );
	}

	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied once the
	 * description has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text shown by the track info dialog (id 2); onPrepareDialog
	 * hides each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; when non-null, preparing the progress dialog (id 3) starts
	 * the fetch. It is saved across recreation so an interrupted fetch can resume.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri compared by isNewHtml, which lets a live stream fetch run only for a uri different from
	 * this one; volatile makes writes visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be on screen; both closing paths of the dialog clear
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

    /**
     * Opens the episode page for the clicked track.
     */
    @Override
    public final void onItemClick( int trackIndex ) {
        // A negative index names no row, so nothing is opened.
        if( trackIndex < 0 ) {
            return;
        }

        // CLEAR_TOP brings back an episode screen already in the task instead of stacking another,
        // and the playlist is handed over through the manager's static slot because the intent
        // carries only the index.
        Intent intent = new Intent( this, Podcast24837_Episode.class );
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.addFlags( flags );
        intent.putExtra( "TRACK_INDEX", trackIndex );
        Podcast24837_PlaylistManager.setCurrentPlaylist( playlist );

        // The launch goes through AdLoader.showInterstitial, with IntentLauncher starting the
        // episode screen.
        AdLoader.showInterstitial( this, new IntentLauncher( this, intent ) );
    }

    /**
     * Fills the track info fields from the item and the fetched info, then on the handler's thread
     * removes the progress dialog and shows the info dialog. Artist, album and year are always
     * blanked here, so only the title, the stream status block and the description can appear.
     */
    private void showTrackInfo( final AudioItem item, final TrackInfo2 info ) {
		currentTask = null;
		pendingItem = null;
		if( handler != null ) {
			handler.post( new Runnable( ) {
				@Override
				public final void run( ) {
					removeDialog( 3 );
					// Compared by identity with TrackInfo.empty(), so only that shared instance or
					// null counts as no info, and then the title is the item title alone.
					if( info == null || info == TrackInfo.empty( ) ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty( "line.separator" );
                        // When the info carries a song title it goes under the item title after a
                        // blank line; otherwise the item title stands alone.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle()
                                : item.title;

						// Shoutcast status
						String status = getString( ( info.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline ) )
								+ newLine
								+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
								+ newLine
								+ getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ newLine
								+ getString( R.string.metadata_max_listeners, info.maxListeners )
								+ newLine
								+ getString( R.string.metadata_bitrate, info.bitrate );

						trackInfoShoutcast = status;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog( 2 );
                    isNewHtml( item.uri );
				}
			} );
		}
	}

    /**
     * Chooses entries by where the item lives: a remote item without a local file gets download,
     * cancel, stream and playback entries from its cache status, while a local or downloaded item
     * gets play, pause, stop, rewind and delete from the playlist's playback state. The group id
     * selects the action in onContextItemSelected and the item id carries the position.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int position )
    {
        if( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if( item != null ) {
                menu.setHeaderTitle( item.title );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( audioCacheService != null ) {

                boolean addItem = false;
                // hasLocalFile is true once a download has finished, so downloaded remote items
                // fall through to the local branch below.
                if( item != null && item.isRemote( ) && !item.isLocalFile( ) && !audioCacheService.hasLocalFile( item.uri ) ) {

                    if( downloadsEnabled ) {
                        // Only offer download when not already queued, downloading, downloaded or playing
                        CacheItem.CacheStatus status = audioCacheService.getStatus( item.uri );
                        // Example: status NONE or STOPPED gives both download entries; STREAMING
                        // gives only Download, because Download and play is left out while the
                        // item is streaming.
                        addItem = ( status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING );
                        if( addItem ) {
                            if( audioCacheService.getStatus( item.uri ) != CacheItem.CacheStatus.STREAMING ) {
                                menu.add( 11, position, 0,
                                        R.string.audio_context_menu_download_and_play
                                );
                            }

                            menu.add( 12, position, 0,
                                    R.string.audio_context_menu_download
                            );
                        }
                    }

                    // Cancel download is offered only while the cache reports a running download.
                    addItem = false;
                    String uri = item.uri;
                    if( audioCacheService != null ) {
                        addItem = ( audioCacheService.getStatus( uri ) == CacheItem.CacheStatus.DOWNLOADING );
                    }

                    if( addItem ) {
                        menu.add( 13, position, 0,
                                R.string.audio_context_menu_cancel_download
                        );
                    }

                    // Stream only if not already streaming, downloading, downloaded or playing
                    addItem = false;
                    uri = item.uri;
                    if( audioCacheService != null ) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus( uri );
                        addItem = ( status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING );
                    }
                    if( addItem ) {
                        menu.add( 14, position, 0,
                                R.string.audio_context_menu_stream
                        );
                    }

                    // From here addItem means the row is the service's current track of this
                    // playlist; the pause, stop and rewind choices depend on it.
                    addItem = ( ( audioService != null
                            && playlist.isSamePlaylist( audioService.getPlaylist() ) )
                                && playlist.isCurrentIndex( position ) );
                    if( addItem && audioService.isPlaying( ) ) {
                        menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                    }

                    if( addItem && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                        menu.add( 17, position, 0,
                                R.string.audio_context_menu_stop
                        );

                        // For the current track rewind depends on the service position being past
                        // 0; for other rows it depends on a saved cache progress above 0.
                        if( audioService != null && audioService.getPosition( ) > 0 ) {
                            menu.add( 18, position, 0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    else {
                        if( audioCacheService.getProgress( item.uri ) > 0 ) {
                            menu.add( 18, position, 0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                }

                // Local or already downloaded items
                else
                {
                    addItem = ( ( audioService != null
                            && playlist.isSamePlaylist( audioService.getPlaylist() ) )
                            && playlist.isCurrentIndex( position ) );
                    // Uses the playlist's stored playbackState rather than asking the service
                    // directly.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the current one and playing, so a paused
                    // or stopped current row can be started again.
                    if( !addItem || state != AudioService.PlaybackState.Playing ) {
                        menu.add( 15, position, 0,
                                R.string.audio_context_menu_play
                        );
                    }

                    if( addItem ) {
                        if( state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing ) {
                            menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                        }

                        if( state != AudioService.PlaybackState.Stopped ) {
                            menu.add( 17, position, 0,
                                    R.string.audio_context_menu_stop
                            );
                        }
                        if( audioService != null && audioService.getPosition( ) > 0 ) {
                            menu.add( 18, position, 0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    else {
                        if( audioCacheService.getProgress( item.uri ) > 0 ) {
                            menu.add( 18, position, 0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }

                    // Delete is offered only when the cache holds a local file for the uri.
                    if( item != null && audioCacheService.hasLocalFile( item.uri ) ) {
                        menu.add( 19, position, 0,
                                R.string.audio_context_menu_delete
                        );
                    }
                }
            }

            if( shareEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * The item id carries the position and the group id the action; an id of -1 means the entry
     * came from another menu and goes to the base class. Groups 1 to 3 set sounds, 4 shares, 6
     * opens track info, and 11 to 19 drive downloads and playback.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId( );
        if( position == -1 ) {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId( );
        // Group 6 stores the item and opens the progress dialog, whose onPrepareDialog starts the
        // info fetch.
        if( groupId == 6 ) {
            if( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if( audioItem != null ) {
                    pendingItem = audioItem;
                    showDialog( 3 );
                }
            }
            return true;
        }

        boolean logPlay = false;
        switch( groupId ) {
            case 1:
                if( ringtoneEnabled ) {
                    // Setting a sound first needs write-settings access; without it the user is
                    // sent to the system screen and the request resumes in onActivityResult.
                    if( canWriteSettings( ) ) {
                        setAsSoundWithPermission( 1, position );
                    }
                    else {
                        requestWriteSettings( 1, position );
                    }
                }
                break;
            case 2:
                if( notificationEnabled ) {
                    if( canWriteSettings( ) ) {
                        setAsSoundWithPermission( 2, position );
                    }
                    else {
                        requestWriteSettings( 2, position );
                    }
                }
                break;
            case 3:
                if( alarmEnabled ) {
                    if( canWriteSettings( ) ) {
                        setAsSoundWithPermission( 3, position );
                    }
                    else {
                        requestWriteSettings( 3, position );
                    }
                }
                break;
            case 4:
                if( shareEnabled ) {
                    Intent shareIntent = null;
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( position );
                        if( audioItem != null ) {
                            String description = describeTrack( audioItem );
                            // Falls back to the app name when the description comes back empty.
                            if( description.length() == 0 ) {
                                description = getString( R.string.listening_to, AppUtils.getAppName( this, trackId ) );
                            }
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, description );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show( );
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                    }
                    if( shareIntent != null ) {
                        startActivity( shareIntent );
                    }
                }
                break;
            case 11:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null && audioItem.isRemote( ) && !audioItem.type.isLiveStream( ) ) {
                        // A fresh request code keeps this PendingIntent separate from any other
                        // one aimed at the same service.
                        int requestId = RequestCodes.next( );
                        PendingIntent playIntent = createPlayPendingIntent( this, playlist, position, audioItem.title, requestId );
                        if( playIntent != null ) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same uri and autoplay
                            // PendingIntent.
                            if( audioCacheService != null ) {
                                audioCacheService.startDownloadWithAutoplay( audioItem.uri, false, true, playIntent );
                            }
                            else {
                                Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
                                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true );
                                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent );
                                startService( intent );
                            }
                            logPlay = true;
                        }
                        else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show( );
                        }
                    }
                }
                break;
            case 12:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null && audioItem.isRemote( ) && !audioItem.type.isLiveStream( ) ) {
                        // When the cache service is not bound the DOWNLOAD intent starts it with
                        // autoplay off; otherwise the bound service starts the download directly.
                        if( audioCacheService == null ) {
                            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                        else {
                            audioCacheService.startDownload( audioItem.uri, false );
                        }
                    }
                }
                break;
            case 13:
                if( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            case 14:
            // Stream and Play both go through playTrack.
            case 15:
                playTrack( position );
                logPlay = true;
                break;
            case 16:
                // Pause acts only when this row is the service's current track of this playlist,
                // so an entry from a stale menu cannot pause another track.
                if( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                    audioService.playerType = 2;
                    audioService.setActive( true );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 17:
                // Same guard as pause: stop is sent only for the row the service is currently on
                // in this playlist.
                if( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                    audioService.playerType = 2;
                    audioService.setActive( true );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 18:
                // For the playing row the service seeks to 0 and the saved progress is zeroed; for
                // other rows only the saved progress is zeroed. Example: a saved progress of 90000
                // on another row becomes 0, so the next playTrack sends SEEK_TO 0.
                if( audioService != null && playlist != null ) {
                    boolean rewound = false;
                    if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                        audioService.playerType = 2;
                        audioService.setActive( true );
                        audioService.seekTo( 0 );
                        if( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        }
                        rewound = true;
                    }
                    else if( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        rewound = true;
                    }
                    if( rewound ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                }
                break;
            case 19:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if( audioItem != null ) {
                        // Without a bound cache service the delete goes out as a DELETE intent
                        // that starts the service; otherwise the bound service deletes the item
                        // directly.
                        if( audioCacheService == null ) {
                            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext( ), AudioCacheService.class );
                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                        else {
                            audioCacheService.deleteItem( audioItem.uri );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }

        // Only Download and play, Stream and Play are logged as plays.
        if( logPlay ) {
            Analytics.logEvent( "Podcast", "Play", "Podcast24837" );
        }
        return true;
    }

	@Override
    protected final String getActivityType( )
    {
		return "Podcast";
	}
	
	@Override
    protected final String getActivityTitle( )
	{
		return getString( R.string.Podcast24837_activity_title );
	}

	@Override
    protected final void setContentLayout( ) {
		setContentView( R.layout.audio_main );
	}

	@Override
	public final String[] getActivityClasses( )
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
    protected final boolean isHomeActivity( ) {
		return false;
	}

	@Override
    public final void loadAds( ) {
		super.loadAds( );
        AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
    protected final boolean shouldShowAds( ) {
		// Defers to the shared AdGate, passing the fixed string "none".
		return adHelper.isAllowed( this, "none" );
	}

    /**
     * Stores the text so onSaveInstanceState can keep it, then shows it in the track title view,
     * which is looked up again after onStop or playTrack clear the cached reference.
     */
    private void setStatusText( String text ) {
        statusText = text;
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist( ) {
        return ( audioService != null && playlist != null
                && playlist.isSamePlaylist( audioService.getPlaylist() ) );
    }


	/**
	 * Ignores every broadcast unless the service is playing this playlist; state changes redraw
	 * rows, position changes move the seek bar and time label, and errors are shown as status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction( );

			if( !isPlayingThisPlaylist( ) ) {
                return;
            }

			if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals( action ) ) {
                intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE" );
                intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0 );
                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if( adapter != null ) {
                    adapter.notifyDataSetChanged( );
                }
            }

            else if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals( action ) ) {
                if( seekBar != null ) {
                    // The seek position from the broadcast drives both the bar and the formatted
                    // label, so they stay in step without asking the service.
                    int seekPosition = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );

                    if( timeCurrentView == null ) {
                        timeCurrentView = (TextView)findViewById( R.id.time_current );
                    }
                    if( timeCurrentView != null ) {
                        String formatted = TimeFormatter.format( seekPosition );
                        timeCurrentView.setText( formatted );
                    }
                }
            }
            else if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            }
            else if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals( action ) ) {
            }
            else if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals( action ) ) {
                String msg = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );
                if( msg != null ) {
                    setStatusText( msg );
                }
            }
		}
	}


    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the status task, unbinds both services, asks the cache to save,
     * unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop( )
    {
        super.onStop( );

        if( playlistExpandable && !Podcast24837_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist( );
        }

        if( loadTask != null ) {
            loadTask.cancel( true );
            loadTask = null;
        }

        if( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter loses its cache before the cache service is unbound, so rows no longer read
        // from it after unbinding.
        PlaylistAdapter adapter = (PlaylistAdapter)( recyclerView.getAdapter() );
        if( adapter != null ) {
            adapter.setCache( (CacheSnapshot)null );
        }
        // The save is requested while audioCacheService is still set; the field is nulled only
        // after unbinding.
        AudioCacheService.requestSaveCache( this, audioCacheService );
        if( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if( audioCacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }
        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

	@Override
    protected void onUserLeaveHint( )
	{
	}

	/**
	 * Saves the pending fetch item, the info dialog's text and scroll offset, the refresh and
	 * expand flags and the status text; onCreate reads them back under the same keys, so the two
	 * sets of keys must stay in sync.
	 */
	@Override
    public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if( showingTrackInfo && trackInfoView != null ) {
			View participant = trackInfoView.findViewById( R.id.scrollview );
			if( participant != null ) {
				// The scroll offset is read from the live view only while the dialog is showing;
				// otherwise the earlier value is not written.
				trackInfoScrollY = participant.getScrollY( );
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
	}

	@Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	@Override
    public Object onRetainCustomNonConfigurationInstance( )
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance( );
	}

    @Override
    public void onPause( )
    {
        super.onPause( );

        saveScrollState( );
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playback state name and
     * current track, in this activity's private preferences; restoreScrollPosition reads listIndex
     * back.
     */
    private void saveScrollState( )
    {
        if( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences( MODE_PRIVATE );
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putInt( "listIndex", index );
                    if( playlist != null ) {
                        editor.putString( "playerState", playlist.playbackState.name( ) );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex( ) );
                    }
                    editor.commit( );
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist and cache into it,
     * restores the scroll position, then handles a pending autoplay once both a playlist and the
     * service exist.
     */
    private void updateList( )
    {
        if( recyclerView == null ) {
            return;
        }

        if( recyclerView.getAdapter( ) == null ) {
            int rowLayoutResourceId = R.layout.podcast_list_row_podcast24837;
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                audioCacheService,
                rowLayoutResourceId );
            recyclerView.setAdapter( adapter );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)( recyclerView.getAdapter() );
            if( adapter != null ) {
                adapter.setPlaylist( playlist );
                if( audioCacheService != null ) {
                    adapter.setCache( audioCacheService );
                }
            }
        }

        restoreScrollPosition( );

        if( playlist != null && audioService != null ) {
            // Start the requested track unless this playlist is already paused
            if( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceActive = audioService.isActive();
                boolean pausedElsewhere = audioService.isPaused() && !samePlaylist;
                // Plays when the service is active, or when it is paused on another playlist.
                // Example: service not active and nothing paused, so the track is not started but
                // autoPlayTrack is still cleared.
                if( serviceActive || pausedElsewhere ) {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else {
                if( !autoPlayPending ) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceActive = audioService.isActive();
                boolean pausedElsewhere = audioService.isPaused() && !samePlaylist;

                if( serviceActive || pausedElsewhere ) {
                    playTrack( 0 );
                }
            }

            // Reached only after an autoplay attempt, so each request is tried at most once here.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored under listIndex, or the top when nothing was saved.
     */
    private void restoreScrollPosition( )
    {
        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if( preferences != null ) {
            int originIndex = preferences.getInt( "listIndex", 0 );
            if( layoutManager != null) {
                layoutManager.scrollToPosition( originIndex );
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a live stream's info is fetched only
     * in that case.
     */
    private boolean isNewHtml( String uri )
    {
        return uri != null && !uri.equals( lastBadHtml );
    }


    /**
     * Asks the cache service for the file path of the cached name and checks that file on disk;
     * false with no bound service or an empty name. Static, but it reads the given activity's
     * service field.
     */
    static boolean isCachedFilePresent( Podcast24837 activity, String uri ) {
        AudioCacheService service = activity.audioCacheService;
        return ( service != null
        && uri != null && uri.length() > 0
        && ( new File( service.getFilePath( uri ) ) ).exists() );
    }

    /**
     * Hands the given playlist to the service, first copying the service's current track and
     * playback state when the service holds a matching or same playlist. A service with no
     * playlist simply takes it; one on an unrelated playlist returns early and keeps its own.
     */
    private static void updatePlaylistFromService( Podcast24837 activity, Playlist playlist ) {
        if( activity.audioService != null && playlist != null ) {
            Playlist servicePlaylist = activity.audioService.getPlaylist( );
            if( servicePlaylist != null ) {
                Playlist.prepare( );
                if( !servicePlaylist.matches( (Object)activity.playlist ) ) {
                    if( !servicePlaylist.isSamePlaylist( playlist ) ) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int index = servicePlaylist.getCurrentIndex( );
                    // The service's index is kept only when the item at that index in the new
                    // playlist is the service's current item; otherwise the item is searched by
                    // object, then by uri. Example: an episode added at the top shifts the playing
                    // item from index 0 to 1, and indexOf finds it at 1.
                    if( index == -1 || !AudioItem.areSame( playlist.getItem( index ), activity.audioService.getCurrentItem( ) ) ) {
                        AudioItem current = activity.audioService.getCurrentItem( );
                        if( current != null ) {
                            index = playlist.indexOf( current );
                            if( index == -1 ) {
                                index = playlist.indexOfUri( current.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the playlist's current index as it
                    // was.
                    if( playlist.isValidIndex( index ) ) {
                        playlist.setCurrentIndex( index );
                    }
                }
                playlist.playbackState = activity.audioService.getState( );
            }
            activity.audioService.setPlaylist( playlist );
            activity.audioService.playerType = 2;
        }
    }

    /**
     * Binds the player service with a START intent and player type 2, starts and binds the cache
     * service, or reloads the cache files when already bound, then registers each receiver that is
     * not already registered.
     */
    @Override
    public void onStart( ) {
        super.onStart( );

        streamType = PodcastPreferences.getPlayMode( this );

        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        if( !cacheBound && !cacheBinding ) {
            cacheBinding = true;
            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            // startService keeps the cache service running after this binding ends until it is
            // stopped, and BIND_IMPORTANT raises its priority while bound.
            startService( intent );
            bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }
        else {
            if( cacheBound && audioCacheService != null ) {
                // Load the main audio cache file, then merge this podcast's cache into it
                audioCacheService.selectCache( "audio_cache.dat" );
                audioCacheService.loadAndMerge( "Podcast24837_cache.dat" );
            }
        }

        // Listen for events from the cache, the audio service, the ringtone service and the playlist manager
        if( audioCacheReceiver == null ) {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioCacheReceiver = new AudioCacheServiceReceiver( );
            if(audioCacheReceiver != null ) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver( );
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver( );
            if(ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if( playlistReceiver == null ) {
        	IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_LOADED" );
        	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.ERROR");

        	filter.addCategory( Intent.CATEGORY_DEFAULT );
        	playlistReceiver = new PlaylistManagerReceiver( );
        	if( playlistReceiver != null ) {
        		localBroadcastManager.registerReceiver( playlistReceiver, filter );
        	}
        }
    }

    /**
     * For expandable playlists, picks up work the manager finished while the screen was stopped:
     * an EXPANDED status triggers another expand and a SAVED status reloads the file with a
     * one-day limit.
     */
    @Override
    protected void onRestart( )
    {
        super.onRestart( );
        if( playlistExpandable ) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24837_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist( );
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product is far below
                // Integer.MAX_VALUE and widens to long for the call.
                loadPlaylist( 24 * 60 * 60 * 1000 );
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system settings screen; if
     * access was granted, the stored sound type and position are passed back into
     * setAsSoundWithPermission.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the system "modify system settings" screen
        if( requestCode == 50 ) {
            if( canWriteSettings( ) ) {
                if( permissionRequestCode != -1 && permissionRequestType != -1 ) {
                    setAsSoundWithPermission( permissionRequestCode, permissionRequestType );
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the autoplay extra, then picks a
     * playlist source: while the manager is loading or expanding it only sets flags and the
     * spinner; for expandable tracks it asks for the saved copy; otherwise it builds the playlist
     * from resources at once and fills the list.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Podcast24837_activity_title );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager );

        boolean showingTrackInfoLocal = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfoLocal = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            // A saved pending item means a fetch was interrupted, so it is treated like a showing
            // dialog and loadPlaylist gets 0 instead of one day.
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( pendingItem != null ) {
                showingTrackInfoLocal = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) {
                setStatusText( statusText );
            }
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent( );
        if( intent != null ) {
            // The AutoPlayTrack extra defaults to -1, which means no track is started
            // automatically.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // Avoids starting a second load or expand while one is running; the broadcast from the
        // running one delivers the playlist.
        if( Podcast24837_PlaylistManager.isLoadingOrExpanding( this ) ) {
            if( savedInstanceState == null ) {
                // Only on a fresh start; otherwise the saved value was restored above
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast24837_track_types,
                        R.array.Podcast24837_track_files );
            }
            if( Podcast24837_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation( );
            }
        }

        else {
            playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast24837_track_types,
                        R.array.Podcast24837_track_files );

            if( playlistExpandable ) {
                needRefresh = true;

                // Use the saved playlist if it is less than a day old, unless track info is being shown
                if( !showingTrackInfo && !showingTrackInfoLocal ) {
                    long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                    loadPlaylist( maxAge );
                } else {
                    loadPlaylist( 0 );
                }
            } else {
                // Tracks that are not expandable are built synchronously from the four resource
                // arrays, so the list fills at once without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.path = "Podcast24837/podcast_playlist_407387_214224_24837";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Podcast24837_track_files,
                        R.array.Podcast24837_track_titles,
                        R.array.Podcast24837_track_descriptions,
                        R.array.Podcast24837_track_types );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder( );
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837_Episode";
                playlist = resourceBuilder.build();
                updateList( );
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Request an ad
        AdLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // Records the display rotation at creation time.
        Display disp = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if( disp != null ) {
            displayRotation = disp.getRotation( );
        }
    }

    private int displayRotation = -1;

    @Override
    public void onResume( )
    {
        super.onResume( );
    }

    /**
     * Id 2 builds the track info alert around an inflated view kept in trackInfoView, and id 3 a
     * progress dialog whose cancel stops the info fetch. Both ways of closing id 2 clear
     * showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        switch( id ) {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create( );
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface ) {
                        // Cancelling removes the dialog only when a task was running; otherwise it
                        // closes in the usual way.
                        if( currentTask != null ) {
                            currentTask.cancel( true );
                            currentTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            }
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * For id 2 shows or hides each heading, divider and text by whether its field has text. For id
     * 3 starts the matching fetch, which reports to showTrackInfo: live streams use
     * ShoutcastInfoTask once per new uri, assets use AssetInfoTask on a file descriptor, and
     * everything else uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if( id == 2 ) {
            if( showingTrackInfo && trackInfoView != null ) {
                TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
                if( titleView != null ) {
                    titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if( artistText != null ) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if( artistText != null ) {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if( albumText != null ) {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if( albumText != null ) {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if( yearText != null ) {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if( yearText != null ) {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastText != null ) {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if( shoutcastText != null ) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if( descriptionText != null ) {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null ) {
                            // Posting waits until the new text is laid out; scrolling at once
                            // would be clamped to the old content height.
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                        return;
                    }
                }
                else {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if( descriptionText != null ) {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
                return;
            }
        }
        else if( id == 3 ) {
            final AudioItem item = pendingItem;
            if( item != null ) {
                // A live stream whose uri equals lastBadHtml skips the fetch and shows the item
                // with empty info.
                if( item.type.isLiveStream( ) ) {
                    if( isNewHtml( item.uri ) ) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info ) {
                                showTrackInfo( item, info );
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
                        currentTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo( item, TrackInfo2.empty( ) );
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info ) {
                        showTrackInfo( item, info );
                    }
                };
                if( item.isAsset( ) ) {
                    AssetInfoTask task = new AssetInfoTask( listener );
                    currentTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder sermons and uri a.mp3 open sermons/a.mp3; a null or
                        // empty folder opens the uri as it is.
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd( path ));
                        return;
                    }
                    catch( IOException e ) {
                        e.printStackTrace( );
                        currentTask = null;
                        pendingItem = null;
                        if( handler != null ) {
                            handler.post( new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo( item, TrackInfo2.empty( ) );
                                }
                            } );
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask( listener );
                currentTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the handler's thread.
            if( handler != null ) {
                handler.post( new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog( 3 );
                    }
                } );
            }
        }
    }

    /**
     * Inflates the menu, pins or removes Share, and keeps or removes Refresh depending on
     * needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_list_options_menu, menu );
        if( shareOptionVisible ) {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }
        // Keeps refreshItem for the spinner and replays a start that was requested before this
        // item existed.
        if( needRefresh ) {
            refreshItem = menu.findItem( R.id.refresh );
            if( refreshSpinning ) {
                startRefreshAnimation( );
            }
        }
        else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Go to current track is visible only when the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem gotoCurrentTrack = menu.findItem( R.id.goto_current_track );
        if( gotoCurrentTrack != null ) {
            boolean visible = false;
            if( playlist != null && audioService != null ) {
                boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                int currentTrackIndex = playlist.getCurrentIndex();
                if( playingThisPlaylist && currentTrackIndex != -1 ) {
                    visible = true;
                }
            }
            gotoCurrentTrack.setVisible( visible );
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Expands the refresh action view to show the spinner; refreshSpinning stays true only when no
     * menu item exists yet, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation( )
    {
        boolean animateRefresh;
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            animateRefresh = false;
        }
        else {
            // Remember to start it once the menu item exists
            animateRefresh = true;
        }
        refreshSpinning = animateRefresh;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create( )
                .show( );
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE: if it is missing it shows the
     * rationale first or asks directly, using the sound type as the permission request code so
     * onRequestPermissionsResult knows which sound to set. With the permission it sets the sound
     * and clears the stored request.
     */
    private void setAsSoundWithPermission( int requestCode, int position )
    {
        permissionRequestCode = requestCode;
        permissionRequestType = position;
        if( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which ) {
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Podcast24837.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode );
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        } );
                return;
            }
            ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
            return;
        }
        switch( requestCode ) {
            case 1:
                setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setAsSound( position, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * OK opens the system write settings screen for this package with request code 50, handled in
     * onActivityResult; any other button or a cancel clears the stored request.
     */
    private void requestWriteSettings( int requestCode, int position )
    {
        permissionRequestCode = requestCode;
        permissionRequestType = position;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialogInterface, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                intent.setData( Uri.parse( "package:uk.dralarix.gospel.sermons.christian.podcasts" ) );
                                startActivityForResult( intent, 50 );
                                return;
                            }
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface ) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                } );
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the item is valid, it is not a
     * live stream, and that ringtones have telephony, toasting the first failure; then hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setAsSound( int position, int ringtoneType )
    {
        if( !isExternalStorageMounted( ) ) {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, soundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show( );
            return;
        }
        if( playlist == null ) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
            return;
        }
        AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
        if( item == null ) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show( );
            return;
        }
        if( item.type.isLiveStream( ) ) {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, soundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show( );
            return;
        }
        if( !hasTelephony( ) && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show( );
            return;
        }
        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
        startService( intent );
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String soundTypeName( int ringtoneType )
    {
        int resourceId;
        if( ringtoneType != RingtoneManager.TYPE_ALARM ) {
            switch( ringtoneType ) {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }
        else {
            resourceId = R.string.alarm_sound;
        }
        return getString( resourceId );
    }

    /**
     * Marks the index current, fetches the item via the adapter, and if both item and service
     * exist gives the service this playlist and starts PLAY with the index and any saved progress
     * as SEEK_TO. Also binds with the same intent when not yet bound.
     */
    private void playTrack( int trackIndex )
    {
        if( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter( );
        AudioItem item;
        if( adapter != null ) {
            item = (AudioItem)adapter.getItem( trackIndex );
        }
        else {
            item = null;
        }
        if( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setActive( true );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
            if( audioCacheService != null ) {
                // Resume from the saved position
                int progress = audioCacheService.getProgress( item.uri );
                // Only a progress of 0 or more is sent, so after a rewind SEEK_TO 0 is sent.
                if( progress >= 0 ) {
                    intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress );
                }
            }
            startService( intent );
            // Clears the cached title view so the next status text looks it up again.
            trackTitleView = null;
            if( !serviceBound ) {
                serviceBinding = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (Android 6.0); below that no runtime grant
     * exists, so access counts as granted.
     */
    private boolean canWriteSettings( )
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager also counts as
     * having telephony.
     */
    private boolean hasTelephony( )
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted( )
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Transport buttons: play, pause and stop go to the service; previous and next use the service
     * when it plays this playlist, otherwise they move the playlist's current index and redraw;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick( View view )
    {
        if( view != null ) {
            int id = view.getId( );
            if( id == R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Plays from the playlist's current index, or index 0 when there is no
                    // playlist.
                    int trackIndex = ( playlist != null ? playlist.getCurrentIndex( ) : 0 );
                    intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
                    startService( intent );

                    Analytics.logEvent( "Podcast", "Play", "Podcast24837" );
                }
            }
            else if( id == R.id.pause ) {
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( id == R.id.stop ) {
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( id == R.id.prev ) {
                if( isPlayingThisPlaylist( ) ) {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if( playlist != null ) {
                    playlist.previous( );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged( );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                }
            }
            else if( id == R.id.next ) {
                if( isPlayingThisPlaylist( ) ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged( );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                }
            }
            else if( id == R.id.indicator_shuffle ) {
            }
            else if( id == R.id.indicator_repeat ) {
                // With no playlist the cycle starts from OFF, so a tap sets ONE_TRACK on the
                // service and in preferences only.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch( mode ) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( mode, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( mode, getString( R.string.repeating_all_songs ) );
                        return;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode( mode, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Request codes 1 to 3 are the sound types from setAsSoundWithPermission; on a grant the sound
	 * is set for the stored position. The stored request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults ) {
		switch( requestCode ) {
			case 1: {
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( permissionRequestType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( permissionRequestType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( permissionRequestType, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}


	/**
	 * Returns true for handled items; unhandled ones, including both shuffle items, fall through
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
        boolean processed = true;
        Intent intent;
		switch( item.getItemId( ) ) {
            case R.id.refresh: {
                // Saves the scroll position before expanding so it can be restored when the new
                // playlist arrives through updateList.
                saveScrollState( );
                expandPlaylist( );
                Analytics.logEvent( "Podcast", "Refresh", "Podcast24837" );
                break;
            }
            case R.id.share: {
                String description = "";
                // An active service shares its now playing text, skipping the no_track
                // placeholder, followed by its current uri; otherwise the playlist's current item
                // is described.
                if( audioService != null && audioService.isActive( ) ) {
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0 ) {
                        if( !title.equals( this.getString( R.string.no_track ) ) ) {
                            title = getString( R.string.listening_to, title );
                            description = title;
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem( );
                    if( currentItem != null ) {
                        if( description.length() > 0 ) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    description = describeTrack( playlist.getCurrentItem() );
                }

                if( description.length() == 0 ) {
                    description = getString( R.string.listening_to, AppUtils.getAppName( this, trackId ) );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, description );
                startActivity( shareIntent );
                break;
            }
            case R.id.shuffle_mode_on: {
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else {
                    processed = false;
                }
                break;
            }
            case R.id.stop: {
                if( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            }
            case R.id.goto_current_track: {
                boolean gotoFailed = true;
                // Opens the episode screen for the track the service is on in this playlist; any
                // other case ends in the no_current_track toast.
                if( playlist != null && audioService != null ) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if( playingThisPlaylist && currentTrackIndex != -1 ) {
                        intent = new Intent( this, Podcast24837_Episode.class );
                        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                        intent.addFlags( flags );
                        intent.putExtra( "TRACK_INDEX", currentTrackIndex );
                        Podcast24837_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity( intent );

                        gotoFailed = false;
                    }
                }
                if( gotoFailed ) {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
			default: {
                processed = false;
			}
		}

        return processed || super.onOptionsItemSelected( item );
	}

    @Override
    protected final void onPositionChanged(
        int state,
        int position )
    {
        // Keeps the last state that is not -1.
        if( state != -1 ) {
            positionState = state;
        }
    }

	/**
	 * Takes the playlist the manager published, sets repeat to OFF and applies the shuffle mode,
	 * syncs the current track with the service, and refreshes the list and menu. LOADED also saves
	 * it back, NOT_LOADED expands from resources, and EXPANDED or an ERROR_EXPANDING status stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction( );	
			if( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Evaluated before playlist is replaced, so it compares the service with the old
				// playlist: true when the service has none or holds the same one.
				boolean playing = ( audioService != null )
				    && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder( );
				Playlist loaded = Podcast24837_PlaylistManager.getCurrentPlaylist( );
				if( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService( Podcast24837.this, playlist );
					updateList( );
                    // Writes the loaded playlist with its adjusted modes back through the manager.
                    savePlaylist();
					if( playing ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
                    }
					supportInvalidateOptionsMenu( );
				}
			}
			else if( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No saved playlist, so expand it from the resources
				expandPlaylist( );
			}
			else if( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean playing = ( audioService != null )
				    && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder( );
				Playlist loaded = Podcast24837_PlaylistManager.getCurrentPlaylist( );
				if( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService( Podcast24837.this, playlist );
					updateList( );
					if( playing ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu( );
				}
				stopRefreshAnimation( );
			}
            else if( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusString = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS" );
				if( statusString != null ) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch( status ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation( );
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            }
            else if( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

	/**
	 * STATUS_CHANGE redraws rows, DELETED toasts when the uri is in this playlist, LOADED for
	 * either cache file reruns the status task and redraws, and ERROR toasts a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction( );
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter( );
				if( adapter != null ) {
					adapter.notifyDataSetChanged( );
				}
			} else if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals( action )
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String uri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
                if( uri != null && uri.length() > 0 && playlist != null ) {
                    playlist.indexOfUri( uri );
                }
			} else if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals( action ) ) {
				String uri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( uri != null && uri.length() > 0 ) {
					if( playlist != null ) {
						int pos = playlist.indexOfUri( uri );
						if( pos != -1 ) {
							Toast.makeText( Podcast24837.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
						}
					}
				}
			} else if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals( action ) ) {
				String filename = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME" );
				if( filename != null && ( filename.equals( "audio_cache.dat" )
						|| filename.equals( "Podcast24837_cache.dat" ) ) )
				{
                    // A reloaded cache can change availability and statuses, so the status pass
                    // runs again against the new contents.
                    loadTask = new CacheStatusTask();
                    if( loadTask != null ) {
                        loadTask.execute( );
                    }

					RecyclerView.Adapter adapter = recyclerView.getAdapter( );
					if( adapter != null ) {
						adapter.notifyDataSetChanged( );
					}
				}
			} else if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals( action ) ) {
			} else {
				if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals( action ) ) {
					String msg = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );
					if( msg != null && msg.length( ) > 0 ) {
						Toast.makeText( Podcast24837.this, msg, Toast.LENGTH_LONG ).show( );
					}
				}
			}
		}
	}
}
