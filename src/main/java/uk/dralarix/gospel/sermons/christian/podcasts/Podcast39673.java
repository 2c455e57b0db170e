/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track info
 * for it through two bound services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * two calls must stay paired. The playlist is built from resource arrays at once or, when
 * expandable, requested from Podcast39673_PlaylistManager by LOAD or EXPAND intents whose result
 * broadcasts hand it to syncWithAudioService and bindAdapter. Context menu entries, chosen from
 * cache status and playback state, are dispatched by group id, and CacheSyncTask reconciles cache
 * entries with files after each bind or cache load.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity registers itself with PlaylistAdapter as item click, context menu and cache
 * listener, so row taps reach onItemClick and long presses reach onCreateItemContextMenu with the
 * row's position. Almost all mutable state lives in instance fields that the anonymous service
 * connections, the inner receivers and CacheSyncTask read and write directly, above all playlist,
 * audioService, cacheService and recyclerView, so a change to how one of these is set affects
 * every one of those callers.
 */
public class Podcast39673 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Ids for activity-managed dialogs: showDialog with one of them calls onCreateDialog once and
     * onPrepareDialog on every showing, and removeDialog discards the instance so the next
     * showDialog builds it again.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context menu group ids. Each entry's item id carries the track position and its group id
     * selects the action in onContextItemSelected. The ringtone, notification and alarm ids also
     * serve as permission request codes, which lets onRequestPermissionsResult map a grant back to
     * the sound type to set.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;

    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;

    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;

    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;

    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;

    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 11;

    private static final int DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID = 12;

    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;

    private static final int STREAM_CONTEXT_MENU_GROUP_ID = 14;

    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 15;

    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;

    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;

    private static final int REWIND_CONTEXT_MENU_GROUP_ID = 18;

    private static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Request code for the system Modify System Settings screen; onActivityResult matches it to
     * resume the pending sound request.
     */
    private static final int CHANGE_REQUEST_ID = 50;

    /**
     * The name of the file where the cache is saved.
     */
    protected static final String audioCacheFilename = "audio_cache.dat";

    /**
     * The name of the file that is merged into the general audio cache for this activity.
     */
    protected static final String activityCacheFilename = "Podcast39673_cache.dat";

    /**
     * Offers the download entries in the context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
     * whether ads may show here.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Holds status messages for display.
     */
    private String statusText;

    /**
     * Manages playback and sends Intents in response to user controls.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop; the null test in onStart keeps a second instance from being registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBinding turns true when bindService is issued and cacheBound when the connection
     * arrives; onStart binds only while both are false, and onStop clears both after unbinding.
     */
    private boolean cacheBound;

    private boolean cacheBinding;

    /**
     * Handles background downloads on behalf of the Activity.
     */
    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refers only to the newest sync task; startCacheSync replaces the reference without
     * cancelling the previous task, and onStop cancels whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the description's scroll offset.
     */
    private View infoView;

    /**
     * Remembers the scroll position of the track information dialog.
     */
    int infoScrollY;

    /**
     * The track fields are written by fillTrackInfo, saved and restored across recreation, and
     * read by onPrepareDialog to show or hide each row. fillTrackInfo sets artist, album and year
     * to empty strings, so those rows stay hidden unless restored state holds text for them.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * The item whose track information is being retrieved.
     */
    AudioItem infoItem;

    /**
     * Used to retrieve metadata from the current track.
     */
    TrackInfoTask currentTask;

    /**
     * Holds the uri of the last live stream whose status page could not be fetched or read, so
     * onPrepareDialog skips a new fetch for that stream. volatile makes a write from
     * StreamInfoCallback.onError visible to whichever thread reads the field next.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for expansion through the playlist manager; it gates
     * saving in onStop and reloading in onRestart, and it is kept in saved instance state across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts once both the playlist and the audio service are ready;
     * onServiceConnected and bindAdapter clear it after one attempt so it never fires twice.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the refresh entry is kept in the menu; expanding its action view shows
     * progress and collapsing it ends the progress display.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem has been found.
     */
    private boolean progressWhenReady;

    /**
     * Decides in onCreateOptionsMenu whether the refresh entry is kept; it is set whenever the
     * playlist is found to be expandable.
     */
    private boolean needRefresh;

    /**
     * Tells us if the track information dialog is visible.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheSnapshot pendingInfoItem;

    /**
     * Displays and controls playback position.
     */
    private SeekBar seekBar;

    /**
     * Displays the elapsed playback time.
     */
    private TextView timeView;

    private TextView titleView;

    /**
     * Last position other than -1 reported through onPositionChanged.
     */
    private int pendingSeek;

    int sourceIndex = -1;

    /**
     * Both pending fields are -1 when no sound request is waiting. saveWithPermission and
     * requestWriteSettings set them before an asynchronous prompt, and onRequestPermissionsResult,
     * onActivityResult or the dialog handlers read them and reset both to -1.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Determines which audio player will be used to process the files in the playlist.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Reused across calls so a quick series of repeat-mode changes replaces the shown text instead
     * of queuing several toasts one after another.
     */
    private Toast toast = null;

    private int hiddenMaskX = -536870913;

    private int hiddenMaskY = -536870913;

    /**
     * audioBinding turns true when a bind is issued and audioBound when the connection arrives;
     * onServiceDisconnected clears only audioBound, while onStop clears both after unbinding.
     */
    private boolean audioBound = false;

    private boolean audioBinding = false;

    /**
     * onContextItemSelected acts on the ringtone, notification and alarm groups only when the
     * matching flag is true.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * If true, then a share entry is shown in the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * If true, then a dedicated share action is shown in the action bar.
     */
    private boolean showShareAction = true;

    /**
     * Used to blink the "time elapsed" display.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's Looper; the track info path uses it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Track to start playing once the audio service is bound, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Used to communicate with the background AudioService.
     */
    private ServiceConnection audioConnectionCallback = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceRef leads to the service instance; the cast
        // holds because every bind intent sent with this connection targets AudioService.
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            audioService = ( AudioService )( ( ServiceBinder )binder ).serviceRef.get();
            audioBound = true;

            // Without a playlist yet nothing is handed over here; the playlist receiver later
            // calls syncWithAudioService once the playlist arrives.
            if ( playlist != null && audioService != null )
            {
                Playlist active = audioService.getPlaylist();

                if ( active != null && active.size() != 0 )
                {
                    // When the service already plays this same playlist, its instance replaces
                    // ours so the current index and state it updates appear in the list. When it
                    // holds a different non-empty playlist, neither side is changed.
                    if ( playlist.isSamePlaylist( active ) )
                    {
                        // Share the AudioService's playlist instance.
                        playlist = active;
                        // The same player type value 2 is used in every play intent and service
                        // hand-off in this class.
                        audioService.playerType = 2;
                        audioService.setActive( isCacheEnabled() );

                        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.setPlaylist( active );
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it is given ours and marked
                    // active.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setActive( isCacheEnabled() );
                }

                // Runs a reconciliation now that playback state can be read, since CacheSyncTask
                // sets PLAYING, STREAMING or PAUSED only while audioService is known.
                startCacheSync();

                // An explicit track from the AutoPlayTrack extra wins over autoPlayFirst, and both
                // are cleared so a later reconnection does not start playback again. Example:
                // AutoPlayTrack 4 plays track 4 and leaves autoPlayTrack at -1.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if ( autoPlayFirst )
                {
                    playTrack( 0 );
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates whether the
            // go-to-current-track entry is visible.
            Podcast39673.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            audioBound = false;
        }
    };

    /**
     * Used to communicate with the background AudioCacheService.
     */
    private ServiceConnection cacheConnectionCallback = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            cacheService = ( AudioCacheService )( ( ServiceBinder )binder ).serviceRef.get();
            cacheBound = true;

            // selectCache chooses the shared cache file first and loadAndMerge then folds this
            // activity's own file into it; the merge goes into whichever cache is selected, so the
            // order matters. onStart repeats the same pair when the service is already bound.
            cacheService.selectCache( audioCacheFilename );
            cacheService.loadAndMerge( activityCacheFilename );

            // Marks the audio service active only when it holds the same playlist as this screen.
            if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
            {
                audioService.setActive( true );
            }

            PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();

            if ( adapter != null )
            {
                // The adapter reads each row's download status from the cache, so it gets the
                // service as soon as it is bound.
                adapter.setCache( cacheService );
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // Drops the cache from the adapter so rows stop querying a disconnected service.
            pendingInfoItem = null;

            PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.setCache( ( CacheSnapshot )null );
            }
        }
    };

    /**
     * Blinks the "time elapsed" display.
     */
    private BlinkTimer timeBlinker = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the elapsed-time view; timeBlinkOn holds the visibility the next
            // tick will apply.
            if ( timeView != null )
            {
                timeView.setVisibility( timeBlinkOn ? View.VISIBLE : View.INVISIBLE );
                timeBlinkOn = !timeBlinkOn;
            }
        }
    } );

    /**
     * Updates the progress display once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // Rereads the service position on each run and reschedules itself 1000 ms
                    // later through the seek bar only while the service is playing, so a pause or
                    // stop ends the loop after one final update. A position of -1 sets the bar to
                    // -1 and shows "0:00".
                    int position = audioService.getPosition();

                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        showTime( formatTime( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        showTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }

                    return;
                }

            }
        }
    };

    /**
     * Collapses the refresh action view to end the progress display and clears progressWhenReady
     * so onCreateOptionsMenu does not start it again.
     */
    private void stopProgress()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.collapseActionView( refreshItem );
        }

        progressWhenReady = false;
    }

    private void savePlaylist()
    {
        // The playlist travels through the static setCurrentPlaylist slot rather than the intent;
        // the intent names only the SAVE action and the target file Podcast39673_playlist.json,
        // shared with loading and expansion.
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Podcast39673_PlaylistManager.class );

        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                         "Podcast39673_playlist.json" );

        Podcast39673_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    static PendingIntent createPlayPendingIntent( Context context,
                                                  Playlist playlist,
                                                  int index,
                                                  String title,
                                                  int requestCode )
    {
        // PendingIntents that differ only in extras compare equal, and with flags 0 an existing
        // match is returned with its old extras; callers pass a fresh RequestCodes.next() code so
        // each download keeps its own track index and title.
        return PendingIntent.getService( context, requestCode, buildPlayIntent( context, playlist, index, title ), 0 );
    }

    private static Intent buildPlayIntent( Context context,
                                           Playlist playlist,
                                           int index,
                                           String title )
    {
        // Builds the play intent wrapped by createPlayPendingIntent for download-and-play
        // requests. Track index and player type are always set; the playlist id only when a
        // playlist is given, and the title only when it is non-empty.
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                    null,
                                    context,
                                    AudioService.class );

        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

        if ( playlist != null )
        {
            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id );
        }

        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                         Podcast39673_PlaylistManager.getActionPrefix() );

        if ( title != null && !title.isEmpty() )
        {
            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title );
        }

        // A second PendingIntent that loads the saved playlist file rides along as an extra, with
        // its own request code for the same reason as in createPlayPendingIntent.
        Intent loadIntent = Podcast39673_PlaylistManager.createLoadIntent( context, "Podcast39673_playlist.json" );

        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                         PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 ) );

        return intent;
    }

    /**
     * Builds the "listening to" text for the given item, including its details and URI.
     */
    private String describeTrack( AudioItem item )
    {
        // Worked cases: title "T" with artist "A", album "B" and a date gives "T (A, B, <date>)
        // <uri>"; album "B" alone gives "T (B) <uri>"; only a date gives "T (<date>) <uri>". An
        // empty title yields just the uri, a null item an empty text, and every result is passed
        // through R.string.listening_to.
        String text = "";

        if ( item != null )
        {
            String title = item.title;

            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if ( hasArtist || hasAlbum || hasDate )
                {
                    String details = title + " (";

                    if ( hasArtist )
                    {
                        details = details + artist;

                        if ( hasAlbum )
                        {
                            details = details + ", " + album;
                        }

                        if ( hasDate )
                        {
                            details = details + ", " + formatDate( date );
                        }
                    }
                    else if ( !hasAlbum )
                    {
                        if ( hasDate )
                        {
                            details = details + formatDate( date );
                        }
                    }
                    else
                    {
                        details = details + album;

                        if ( hasDate )
                        {
                            details = details + ", " + formatDate( date );
                        }
                    }

                    title = details + ")";
                }

                text = ( title.length() > 0 ? title + " " : title ) + item.uri;
            }
            else
            {
                String uri = item.uri;

                if ( uri != null && uri.length() > 0 )
                {
                    text = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, text );
    }

    private String formatDate( String value )
    {
        // Parses the stored date string with DateParser and formats it as an abbreviated date for
        // the device locale; the time of day is left out.
        Date date = DateParser.parse( value );

        return DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than maxAge.
     */
    private void requestPlaylistLoad( long maxAge )
    {
        // The file name matches savePlaylist and expandPlaylist, so a load reads what those wrote.
        // maxAge is one day from onRestart and from a normal onCreate, and 0 from onCreate when
        // the track info dialog was open or a fetch was pending.
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Podcast39673_PlaylistManager.class );

        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                         "Podcast39673_playlist.json" );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( intent );
    }

    /**
     * Opens an AlertDialog to confirm an operation.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
        // BUTTON_NEGATIVE; dismissal by back or outside touch reaches only the cancel listener, so
        // callers reset their pending state in both.
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Shows the track information popup dialog.
     *
     * @param item      The track metadata.
     * @param trackInfo The internet radio station data.
     */
    private void showTrackInfoDialog( final AudioItem item, final TrackInfo2 trackInfo )
    {
        // Clearing currentTask and infoItem at once, on the callback's own thread, means
        // onSaveInstanceState no longer saves the item and a recreated activity does not restart
        // the fetch. The dialog work itself is posted to the main thread.
        currentTask = null;
        infoItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    // Hide the "Getting track info..." progress dialog.
                    removeDialog( DIALOG_PROGRESS_ID );

                    fillTrackInfo( item, trackInfo );

                    infoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the rows
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog( TRACK_INFO_DIALOG_ID );

                    hasNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Called when repeat mode has been set. A non-empty message is shown as a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
    {
        // Applies the mode to the service and to this playlist, then persists it under REPEAT_MODE
        // as the enum name; commit writes synchronously before the method continues.
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences( "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE );

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        // Only the repeat indicator button passes text; the options menu entries pass null and
        // change the mode without a toast.
        if ( toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( toastMessage );
                toast.show();
            }
        }
    }

    /**
     * Fills the track information fields from the item and the optional stream data.
     */
    private void fillTrackInfo( AudioItem item, TrackInfo2 info )
    {
        String shoutcast;

        // Stream data counts only when non-null and not the very instance TrackInfo2.empty()
        // returns. Example: item title "Live" and song title "Hymn" give "Live", two line
        // separators, then "Hymn"; an empty song title leaves just "Live". The stream lines list
        // status, current and unique listeners, peak, maximum and bitrate.
        if ( info != null && info != TrackInfo2.empty() )
        {
            String newline = System.getProperty( "line.separator" );

            trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline +
                        getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline +
                        getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline +
                        getString( R.string.metadata_max_listeners, info.maxListeners ) + newline +
                        getString( R.string.metadata_bitrate, info.bitrate );
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        // Artist, album and year are cleared, so the dialog shows only the title, the stream data
        // and the item's own description.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Returns true if the given HTML differs from the last bad metadata received.
     */
    private boolean hasNewHtml( String html )
    {
        // Callers pass an item uri, compared with the uri StreamInfoCallback stored on failure.
        // Example: after stream U failed, hasNewHtml(U) is false and onPrepareDialog opens the
        // dialog with empty info instead of fetching again; null is never treated as new.
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Checks whether the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable( String filename )
    {
        // Copies the field first because CacheSyncTask calls this on its background thread while
        // onStop may set cacheService to null. A null or empty name returns false without touching
        // storage.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filename != null && filename.length() > 0 &&
               new File( cacheService.getFilePath( filename ) ).exists();
    }

    static String formatTime( int position )
    {
        return TimeFormatter.format( position );
    }

    /**
     * Requests the storage permission if needed, then sets the sound from the track.
     */
    private void saveWithPermission( int requestCode, int index )
    {
        // The request is stored first because both prompts answer later. Three paths: with
        // permission granted setSoundFromTrack runs now; when a rationale is due a confirm dialog
        // comes before the request; otherwise the system request starts at once. The request code
        // equals the menu group id so onRequestPermissionsResult knows which sound type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public final void onClick( DialogInterface dialog, int response )
                                       {
                                           switch ( response )
                                           {
                                               case DialogInterface.BUTTON_POSITIVE:
                                                   // pendingRequestCode still holds this call's request
                                                   // code while the dialog is open.
                                                   ActivityCompat.requestPermissions( Podcast39673.this,
                                                                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                      pendingRequestCode );
                                                   return;

                                               case DialogInterface.BUTTON_NEGATIVE:
                                               default:
                                                   pendingRequestCode = -1;
                                                   pendingTrackIndex = -1;
                                                   return;
                                           }
                                       }
                                   },
                                   new DialogInterface.OnCancelListener()
                                   {
                                       @Override
                                       public final void onCancel( DialogInterface dialog )
                                       {
                                           pendingRequestCode = -1;
                                           pendingTrackIndex = -1;
                                       }
                                   } );
                return;
            }

            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            return;
        }

        // Permission is already granted.
        switch ( requestCode )
        {
            // Maps the group id to its RingtoneManager type; any other code sets nothing but still
            // clears the pending fields below.
            case RINGTONE_CONTEXT_MENU_GROUP_ID:

                setSoundFromTrack( index, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:

                setSoundFromTrack( index, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_CONTEXT_MENU_GROUP_ID:

                setSoundFromTrack( index, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        // Only the immediate path clears here; the prompt paths leave clearing to the permission
        // result or to the dialog handlers.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showStatus( String text )
    {
        // statusText is saved in instance state and shown again by onCreate. The view lookup is
        // cached in titleView; playTrack and onStop clear that cache so the next call finds the
        // view again.
        statusText = text;

        if ( titleView == null )
        {
            titleView = ( TextView )findViewById( R.id.track_title );
        }

        if ( titleView != null )
        {
            titleView.setText( text );
        }
    }

    /**
     * Hands the loaded playlist to the AudioService, keeping the current track in sync.
     */
    private void syncWithAudioService( Playlist loaded )
    {
        // Needs both a service and a loaded playlist; otherwise the service keeps what it has.
        if ( audioService != null && loaded != null )
        {
            Playlist active = audioService.getPlaylist();

            if ( active != null )
            {
                Playlist.prepare();

                // When the service's playlist does not match our current one, its current track is
                // carried into the loaded copy only if both are the same playlist; a different
                // playlist in the service makes the method return without handing anything over.
                if ( !active.matches( playlist ) )
                {
                    if ( !active.isSamePlaylist( loaded ) )
                    {
                        return;
                    }

                    int currentIndex = active.getCurrentIndex();

                    // The stored index is trusted only if the loaded playlist has the service's
                    // current item at that position. Example: the service is on index 3 and a
                    // refresh put a new episode at the top; loaded item 3 differs, indexOf finds
                    // the episode at 4, and 4 becomes the loaded current index. If no item
                    // matches, the uri is searched instead.
                    if ( currentIndex == -1 ||
                         !AudioItem.areSame( loaded.getItem( currentIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if ( currentItem != null )
                        {
                            currentIndex = loaded.indexOf( currentItem );

                            if ( currentIndex == -1 )
                            {
                                currentIndex = loaded.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or outside the loaded playlist leaves that playlist's own
                    // current index unchanged.
                    if ( loaded.isValidIndex( currentIndex ) )
                    {
                        loaded.setCurrentIndex( currentIndex );
                    }
                }

                // Copies the service's playback state so the list shows the same state; the
                // service then receives the loaded playlist, also when it held none before.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist( loaded );
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the user to allow modifying system settings, then continues the request.
     */
    private void requestWriteSettings( int requestCode, int index )
    {
        // Stores the request, asks for confirmation, and on OK opens the system Modify System
        // Settings screen for this package; onActivityResult checks canWriteSettings on return and
        // resumes through saveWithPermission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                           new DialogInterface.OnClickListener()
                           {
                               @Override
                               public final void onClick( DialogInterface dialog, int response )
                               {
                                   switch ( response )
                                   {
                                       case DialogInterface.BUTTON_POSITIVE:

                                           // Send the user to Android Settings to enable
                                           //  the Modify System Settings permission.
                                           Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );

                                           intent.setData( Uri.parse( "package:uk.dralarix.gospel.sermons.christian.podcasts" ) );

                                           Podcast39673.this.startActivityForResult( intent, CHANGE_REQUEST_ID );
                                           return;

                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                           pendingRequestCode = -1;
                                           pendingTrackIndex = -1;
                                           return;
                                   }
                               }
                           },
                           new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public final void onCancel( DialogInterface dialog )
                               {
                                   pendingRequestCode = -1;
                                   pendingTrackIndex = -1;
                               }
                           } );
    }

    private void setSoundFromTrack( int index, int type )
    {
        // Each failed check picks one toast message; success starts SetRingtoneService with the
        // item, the playlist folder and the sound type, and shows nothing here. Live streams are
        // refused, and only a ringtone needs a cellular radio.
        String message = null;
        int duration = Toast.LENGTH_LONG;

        if ( isExternalStorageMounted() )
        {
            if ( this.playlist != null )
            {
                AudioItem item = null;

                if ( this.playlist.isValidIndex( index ) )
                {
                    item = this.playlist.getItem( index );
                }

                if ( item != null )
                {
                    if ( item.type.isLiveStream() )
                    {
                        message = getString( R.string.unable_to_set_live_stream, soundTypeName( type ) );
                    }
                    else
                    {
                        // Example: on a device without telephony, TYPE_RINGTONE gives the
                        // unable_to_set_ringtone_on_wifi message while TYPE_ALARM still starts the
                        // service.
                        if ( hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE )
                        {
                            // Launch a separate service to complete this operation in the background.
                            Intent intent = new Intent( Podcast39673.this, SetRingtoneService.class );

                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( intent );
                        }
                        else
                        {
                            message = getString( R.string.unable_to_set_ringtone_on_wifi );
                        }
                    }
                }
                else
                {
                    message = getString( R.string.error_could_not_get_selected_item );
                }
            }
            else
            {
                message = getString( R.string.error_no_playlist );
            }
        }
        else
        {
            message = getString( R.string.unable_to_set_no_external_storage, soundTypeName( type ) );
        }

        if ( message != null )
        {
            Toast.makeText( Podcast39673.this, message, duration ).show();
        }
    }

    /**
     * Starts playback of the given track.
     */
    private void playTrack( int index )
    {
        // The current index is set first so the playlist handed to the service already points at
        // the track. The item comes from the adapter; without an adapter item or a service object
        // only the index changes.
        if ( this.playlist != null )
        {
            this.playlist.setCurrentIndex( index );
        }

        AudioItem item = null;
        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();

        if ( adapter != null )
        {
            item = ( AudioItem )adapter.getItem( index );
        }

        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setActive( true );

            // Uses the service's own play action and class, so this class does not repeat the
            // action string.
            Intent intent = new Intent( audioService.getPlayAction(),
                                        null,
                                        Podcast39673.this,
                                        audioService.getClass() );

            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index );

            // Resume from the saved position, if any.
            if ( cacheService != null )
            {
                // A saved progress of 0 or more becomes SEEK_TO, so a rewound track with progress
                // 0 starts at the beginning; a negative value adds no seek.
                int position = cacheService.getProgress( item.uri );

                if ( position >= 0 )
                {
                    intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position );
                }
            }

            // Starting the service as well as binding keeps it running after onStop unbinds;
            // titleView is cleared so showStatus looks the view up again.
            startService( intent );
            titleView = null;

            // audioService stays set after onServiceDisconnected clears audioBound, so this branch
            // binds again in that case.
            if ( !audioBound )
            {
                audioBinding = true;
                bindService( intent, audioConnectionCallback, Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Converts a ringtone type to a display string.
     */
    private String soundTypeName( int type )
    {
        // Accepts only the three RingtoneManager types the context menu uses; any other value
        // throws IllegalArgumentException.
        String text;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:

                text = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                text = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:

                text = getString( R.string.alarm_sound );
                break;

            default:

                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return text;
    }

    /**
     * Shows the given text in the elapsed time view.
     */
    private void showTime( String text )
    {
        // Looks the view up once and caches it in timeView, like showStatus does with titleView.
        if ( timeView == null )
        {
            timeView = ( TextView )findViewById( R.id.time_current );
        }

        if ( timeView != null )
        {
            timeView.setText( text );
        }
    }

    /**
     * Returns true, so the service is marked active whenever the playlist is handed over on
     * connection.
     */
    private static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * PlaylistManagerReceiver stamps this onto every loaded or expanded playlist, so such a
     * playlist starts with repeat OFF; this class does not read back the REPEAT_MODE preference
     * that setRepeatMode writes.
     */
    private static Playlist.RepeatMode currentRepeat()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Synchronizes the playlist with the cache in the background.
     */
    private void startCacheSync()
    {
        // Each call starts a new task and keeps only the newest reference, so onStop can cancel
        // just that one; callers are both service connections and the cache LOADED broadcast.
        cacheSyncTask = new CacheSyncTask();

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // The manager receives a playlist shell built from the expander settings through the
        // static slot, plus the ids of the four resource arrays, and SAVE_AFTER_EXPANDING asks it
        // to save the result to the shared file. The result arrives as PLAYLIST_EXPANDED, whose
        // handler ends the progress started here.
        Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Podcast39673_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.path = "Podcast39673/podcast_playlist_407387_214224_39673";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffle();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673_Episode";

        Podcast39673_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Podcast39673_track_files );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Podcast39673_track_titles );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Podcast39673_track_descriptions );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Podcast39673_track_types );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                         "Podcast39673_playlist.json" );
        intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        showRefreshAction();
    }

    /**
     * Attaches the current Playlist to the list and ensures that the list is scrolled
     * to show the last selected track.
     */
    private void bindAdapter()
    {
        // Creates the adapter on the first call with this activity as its three listeners and
        // afterwards only swaps playlist and cache, so one adapter serves the screen. cacheService
        // may still be null here; the cache connection sets it later.
        boolean audioServiceWasActive = false;

        if ( recyclerView == null )
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          cacheService,
                                                          R.layout.podcast_list_row_podcast39673 ) );
        }
        else
        {
            PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );

                if ( cacheService != null )
                {
                    adapter.setCache( cacheService );
                }
            }
        }

        // Runs on every bind, so a reloaded list returns to the row saved under listIndex.
        restoreScrollPosition();

        if ( this.playlist != null )
        {
            if ( this.audioService != null )
            {
                // Without the service nothing plays yet; onServiceConnected plays autoPlayTrack or
                // track 0 when the connection arrives.
                if ( autoPlayTrack >= 0 )
                {
                    audioServiceWasActive = this.playlist.isSamePlaylist( audioService.getPlaylist() );

                    // Auto-play starts only when the service is stopped, or when it is paused
                    // while holding another playlist. && binds tighter than || here.
                    if ( audioService.isStopped() || audioService.isPaused() && !audioServiceWasActive )
                    {
                        playTrack( autoPlayTrack );
                    }

                    // Cleared whether or not playback started, so the request is tried once.
                    // Example: a service paused on another podcast starts this track; one paused
                    // on this playlist keeps its pause; one playing anything is left alone.
                    autoPlayTrack = -1;
                }
                else
                {
                    if ( !this.autoPlayFirst )
                    {
                        return;
                    }

                    audioServiceWasActive = this.playlist.isSamePlaylist( audioService.getPlaylist() );

                    if ( audioService.isStopped() || audioService.isPaused() && !audioServiceWasActive )
                    {
                        playTrack( 0 );
                    }
                }

                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns the current shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffle()
    {
        // Returns SEQUENTIAL, the value result starts with; every playlist built or loaded here is
        // given that mode.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if ( result == null )
        {
            if ( this.playlist != null )
            {
                result = this.playlist.shuffleMode;
            }
            else if ( this.audioService != null )
            {
                result = this.audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Restores the previous scroll position.
     */
    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity; with nothing saved the list scrolls
        // to row 0.
        SharedPreferences settings = getPreferences( MODE_PRIVATE );

        if ( settings != null )
        {
            int listIndex = settings.getInt( "listIndex", 0 );

            if ( this.layoutManager != null )
            {
                this.layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Saves the current scroll position and playback state.
     */
    private void saveScrollState()
    {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such as
        // with an empty list, so 0 is stored instead. Runs from onPause and before a refresh.
        if ( this.layoutManager != null )
        {
            // Get the index of the top item.
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( firstIndex == -1 )
            {
                firstIndex = 0;
            }

            SharedPreferences settings = getPreferences( MODE_PRIVATE );

            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstIndex );

                    if ( playlist != null )
                    {
                        // The playback state name and current track index are written to the same
                        // preferences beside the scroll index.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if our AudioService is playing the current playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds this playlist, whether or not it is actually playing; the
        // receivers and the prev and next buttons use it to choose between commanding the service
        // and moving the local index.
        return this.audioService != null && this.playlist != null &&
               this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
    }

    /**
     * Determines whether we can modify system settings.
     */
    private boolean canWriteSettings()
    {
        // Below M the permission is granted at install time, so the runtime check applies only
        // from M on.
        boolean result = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }

        return result;
    }

    /**
     * Checks if the device has cellular radio capability.
     */
    private boolean hasCellularRadio()
    {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
        // having no radio.
        boolean result = true;

        TelephonyManager manager = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );

        if ( manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
        {
            result = false;
        }

        return result;
    }

    /**
     * Checks if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // Only the mounted read-write state passes; read-only, removed or unmounted storage fails
        // the check.
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Sets the refresh action item to progress mode.
     */
    private void showRefreshAction()
    {
        // With the menu item present the progress shows now; otherwise progressWhenReady waits for
        // onCreateOptionsMenu to replay it.
        if ( refreshItem != null )
        {
            MenuItemCompat.expandActionView( refreshItem );
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    @Override
    public final void onItemClick( int index )
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if ( index < 0 )
        {
            return;
        }

        Intent intent = new Intent( this, Podcast39673_Episode.class );
        // CLEAR_TOP brings back an existing episode screen instead of stacking another; the
        // playlist goes through the static slot, and the launch is handed to
        // AdLoader.showInterstitial inside an IntentLauncher rather than started here.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "TRACK_INDEX", index );
        Podcast39673_PlaylistManager.setCurrentPlaylist( this.playlist );

        AdLoader.showInterstitial( this, new IntentLauncher( this, intent ) );
    }

    @Override
    protected final void onPositionChanged( int position, int duration )
    {
        // Keeps only real positions; a -1 report leaves the last value in place.
        if ( position != -1 )
        {
            pendingSeek = position;
        }
    }

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int itemPos )
    {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back
        // as the track index. Without a bound cache service only the header and Share appear.
        if ( this.playlist != null && this.playlist.isValidIndex( itemPos ) )
        {
            AudioItem item = playlist.getItem( itemPos );

            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( cacheService != null )
            {
                boolean isCurrent;

                // Remote, downloadable items without a local copy get download, cancel, stream and
                // transport entries; everything else, including local files and downloaded items,
                // gets the play branch below.
                if ( item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile( item.uri ) )
                {
                    if ( downloadEnabled )
                    {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Download entries need a status other than QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, and "download and play" is also withheld while
                        // STREAMING. Example: an item being streamed offers only "download", while
                        // one with status NONE offers both.
                        boolean canDownload = cacheService != null &&
                                              ( status = cacheService.getStatus( uri ) ) != CacheItem.CacheStatus.QUEUED &&
                                              status != CacheItem.CacheStatus.DOWNLOADING &&
                                              status != CacheItem.CacheStatus.DOWNLOADED &&
                                              status != CacheItem.CacheStatus.PLAYING;

                        if ( canDownload )
                        {
                            if ( cacheService.getStatus( item.uri ) != CacheItem.CacheStatus.STREAMING )
                            {
                                menu.add( DOWNLOAD_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_download_and_play );
                            }

                            menu.add( DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_download );
                        }
                    }

                    String uri = item.uri;

                    if ( cacheService != null && cacheService.getStatus( uri ) == CacheItem.CacheStatus.DOWNLOADING )
                    {
                        menu.add( CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_cancel_download );
                    }

                    CacheItem.CacheStatus status;
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a queued item can still be streamed.
                    boolean canStream = cacheService != null &&
                                        ( status = cacheService.getStatus( uri ) ) != CacheItem.CacheStatus.STREAMING &&
                                        status != CacheItem.CacheStatus.DOWNLOADING &&
                                        status != CacheItem.CacheStatus.DOWNLOADED &&
                                        status != CacheItem.CacheStatus.PLAYING;

                    if ( canStream )
                    {
                        menu.add( STREAM_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_stream );
                    }

                    // A row counts as current only if the service holds this playlist and the row
                    // is its current index; pause, stop and rewind for it follow live service
                    // queries.
                    isCurrent = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemPos );

                    if ( isCurrent && audioService.isPlaying() )
                    {
                        menu.add( PAUSE_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_pause );
                    }

                    if ( isCurrent && ( audioService.isPlaying() || audioService.isPaused() ) )
                    {
                        menu.add( STOP_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_stop );

                        if ( audioService != null && audioService.getPosition() > 0 )
                        {
                            menu.add( REWIND_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_rewind );
                        }
                    }
                    else if ( cacheService.getProgress( item.uri ) > 0 )
                    {
                        // For a row that is not current, rewind appears when the cache holds saved
                        // progress above 0.
                        menu.add( REWIND_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_rewind );
                    }
                }
                else
                {
                    // This branch reads the playback state stored on the playlist instead of
                    // asking the service. Play is offered unless the row is current and Playing,
                    // pause for Playing or Preparing, and stop for any state but Stopped.
                    isCurrent = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemPos );

                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if ( !isCurrent || playbackState != AudioService.PlaybackState.Playing )
                    {
                        menu.add( PLAY_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_play );
                    }

                    if ( isCurrent )
                    {
                        if ( playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing )
                        {
                            menu.add( PAUSE_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_pause );
                        }

                        if ( playbackState != AudioService.PlaybackState.Stopped )
                        {
                            menu.add( STOP_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_stop );
                        }

                        if ( audioService != null && audioService.getPosition() > 0 )
                        {
                            menu.add( REWIND_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_rewind );
                        }
                    }
                    else if ( cacheService.getProgress( item.uri ) > 0 )
                    {
                        menu.add( REWIND_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_rewind );
                    }

                    // Delete appears only when the cache reports a local file for the item.
                    if ( item != null && cacheService.hasLocalFile( item.uri ) )
                    {
                        menu.add( DELETE_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_delete );
                    }
                }
            }

            // Share appears for every valid row while shareEnabled is true, whether or not the
            // cache is bound.
            if ( this.shareEnabled )
            {
                menu.add( SHARE_CONTEXT_MENU_GROUP_ID, itemPos, 0, R.string.audio_context_menu_share );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Podcast39673_activity_title );
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed( this, "none" );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // The same banner is also loaded once in onCreate.
        AdLoader.loadBanner( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            // The settings screen's result code is ignored; canWriteSettings checks the real state
            // on return. With permission and a complete pending request, saveWithPermission
            // resumes it and may next ask for storage access; otherwise the request is dropped.
            case CHANGE_REQUEST_ID:

                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                    {
                        saveWithPermission( pendingRequestCode, pendingTrackIndex );
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        int id = view.getId();

        // Hands this playlist to the service and plays its current index, or index 0 without a
        // playlist.
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                 playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
                startService( intent );

                Analytics.logEvent( "Podcast", "Play", "Podcast39673" );
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev )
        {
            // When the service holds this playlist the command goes to the service; otherwise only
            // the local current index moves, nothing plays, and the rows are redrawn to show the
            // new selection.
            if ( isPlayingThisPlaylist() )
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingThisPlaylist() )
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                playlist.next( Playlist.AdvanceReason.MANUAL );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step;
            // without a playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch ( mode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 marks an entry from
        // elsewhere, which goes to the base class.
        int index = item.getItemId();

        if ( index == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();
        boolean logPlayEvent = false;

        switch ( groupId )
        {
            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch that matches the item's type.
                if ( this.playlist != null )
                {
                    AudioItem selectedItem = this.playlist.getItem( index );

                    if ( selectedItem != null )
                    {
                        infoItem = selectedItem;
                        showDialog( DIALOG_PROGRESS_ID );
                    }
                }
                break;

            case RINGTONE_CONTEXT_MENU_GROUP_ID:

                // Each sound group needs Modify System Settings first and then storage access;
                // canWriteSettings decides which prompt comes first.
                if ( this.ringtoneEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        saveWithPermission( RINGTONE_CONTEXT_MENU_GROUP_ID, index );
                    }
                    else
                    {
                        requestWriteSettings( RINGTONE_CONTEXT_MENU_GROUP_ID, index );
                    }
                }
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:

                if ( this.notificationEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        saveWithPermission( NOTIFICATION_CONTEXT_MENU_GROUP_ID, index );
                    }
                    else
                    {
                        requestWriteSettings( NOTIFICATION_CONTEXT_MENU_GROUP_ID, index );
                    }
                }
                break;

            case ALARM_CONTEXT_MENU_GROUP_ID:

                if ( this.alarmEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        saveWithPermission( ALARM_CONTEXT_MENU_GROUP_ID, index );
                    }
                    else
                    {
                        requestWriteSettings( ALARM_CONTEXT_MENU_GROUP_ID, index );
                    }
                }
                break;

            case SHARE_CONTEXT_MENU_GROUP_ID:

                if ( this.shareEnabled )
                {
                    Intent shareIntent = null;

                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( index );

                        if ( selectedItem != null )
                        {
                            // Falls back to the activity name when the description comes back
                            // empty.
                            String text = describeTrack( selectedItem );
                            String shareText = text.length() == 0 ?
                                               getString( R.string.listening_to, AppUtils.getActivityName( this, sourceIndex ) ) :
                                               text;

                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( shareIntent != null )
                    {
                        startActivity( shareIntent );
                    }
                }
                break;

            case DOWNLOAD_CONTEXT_MENU_GROUP_ID:

                if ( this.playlist != null )
                {
                    AudioItem selectedItem = this.playlist.getItem( index );

                    if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
                    {
                        // Play the track once the download completes.
                        int requestCode = RequestCodes.next();
                        // Wraps a play intent for this track so the download can start playback
                        // once finished. If the cache is not bound, the same request goes as a
                        // DOWNLOAD intent with AUTOPLAY true and the pending intent to
                        // AudioCacheService.
                        PendingIntent pending = createPlayPendingIntent( this, this.playlist, index, selectedItem.title, requestCode );

                        if ( pending != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.startDownloadWithAutoplay( selectedItem.uri, false, true, pending );
                            }
                            else
                            {
                                Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class );

                                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri );
                                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true );
                                intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pending );
                                startService( intent );
                            }

                            // Counted as a play event even though playback starts only after the
                            // download completes.
                            logPlayEvent = true;
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID:

                if ( this.playlist != null )
                {
                    AudioItem selectedItem = this.playlist.getItem( index );

                    if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
                    {
                        // Without a bound cache, a DOWNLOAD intent with AUTOPLAY false asks the
                        // service to download without playing.
                        if ( cacheService == null )
                        {
                            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class );

                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri );
                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                        else
                        {
                            cacheService.startDownload( selectedItem.uri, false );
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:

                // Cancelling needs the bound cache service; otherwise the choice does nothing.
                if ( this.playlist != null && cacheService != null )
                {
                    AudioItem selectedItem = this.playlist.getItem( index );

                    if ( selectedItem != null )
                    {
                        cacheService.cancelDownload( selectedItem.uri );
                    }
                }
                break;

            case STREAM_CONTEXT_MENU_GROUP_ID:
            case PLAY_CONTEXT_MENU_GROUP_ID:

                // Stream and Play both go through playTrack, which sends the same play intent for
                // either choice.
                playTrack( index );
                logPlayEvent = true;
                break;

            case PAUSE_CONTEXT_MENU_GROUP_ID:

                // Pause and stop apply only to the service's current track of this same playlist;
                // for any other row the choice does nothing.
                if ( audioService != null && this.playlist != null &&
                     this.playlist.isSamePlaylist( audioService.getPlaylist() ) && this.playlist.isCurrentIndex( index ) )
                {
                    audioService.playerType = 2;
                    audioService.setActive( true );

                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;

            case STOP_CONTEXT_MENU_GROUP_ID:

                if ( audioService != null && this.playlist != null &&
                     this.playlist.isSamePlaylist( audioService.getPlaylist() ) && this.playlist.isCurrentIndex( index ) )
                {
                    audioService.playerType = 2;
                    audioService.setActive( true );

                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            case REWIND_CONTEXT_MENU_GROUP_ID:

                if ( audioService != null && this.playlist != null )
                {
                    boolean changed = false;

                    // For the current track, rewinding seeks the player to 0 and zeroes the saved
                    // progress; for any other track only the saved progress becomes 0, so the next
                    // playTrack sends SEEK_TO 0. Without the cache service a rewind of another
                    // track changes nothing and rows are not redrawn.
                    if ( this.playlist.isSamePlaylist( audioService.getPlaylist() ) && this.playlist.isCurrentIndex( index ) )
                    {
                        audioService.playerType = 2;
                        audioService.setActive( true );
                        audioService.seekTo( 0 );

                        if ( cacheService != null )
                        {
                            cacheService.setProgress( this.playlist.getUri( index ), 0 );
                        }

                        changed = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setProgress( this.playlist.getUri( index ), 0 );
                        changed = true;
                    }

                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_CONTEXT_MENU_GROUP_ID:

                if ( playlist != null )
                {
                    AudioItem selectedItem = this.playlist.getItem( index );

                    if ( selectedItem != null )
                    {
                        // Without a bound cache a DELETE intent asks the service to remove the
                        // file instead.
                        if ( cacheService == null )
                        {
                            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class );

                            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri );
                            startService( intent );
                        }
                        else
                        {
                            cacheService.deleteItem( selectedItem.uri );
                        }
                    }
                }
                break;

            default:

                return super.onContextItemSelected( item );
        }

        // Every handled group returns true below, even when one of its checks made it do nothing.
        if ( logPlayEvent )
        {
            Analytics.logEvent( "Podcast", "Play", "Podcast39673" );
        }

        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );
        setActivityTitle( R.string.Podcast39673_activity_title );

        // The list and its layout manager are set up before the saved state is read, since
        // showStatus and bindAdapter need the views.
        recyclerView = ( RecyclerView )findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        this.layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( this.layoutManager );

        boolean returningFromInfoDialog;

        if ( savedInstanceState != null )
        {
            // returningFromInfoDialog turns true when the dialog was showing or a fetch for
            // infoItem was running, which later selects a max age of 0 for the playlist load.
            returningFromInfoDialog = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = returningFromInfoDialog;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // A non-null infoItem means a fetch was cut off by recreation; the restored managed
            // progress dialog calls onPrepareDialog again, which restarts the fetch.
            infoItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );

            if ( infoItem != null )
            {
                returningFromInfoDialog = true;
            }

            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );

            infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            if ( statusText != null )
            {
                showStatus( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            returningFromInfoDialog = false;
        }

        Intent intent = getIntent();

        if ( intent != null )
        {
            // AutoPlayTrack from the launching intent names a track to start once service and
            // playlist are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayFirst = false;

        // Three cases: with the manager idle and an expandable playlist a LOAD is sent and the
        // broadcast awaited; idle and not expandable builds the playlist from the resource arrays
        // and binds it now; a busy manager is awaited, with expandability computed only on a fresh
        // start since a restart restored it.
        if ( !Podcast39673_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Podcast39673_track_types, R.array.Podcast39673_track_files );

            if ( playlistExpandable )
            {
                this.needRefresh = true;
                // Example: a normal start accepts a saved file up to DAY_IN_MILLIS old, while a
                // restart during the info dialog passes 0.
                requestPlaylistLoad( !showingTrackInfo && !returningFromInfoDialog ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else
            {
                // The playlist does not need expansion, so build it from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                expander.path = "Podcast39673/podcast_playlist_407387_214224_39673";

                Playlist.PlaylistExpander resources = expander.fromResources( this,
                                                                              R.array.Podcast39673_track_files,
                                                                              R.array.Podcast39673_track_titles,
                                                                              R.array.Podcast39673_track_descriptions,
                                                                              R.array.Podcast39673_track_types );

                resources.source = Playlist.PlaylistSource.MANUAL;
                resources.shuffleMode = currentShuffle();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673_Episode";

                // This path needs no playlist manager, so the list shows at once.
                playlist = resources.build();

                bindAdapter();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                this.needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast39673_track_types, R.array.Podcast39673_track_files );
            }

            // An expansion already running shows the refresh progress until its broadcast arrives.
            if ( Podcast39673_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdLoader.loadBanner( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

        Display display = ( ( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if ( display != null )
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            case TRACK_INFO_DIALOG_ID:

                // Inflated without a parent because the dialog supplies its own container.
                infoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( infoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int whichButton )
                            {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog, since onSaveInstanceState saves
                                // showingTrackInfo.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            case DIALOG_PROGRESS_ID:

                ProgressDialog prog = new ProgressDialog( this );
                dialog = prog;

                prog.setMessage( getString( R.string.getting_track_info ) );
                prog.setIndeterminate( true );

                // Cancelling stops the fetch and clears infoItem so it is not saved for a restart;
                // removeDialog makes the next showDialog build the dialog anew and run
                // onPrepareDialog, which starts a fresh fetch. Without a running task the cancel
                // only dismisses.
                prog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        // Stop the running metadata request.
                        if ( currentTask != null )
                        {
                            currentTask.cancel( true );
                            currentTask = null;

                            infoItem = null;
                            removeDialog( DIALOG_PROGRESS_ID );
                        }
                    }
                } );
                break;

            default:

                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.podcast_list_options_menu, menu );

        // The share entry is forced into the action bar with its icon, or removed entirely when
        // showShareAction is false.
        if ( this.showShareAction )
        {
            MenuItem shareItem = menu.findItem( R.id.share );

            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh entry stays only while needRefresh is set; keeping its reference lets
        // showRefreshAction and stopProgress drive its action view, and a pending progress request
        // is replayed now.
        if ( needRefresh )
        {
            this.refreshItem = menu.findItem( R.id.refresh );

            if ( this.progressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Returns the base class's createOptionsMenu result.
        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running fetch and drops references; the services were already unbound in
        // onStop.
        if ( currentTask != null )
        {
            currentTask.cancel( true );
            currentTask = null;
        }

        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent intent;
        boolean result = true;

        switch ( item.getItemId() )
        {
            // Opens the episode screen only when the service holds this playlist and it has a
            // current index, the same test onPrepareOptionsMenu uses for the entry's visibility.
            case R.id.goto_current_track:

                boolean samePlaylist = false;
                int index = -1;

                if ( this.playlist != null && audioService != null )
                {
                    samePlaylist = this.playlist.isSamePlaylist( audioService.getPlaylist() );
                    index = this.playlist.getCurrentIndex();
                }

                if ( samePlaylist && index != -1 )
                {
                    intent = new Intent( this, Podcast39673_Episode.class );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    intent.putExtra( "TRACK_INDEX", index );
                    Podcast39673_PlaylistManager.setCurrentPlaylist( this.playlist );

                    startActivity( intent );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                break;

            case R.id.preferences:

                intent = new Intent( this, PodcastPreferences.class );
                startActivity( intent );
                break;

            case R.id.refresh:

                // Saving the scroll position first lets bindAdapter return to the same row once
                // the expanded playlist arrives.
                saveScrollState();
                expandPlaylist();

                Analytics.logEvent( "Podcast", "Refresh", "Podcast39673" );
                break;

            case R.id.repeat_mode_all:

                // Repeat entries need a playlist; without one, false passes the item on to the
                // base class.
                if ( this.playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:

                if ( this.playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:

                if ( this.playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.share:

                String text = "";

                // Share text priority: with an active service, its now-playing text, skipping the
                // no_track placeholder, followed by its current item's uri; else this playlist's
                // current track through describeTrack; else the activity name.
                if ( audioService != null && audioService.isActive() )
                {
                    String audioLabel = audioService.getNowPlayingText();

                    if ( audioLabel != null && audioLabel.length() > 0 && !audioLabel.equals( getString( R.string.no_track ) ) )
                    {
                        text = getString( R.string.listening_to, audioLabel );
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if ( current != null )
                    {
                        if ( text.length() > 0 )
                        {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    text = describeTrack( playlist.getCurrentItem() );
                }

                String shareText = text.length() == 0 ?
                                   getString( R.string.listening_to, AppUtils.getActivityName( this, this.sourceIndex ) ) :
                                   text;

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( shareIntent );
                break;

            case R.id.shuffle_mode_off:
            {
                // Shuffle entries report the item as unhandled, so it goes to the base class.
                result = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                result = false;
                break;
            }

            case R.id.stop:

                if ( audioService != null )
                {
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            default:

                result = false;
                break;
        }

        // Unhandled items, and handled ones that set result to false, go to the base class.
        return result || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves after the base call, while the layout manager still reports row positions.
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == TRACK_INFO_DIALOG_ID )
        {
            // Fills only while showingTrackInfo is set. Each of the five rows, heading, rule and
            // text, becomes VISIBLE with non-empty text and GONE otherwise, so absent fields leave
            // no gap.
            if ( showingTrackInfo && infoView != null )
            {
                TextView textView;
                View labelView;
                View lineView;

                textView = ( TextView )infoView.findViewById( R.id.title_text );

                if ( textView != null )
                {
                    textView.setText( ( trackTitle != null && trackTitle.length() > 0 ) ?
                            trackTitle : getString( R.string.track_has_no_title ) );
                }

                labelView = infoView.findViewById( R.id.artist_heading );
                lineView = infoView.findViewById( R.id.artist_line );
                textView = ( TextView )infoView.findViewById( R.id.artist_text );

                if ( trackArtist != null && trackArtist.length() > 0 )
                {
                    if ( labelView != null ) labelView.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null ) labelView.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }

                labelView = infoView.findViewById( R.id.album_heading );
                lineView = infoView.findViewById( R.id.album_line );
                textView = ( TextView )infoView.findViewById( R.id.album_text );

                if ( trackAlbum != null && trackAlbum.length() > 0 )
                {
                    if ( labelView != null ) labelView.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null ) labelView.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }

                labelView = infoView.findViewById( R.id.year_heading );
                lineView = infoView.findViewById( R.id.year_line );
                textView = ( TextView )infoView.findViewById( R.id.year_text );

                if ( trackYear != null && trackYear.length() > 0 )
                {
                    if ( labelView != null ) labelView.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null ) labelView.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }

                labelView = infoView.findViewById( R.id.shoutcast_heading );
                lineView = infoView.findViewById( R.id.shoutcast_line );
                textView = ( TextView )infoView.findViewById( R.id.shoutcast_text );

                if ( trackShoutcast != null && trackShoutcast.length() > 0 )
                {
                    if ( labelView != null ) labelView.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( labelView != null ) labelView.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }

                labelView = infoView.findViewById( R.id.description_heading );
                lineView = infoView.findViewById( R.id.description_line );
                textView = ( TextView )infoView.findViewById( R.id.description_text );

                if ( trackDescription != null && trackDescription.length() > 0 )
                {
                    if ( labelView != null ) labelView.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackDescription );
                        textView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position of the dialog.
                        final ScrollView scrollView = ( ScrollView )infoView.findViewById( R.id.scrollview );

                        if ( scrollView != null )
                        {
                            // Posting defers the scroll until after layout, when the scroll view
                            // knows its content height; scrolling before that would be held at 0.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, infoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( labelView != null ) labelView.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == DIALOG_PROGRESS_ID )
        {
            // Picks the fetch by item type: live streams get StreamInfoTask unless their uri last
            // failed, assets get AssetInfoTask with a file descriptor, and anything else
            // RemoteInfoTask. The task is kept in currentTask so a cancel or onDestroy can stop
            // it.
            AudioItem pending = infoItem;

            if ( pending != null )
            {
                if ( pending.type.isLiveStream() )
                {
                    if ( hasNewHtml( pending.uri ) )
                    {
                        // Look for new metadata of the internet radio stream.
                        infoItem = pending;

                        StreamInfoCallback callback = new StreamInfoCallback( this, pending );
                        StreamInfoTask task = new StreamInfoTask( callback );

                        currentTask = task;
                        task.execute(pending.uri);
                        return;
                    }

                    // The stream's metadata is already known to be bad, so don't ask again.
                    showTrackInfoDialog( pending, TrackInfo2.empty() );
                    return;
                }

                infoItem = pending;

                TrackInfoCallback callback = new TrackInfoCallback( this, pending );

                if ( pending.isAsset() )
                {
                    AssetInfoTask task = new AssetInfoTask( callback );

                    currentTask = task;

                    try
                    {
                        String trackUri = pending.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder F and uri
                        // "a.mp3" give "F/a.mp3"; a null or empty folder uses the uri alone.
                        String assetUri = assetFolder != null && !"".equals( assetFolder ) ? assetFolder + "/" + trackUri : trackUri;

                        task.execute(getAssets().openFd( assetUri ));
                        return;
                    }
                    catch ( IOException ioEx )
                    {
                        // When the asset cannot be opened the dialog still appears, showing the
                        // item's own title and description with empty stream data.
                        ioEx.printStackTrace();

                        currentTask = null;
                        infoItem = null;

                        if ( handler != null )
                        {
                            handler.post( new ShowTrackInfoRunnable( this, pending ) );
                        }

                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask( callback );

                currentTask = task;
                task.execute(pending.uri);
                return;
            }

            // Reached when no item was selected; Podcast39673TrackInfoErrorRunnable is posted instead.
            if ( handler != null )
            {
                // With no selected item, the error runnable is posted instead of a fetch.
                handler.post( new Podcast39673TrackInfoErrorRunnable( this ) );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Visible only when the service holds this playlist and a current index exists.
        MenuItem item = menu.findItem( R.id.goto_current_track );

        if ( item != null )
        {
            boolean samePlaylist = false;
            int index = -1;

            if ( this.playlist != null && audioService != null )
            {
                samePlaylist = this.playlist.isSamePlaylist( audioService.getPlaylist() );
                index = this.playlist.getCurrentIndex();
            }

            item.setVisible( samePlaylist && index != -1 );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults )
    {
        // Request codes equal the menu group ids used by saveWithPermission. An empty result
        // array, as from an interrupted request, or a denial sets nothing; the pending fields are
        // cleared in every case, the default included.
        switch ( requestCode )
        {
            case RINGTONE_CONTEXT_MENU_GROUP_ID:

                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSoundFromTrack( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:

                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSoundFromTrack( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case ALARM_CONTEXT_MENU_GROUP_ID:

                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSoundFromTrack( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:

                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED status triggers a new
        // expansion, SAVED a load of a file up to one day old, and any other status nothing.
        if ( playlistExpandable )
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast39673_PlaylistManager.readStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistStatus.SAVED )
            {
                requestPlaylistLoad( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // infoItem is saved only while a fetch is pending, which is what lets onCreate restart it.
        // The key "LastBad7Html" must stay identical to the one read in onCreate.
        super.onSaveInstanceState( outState );

        // If we are getting track info, then we need to complete that operation when the activity
        // is restarted.
        if ( infoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", infoItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if ( showingTrackInfo && infoView != null )
        {
            View scrollArea = infoView.findViewById( R.id.scrollview );

            if ( scrollArea != null )
            {
                infoScrollY = scrollArea.getScrollY();
                outState.putInt( "TrackInfoScrollY", infoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear );
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefresh );

        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode( this );

        // Bound without startService, so BIND_AUTO_CREATE creates the service if needed; it keeps
        // running after unbinding only if playTrack or another caller started it.
        if ( !audioBound && !audioBinding )
        {
            audioBinding = true;

            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class );

            intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

            bindService( intent, audioConnectionCallback, Context.BIND_AUTO_CREATE );
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound. When already bound, the cache files are
        // selected and merged again instead.
        if ( !cacheBound && !cacheBinding )
        {
            cacheBinding = true;

            Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );

            startService( intent );

            bindService( intent,
                         cacheConnectionCallback,
                         Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE );
        }
        else if ( cacheBound && cacheService != null )
        {
            cacheService.selectCache( audioCacheFilename );
            cacheService.loadAndMerge( activityCacheFilename );
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them; each is registered once per start and unregistered in onStop.
        if ( this.cacheServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED" );

            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.cacheServiceReceiver = new AudioCacheServiceReceiver();

            if ( cacheServiceReceiver != null )
            {
                broadcastManager.registerReceiver( cacheServiceReceiver, filter );
            }
        }

        if ( this.audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED" );

            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( this.ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( this.playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding, so a running save or expansion is not overlapped.
        if ( this.playlistExpandable && !Podcast39673_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        // The sync task is cancelled before the cache is unbound so it stops working with a
        // service about to be released; cancel(true) also interrupts its thread.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( audioBound )
        {
            unbindService( audioConnectionCallback );
            audioBound = false;
            audioBinding = false;
        }

        // The adapter lets go of the cache first, then a save is requested while cacheService is
        // still set, and only afterwards is the service unbound and the field cleared.
        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();

        if ( adapter != null )
        {
            adapter.setCache( ( CacheSnapshot )null );
        }

        AudioCacheService.requestSaveCache( this, cacheService );

        if ( cacheBound )
        {
            unbindService( cacheConnectionCallback );
            cacheBound = false;
            cacheBinding = false;

            cacheService = null;
        }

        if ( cacheServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( cacheServiceReceiver );
            cacheServiceReceiver = null;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and any refresh progress
        // ends.
        titleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receiver listens for results from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Receiver listens for results from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // updateAudioService is computed before the playlist is replaced, so it compares with
            // the previous one: true when the service has no playlist or holds that previous
            // playlist.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Hand the new playlist to the AudioService if it is playing ours or nothing.
                boolean updateAudioService = audioService != null &&
                                             ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = currentRepeat();
                Playlist.ShuffleMode shuffleMode = currentShuffle();

                Playlist loadedPlaylist = Podcast39673_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    // The loaded playlist gets repeat OFF and SEQUENTIAL, is synced with the
                    // service, bound to the list, and saved again.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService( playlist );
                    bindAdapter();
                    savePlaylist();

                    if ( updateAudioService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }


                    supportInvalidateOptionsMenu();
                }

                return;
            }

            // When the saved file could not be loaded, the playlist is rebuilt by expansion.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED minus the save, since expansion asked the manager to
            // save, and it ends the refresh progress even when no playlist came back.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean updateAudioService = audioService != null &&
                                             ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = currentRepeat();
                Playlist.ShuffleMode shuffleMode = currentShuffle();

                Playlist loadedPlaylist = Podcast39673_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService( playlist );
                    bindAdapter();

                    if ( updateAudioService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }


                    supportInvalidateOptionsMenu();
                }

                stopProgress();
                return;
            }

            // Only the ERROR action passes both tests. Its status extra must be a PlaylistStatus
            // constant name, since valueOf throws IllegalArgumentException for any other text;
            // ERROR_EXPANDING ends the refresh progress.
            if ( !"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
                 "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusString = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS" );

                if ( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );

                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver listens for results from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

            String action = intent.getAction();

            // A download status change redraws every row so each row's status follows the cache.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ( !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals( action ) &&
                 !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
            {
                // A deletion toast appears only when the uri belongs to this playlist.
                if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals( action ) )
                {
                    String uri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

                    if ( uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri( uri ) != -1 )
                    {
                        Toast.makeText( Podcast39673.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
                    }

                    return;
                }

                if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals( action ) )
                {
                    String filename = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME" );

                    // Only loads of the shared cache file or this activity's own file trigger a
                    // new sync and redraw.
                    if ( filename != null && ( filename.equals( audioCacheFilename ) || filename.equals( activityCacheFilename ) ) )
                    {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    return;
                }

                // Only ERROR reaches the toast; CANCELLED and unknown actions end here without
                // effect.
                if ( !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals( action ) &&
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals( action ) )
                {
                    String message = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );

                    if ( message != null && message.length() > 0 )
                    {
                        Toast.makeText( Podcast39673.this, message, Toast.LENGTH_LONG ).show();
                    }
                }

                return;
            }

            String uri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

            if ( uri != null && uri.length() > 0 && playlist != null )
            {
                playlist.indexOfUri( uri );
            }
        }
    }

    /**
     * Receiver listens for results from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Only react while the AudioService is playing our playlist.
            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            // State changes redraw the rows so the playing marker follows the service.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals( action ) )
            {
                intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE" );
                intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0 );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position updates move the seek bar and elapsed time only while a seek bar exists.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    showTime( formatTime( position ) );
                    return;
                }

                return;
            }

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                return;
            }

            // Only ERROR passes both tests; its message replaces the status line through
            // showStatus, which also saves it for recreation.
            if ( !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals( action ) &&
                 "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );

                if ( message != null )
                {
                    showStatus( message );
                }
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist items with the files on storage and
     * the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground( Void... params )
        {
            // Reads the field once so a null written by onStop mid-run cannot change the service
            // under the loop.
            AudioCacheService cacheService = Podcast39673.this.cacheService;
            boolean result = false;

            if ( playlist != null && cacheService != null )
            {
                // Storage availability and whether downloads are allowed are sampled once per run.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean resumeEnabled = StorageUtils.isDownloadAllowed();

                if ( audioService != null )
                {
                    // When the service holds another playlist, activeItem is AudioItem.empty() and
                    // isActive is computed against that value.
                    boolean activeIsCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                    AudioItem activeItem = activeIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();

                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it between items.
                    for ( int i = 0 ; i < itemCount && !isCancelled() ; i++ )
                    {
                        AudioItem item = playlist.getItem( i );

                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isActive = item.isSameAs( activeItem );

                            // A cached file counts as available only when storage is available
                            // and the file exists. Otherwise available entries are marked
                            // unavailable, and downloaded entries without a file are reset to
                            // NONE.
                            if ( cacheService.isCached( uri ) )
                            {
                                CacheItem cacheItem = cacheService.getItem( uri );

                                if ( cacheItem.available )
                                {
                                    // The file was deleted, so mark it unavailable.
                                    if ( !( storageAvailable && isCachedFileAvailable( cacheItem.fileName ) ) )
                                    {
                                        cacheService.setAvailable( uri, false );
                                        result = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED )
                                {
                                    if ( storageAvailable && isCachedFileAvailable( cacheItem.fileName ) )
                                    {
                                        cacheService.setAvailable( uri, true );
                                    }
                                    else
                                    {
                                        cacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
                                    }

                                    result = true;
                                }

                                // Queued downloads restart when downloads are allowed. A PLAYING
                                // or STREAMING status on anything but the service's current item
                                // of this playlist becomes STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;

                                if ( resumeEnabled && status == CacheItem.CacheStatus.QUEUED )
                                {
                                    // Restart a download that was queued before.
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                    {
                                        cacheService.startDownload( item.uri, false );
                                    }
                                }
                                else if ( ( status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING ) &&
                                          ( !activeIsCurrent || !isActive ) )
                                {
                                    cacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
                                    result = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // status as set above.
                            if ( activeIsCurrent && isActive )
                            {
                                CacheItem.CacheStatus status;

                                if ( audioService.isPlaying() )
                                {
                                    status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    if ( !audioService.isPaused() )
                                    {
                                        continue;
                                    }

                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                cacheService.setStatus( uri, status );
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only file checks run. Example: after a downloaded file
                    // is removed, one run marks its available entry unavailable, and a later run,
                    // finding it still DOWNLOADED with no file, resets it to NONE.
                    int itemCount = playlist.size();

                    for ( int i = 0 ; i < itemCount && !isCancelled() ; i++ )
                    {
                        AudioItem item = playlist.getItem( i );

                        if ( item != null )
                        {
                            String uri = item.uri;

                            if ( cacheService.isCached( uri ) )
                            {
                                CacheItem cacheItem = cacheService.getItem( uri );

                                if ( cacheItem.available )
                                {
                                    if ( storageAvailable && isCachedFileAvailable( cacheItem.fileName ) )
                                    {
                                        continue;
                                    }

                                    cacheService.setAvailable( uri, false );
                                }
                                else
                                {
                                    if ( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED )
                                    {
                                        continue;
                                    }

                                    if ( storageAvailable && isCachedFileAvailable( cacheItem.fileName ) )
                                    {
                                        cacheService.setAvailable( uri, true );
                                    }
                                    else
                                    {
                                        cacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Boolean result )
        {
            // Runs on the main thread and redraws only when an entry changed and the task was not
            // cancelled.
            if ( !isCancelled() && result && recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gets a live stream's status page for the track info dialog. A page that could not be had or
     * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so it is not asked for again.
     */
    static final class StreamInfoCallback implements Downloader.DownloadListener2 {

        private final Podcast39673 outer;
        private final AudioItem item;

        StreamInfoCallback(Podcast39673 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Other error codes leave lastBadHtml alone, so the same stream is fetched again on
            // the next request.
            if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
                outer.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // showTrackInfoDialog clears the task state and posts the dialog to the main thread.
            outer.showTrackInfoDialog(item, trackInfo);
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {

        private final Podcast39673 outer;
        private final AudioItem item;

        TrackInfoCallback(Podcast39673 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // Serves both assets and remote files; each result delivered here opens the dialog
            // through showTrackInfoDialog.
            outer.showTrackInfoDialog(item, trackInfo);
        }
    }

    /**
     * Posted when an asset cannot be opened, so the dialog still appears, with empty stream data.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        private final Podcast39673 outer;
        private final AudioItem item;

        ShowTrackInfoRunnable(Podcast39673 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.showTrackInfoDialog(item, TrackInfo2.empty());
        }
    }
}
