/*
 * Runs a podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, skip, download, delete, share and
 * set-as-sound requests to AudioService, AudioCacheService, SetRingtoneService and the playlist
 * manager service. A fixed playlist is built at once from resource arrays. An expandable one goes
 * through LOAD and EXPAND intents, and PlaylistManagerReceiver applies the results when they come
 * back as local broadcasts. onStart binds the audio and cache services and registers four
 * receivers, and onStop saves the playlist, unbinds those services and unregisters the receivers.
 * The playlist, audioService and cacheService fields are shared by the connection callbacks,
 * receivers, menus and CacheSyncTask, and each user checks them for null because a service may not
 * be bound yet.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Podcast25016 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{


    /**
     * Last text passed to setStatusText. It is kept so onSaveInstanceState can store it under
     * "StatusText" and onCreate can put it back into the title view after recreation.
     */
    private String statusText;
    /**
     * Static, so every instance shares it. When false, onCreateItemContextMenu leaves out the
     * download and download-and-play entries for remote tracks.
     */
    private static boolean downloadEnabled = true;
    /**
     * One gate object shared by all instances. shouldShowAds asks it whether ads are allowed for
     * this activity, passing "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. A null field therefore means "not registered", which is the test onStart uses so
     * a second onStart does not register the same receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent CacheSyncTask, started by a service connection or a cache LOADED broadcast.
     * onStop cancels whichever task this field holds and clears it.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Refresh menu item captured in onCreateOptionsMenu. It is null before the menu exists, or
     * when refreshNeeded is false and the item was removed; in that case startRefreshProgress
     * defers through progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set, and the flag is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh spinner requested before refreshItem existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Whether the track list comes from the playlist manager (load, expand, save) rather than
     * straight from resource arrays. onRestart and onStop check it before reloading or saving.
     */
    private boolean playlistExpandable;

    /**
     * The playlist the adapter shows. It can be replaced by the service's own instance on connect
     * or by the manager's result in PlaylistManagerReceiver, so code should always read the field
     * rather than keep an older reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSnapshot cacheSnapshot;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Pending sound type for the set-as-sound flow: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same number is the runtime permission request code, which is why
     * onRequestPermissionsResult can switch on 1, 2 and 3 directly.
     */
    private int permissionRequest = -1;
    /**
     * List index of the track the pending set-as-sound request applies to, or -1. It is cleared
     * together with permissionRequest whenever the flow ends or is declined.
     */
    private int pendingPosition = -1;
    /**
     * Last position reported through onPositionChanged; reports of -1 are ignored.
     */
    private int progressValue;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
     * either when the audio service connects or in updateAdapter, and then reset to -1 so later
     * reconnects do not start it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once both a playlist and a service are available. onCreate
     * sets it false, and each user clears it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Reused by setRepeatMode so repeated taps replace the visible message instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;

    private int trackFlags = -536870913;
    private int trackFlagsAlt = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceStarted marks a bind
     * request already sent, so onStart and playTrack do not call bindService again while the first
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Same pair of flags for the cache service. cacheRequested is set when onStart sends the start
     * and bind, and cacheBound once the connection callback arrives; onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheRequested;

    /**
     * Feature switches read by the context menu paths. With the values set here, the ringtone,
     * notification and alarm cases in onContextItemSelected do nothing, while sharing is offered
     * both per item and from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated view of the track-info dialog (id 2). onPrepareDialog fills it from the trackInfo
     * strings below, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content: written by showTrackInfo, shown by onPrepareDialog, and carried
     * across recreation through onSaveInstanceState and onCreate. A null or empty string hides
     * that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running track-info fetch, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * Item whose info the progress dialog (id 3) should fetch. It must be set before
     * showDialog(3), because onPrepareDialog reads it to choose the fetch method. While a fetch is
     * under way it is saved as a parcelable.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info lookup returned null. onPrepareDialog skips a new
     * network fetch for that same URI and shows empty info instead. Volatile so a value written
     * from the fetch callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Flipped by blinkTimer on each tick, switching the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it. showTrackInfo and
     * onPrepareDialog use it to run dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Passed to AppUtils.getActivityName to build fallback share text when no track description is
     * available.
     */
    int programId = -1;
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * On connect, takes the service out of the binder and reconciles playlists. If the service
     * already holds a non-empty playlist that is the same as this screen's, the screen adopts the
     * service's instance so both share one current index and state. It then starts a cache sync
     * and runs any pending auto-play. The menu is invalidated at the end so goto_current_track
     * reflects the new binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {

            // serviceRef.get() can yield null; the playlist branch below checks audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePL = audioService.getPlaylist();
                if (servicePL != null && servicePL.size() != 0)
                {
                    // The screen takes over the service's object rather than copying its data, so
                    // the list's highlighted track and the service's track stay in step; the
                    // adapter is switched to the same object.
                    if (playlist.isSamePlaylist(servicePL))
                    {
                        playlist = servicePL;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePL);
                        }
                    }
                }
                else
                {
                    // Reached only when the service has no playlist or an empty one. A non-empty
                    // playlist that differs is left in the service untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A fresh sync on each connection recomputes cache statuses now that the service
                // state is known.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null)
                {
                    cacheTask.execute();
                }

                // An explicit track index takes priority over autoPlayFirst. Both are cleared so a
                // later reconnect from onStart does not repeat the request.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect, feeds the cache service's state into the list. It selects the shared cache,
     * merges this podcast's cache file, marks the audio service active when it already plays this
     * playlist, hands the cache to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected first and this podcast's file merged second; onStart
            // uses the same order when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast25016_cache.dat");
            if (audioService != null && playlist != null)
            {
                // True when the service already plays this same playlist; only then is the service
                // marked active.
                boolean needListChange = playlist.isSamePlaylist(audioService.getPlaylist());
                if (needListChange)
                {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                // Gives the adapter the download and progress state it shows for each row.
                adapter.setCache(cacheService);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
            {
                cacheTask.execute();
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the cache from every place the screen reads it, so rows stop showing download
            // state while the service is unbound.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Each tick toggles the current-time label. Nothing happens until currentTimeView has been
     * found by another path.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Polls the service for the playback position and mirrors it on the seek bar and time label.
     * It reposts itself every 1000 ms only while the service reports playing, so polling ends with
     * playback and must be posted again to resume. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int value = audioService.getPosition();
                if (value != -1)
                {
                    seekBar.setProgress(value);

                    if (currentTimeView == null)
                    {
                        // Looked up on first use and then kept in the field.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(value));
                    }
                }
                else
                {
                    seekBar.setProgress(value);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    /**
     * Collapses the refresh action view and drops any deferred request, so a menu built later does
     * not restart the spinner.
     */
    private void stopRefreshProgress()
    {

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Callers include
     * expandPlaylist, and onCreate when the manager is already expanding; the spinner ends in
     * stopRefreshProgress.
     */
    private void startRefreshProgress()
    {

        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            // the menu is not ready yet; start the progress once it is created
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * "Podcast25016_playlist.json". The intent carries only the filename. The playlist itself goes
     * through the manager's static setCurrentPlaylist slot, which is filled just before
     * startService.
     */
    private void savePlaylist()
    {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.action.SAVE", null,
                Podcast25016.this, Podcast25016_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast25016_playlist.json");
        Podcast25016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent, using the playerType argument as the
     * request code. Android matches pending intents by request code and intent, so the caller's
     * fresh RequestCodes value keeps each one separate. Flag 0 means a matching one would be
     * reused with its existing extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist newPlaylist, final int newIndex, final String posterUrl, final int playerType)
    {
        Intent playIntent = createPlayIntent(context, newPlaylist, newIndex, posterUrl);
        return PendingIntent.getService(context, playerType, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix and, when non-empty, a title taken
     * from posterUrl. It also nests a PendingIntent that starts the manager's load of the saved
     * playlist JSON, so whoever receives the PLAY intent can trigger that reload.
     */
    private static Intent createPlayIntent(Context context, Playlist newPlaylist, final int newIndex, final String posterUrl)
    {
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                context, AudioService.class);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", newIndex);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (newPlaylist != null)
        {
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", newPlaylist.id);
        }
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast25016_PlaylistManager.getActionPrefix());
        if (posterUrl != null && !posterUrl.isEmpty())
        {
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", posterUrl);
        }
        Intent loadIntent = Podcast25016_PlaylistManager.createLoadIntent(context, "Podcast25016_playlist.json");
        // A new request code for each call keeps these nested load intents from being merged with
        // earlier ones.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return startIntent;
    }


    /**
     * Builds "listening to" share text from the title, then whichever of album, artist and
     * formatted date are present in parentheses, then the URI. With title "Ep 1", album "Talks",
     * artist "Choir" and no date, the inner text is "Ep 1 (Talks, Choir)" plus a space and the
     * URI. Without a title only the URI is used, and a null item gives an empty inner text.
     */
    private String describeItem(AudioItem item)
    {
        String episodeInfo = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.date;
                boolean albumPresent = album != null && album.length() > 0;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                boolean gotSomething = albumPresent || artistPresent || yearPresent;
                episodeInfo = title;
                // Parentheses appear only when at least one of album, artist or date is non-empty,
                // and separators are added only between parts that exist.
                if (gotSomething)
                {
                    episodeInfo += " (";
                    Date date;
                    if (albumPresent)
                    {
                        episodeInfo += album;
                        if (artistPresent)
                        {
                            episodeInfo += ", " + artist;
                        }
                        if (yearPresent)
                        {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date for the context's locale.
                            date = DateParser.parse(year);
                            episodeInfo += ", " + DateUtils.formatDateTime(Podcast25016.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (artistPresent)
                    {
                        episodeInfo += artist;
                        if (yearPresent)
                        {
                            date = DateParser.parse(year);
                            episodeInfo += ", " + DateUtils.formatDateTime(Podcast25016.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (yearPresent)
                    {
                        date = DateParser.parse(year);
                        episodeInfo += DateUtils.formatDateTime(Podcast25016.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    episodeInfo += ")";
                }
                // Always true on this path because the title is non-empty, so a space always
                // separates the URI.
                if (episodeInfo.length() > 0)
                {
                    episodeInfo += " ";
                }
                episodeInfo += item.uri;
            }
            else
            {
                final String filename = item.uri;
                if (filename != null && filename.length() > 0)
                {
                    episodeInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, episodeInfo);
    }


    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.action.LOAD", null,
                Podcast25016.this, Podcast25016_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast25016_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows a two-button dialog with one click listener for both buttons, so the listener must
     * tell OK from Cancel by its which argument. A back press or outside tap goes to
     * cancelListener instead.
     */
    private void showOkCancelDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Receives a finished fetch and posts all dialog work to handler, so it runs on the handler's
     * thread whichever thread delivers the result. It clears infoTask and pendingItem first so a
     * later save does not restore a finished fetch. It then fills the trackInfo fields that
     * onPrepareDialog reads and swaps the progress dialog (3) for the track-info dialog (2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {

        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastInfo;
                    // Listener statistics are shown only for a real result. Both null and the
                    // TrackInfo2.empty() object, compared by reference, fall back to the bare
                    // title.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        final String newline = System.getProperty("line.separator");
                        // When present, the song title goes two line breaks below the item title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;

                        // Builds a multi-line block of online status, current and unique
                        // listeners, peak and maximum listeners, and bitrate, each from its own
                        // string resource.
                        shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are set blank here, so onPrepareDialog hides those
                    // rows; only title, statistics and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the bound service, the screen's playlist, and
     * the shared preferences file, where the enum name is stored under "REPEAT_MODE" with a
     * synchronous commit. A toast appears only for a non-empty message, so the options-menu
     * callers that pass null change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message)
    {

        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(Podcast25016.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml. Callers pass item URIs, so a
     * URI that failed before returns false.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the text and shows it in the track title view, looking the view up again whenever the
     * field was cleared, as playTrack and onStop do.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Second step of set-as-sound, after write-settings access. It records type and position first
     * because, when permission is missing, the work resumes later in onRequestPermissionsResult,
     * which reads pendingPosition. If storage permission is already granted, the sound is set at
     * once and the pending state cleared. Type codes map 1 to ringtone, 2 to notification and 3 to
     * alarm.
     */
    private void ensureStoragePermission(int type, int position)
    {

        permissionRequest = type;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the request goes through an OK/Cancel
            // dialog. Cancel, any other button, or dismissing the dialog resets the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showOkCancelDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                switch (which)
                                {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequest is also the request code, so the
                                        // result comes back under the matching 1, 2 or 3 case.
                                        ActivityCompat.requestPermissions(Podcast25016.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;

                                    default:
                                        permissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {

                                permissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });

            }
            else
            {
                ActivityCompat.requestPermissions(Podcast25016.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
        else
        {
            // set the track as the chosen sound
            switch (type)
            {

                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                default:
                    break;
            }
            // No system callback follows this path, so the pending state is cleared here.
            permissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings. OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult then checks access again and, if it
     * is granted, continues with ensureStoragePermission using the type and position stored here.
     * Any other answer clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {

        permissionRequest = type;
        pendingPosition = position;

        showOkCancelDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                        switch (which)
                        {

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            default:
                                permissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {

                        permissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Final step of set-as-sound. It needs mounted external storage, a playlist, a valid index and
     * a non-live item, and for ringtones a true isNonCellular result; each failure ends with a
     * toast. On success it hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService. SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR
     * actions.
     */
    private void setTrackAsSound(final int position, final int soundType)
    {

        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Podcast25016.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isNonCellular() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Podcast25016.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringIntent = new Intent(Podcast25016.this, SetRingtoneService.class);
                    ringIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    ringIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringIntent);
                }
                else
                {
                    Toast.makeText(Podcast25016.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast25016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast25016.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts playback of one track. The index is set on the screen's playlist before the playlist
     * goes to the service, so the service receives it with that current track. The item is read
     * through the adapter, so nothing starts when there is no adapter. Any progress the cache
     * recorded for the URI is sent as SEEK_TO so playback resumes there.
     */
    private void playTrack(int trackIndex)
    {

        AudioItem trackItem = null;
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    Podcast25016.this, audioService.getClass());
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null)
            {
                int seekToPos = cacheService.getProgress(trackItem.uri);
                // Only non-negative progress is forwarded. A rewind stores 0, which is still sent
                // and starts the track from the beginning.
                if (seekToPos >= 0)
                {
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPos);
                }
            }

            startService(startIntent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;

            // If the service is not bound yet, binding with the same intent brings the connection
            // callback, which then adopts or sets the playlist. Meanwhile serviceStarted keeps
            // onStart from binding a second time.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Maps RingtoneManager type constants to display names: TYPE_ALARM is 4, TYPE_RINGTONE 1 and
     * TYPE_NOTIFICATION 2. Any other value throws IllegalArgumentException, so callers must pass
     * one of those constants, not the 1–3 codes held in permissionRequest.
     */
    private String getSoundTypeName(int soundType)
    {

        final int resId;
        switch (soundType)
        {

            case 4:
                resId = R.string.alarm_sound;
                break;

            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Refreshes the playlist from its resource arrays through the manager service. It builds a
     * playlist from the expander settings alone (no resource arrays are applied here, unlike
     * onCreate), places it in the manager's static slot, and sends EXPAND with the four array IDs
     * and SAVE_AFTER_EXPANDING. The spinner started here stops when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {

        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25016_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast25016.this);
        // Same folder string as in onCreate. onPrepareDialog joins playlist.folder with an asset
        // item's URI to open the asset.
        String folder = "Podcast25016" + "/podcast_playlist_407387_214224_25016";
        expander.path = folder;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts" + ".Podcast25016_Episode";
        Playlist expanded = expander.build();

        Podcast25016_PlaylistManager.setCurrentPlaylist(expanded);

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25016_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25016_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25016_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25016_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast25016_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshProgress();

    }

    // Hands the new playlist to the service, keeping its current track when the service plays the same playlist
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a bound service and a new playlist; otherwise nothing is sent. With a service
        // playlist present, the current track is carried over only when the service's playlist no
        // longer matches the screen's old playlist but is the same playlist as the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // The service plays some other playlist, so it is left entirely alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Recovers the index: keep the service's index if the new list has the playing
                    // item there, otherwise search by item, then by URI. Example: the service
                    // plays item X at index 3 and the refreshed list holds X at 5, so newIndex
                    // becomes 5. If X is gone, -1 fails isValidIndex and no index is set.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service held a playlist, including the matching case.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist and cache, then restores
     * the saved scroll position and runs a pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on a different playlist, so a track paused in this same
     * playlist is left alone; the pending request is cleared either way.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            int layoutId = R.layout.podcast_list_row_podcast25016;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, layoutId));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed, so the adapter keeps its earlier cache until onStop
                // or the disconnect callback clears it.
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle mode applied to every playlist this screen builds or receives from the manager.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {

        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition in the activity's own preferences,
     * defaulting to the top.
     */
    private void restoreScrollPosition()
    {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so restore never
     * receives NO_POSITION. With a playlist it also stores the playback state name and current
     * index. Runs from onPause and before a refresh.
     */
    private void saveScrollPosition()
    {

        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True when the bound service holds the same playlist as this screen. It decides how prev and
     * next are handled and filters audio service broadcasts.
     */
    private boolean isPlayingThisPlaylist()
    {

        boolean result = false;
        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before Build.VERSION_CODES.M, write-settings access needs no runtime grant, so true is
     * returned. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Podcast25016.this) : true;
    }

    private boolean isNonCellular()
    {

        // Returns true when no TelephonyManager is available or the phone type is anything other
        // than PHONE_TYPE_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks the primary external storage; only MEDIA_MOUNTED counts, so a read-only mount returns
     * false.
     */
    private static boolean isExternalStorageMounted()
    {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    /**
     * Activity class names for the base activity, read from a string array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        final int resId = R.string.Podcast25016_activity_title;
        return getString(resId);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(Podcast25016.this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class loads its ads first, then a banner goes into contentAdLayout; onCreate also
     * loads a banner into the same layout.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadBanner(Podcast25016.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is ignored and access is read again with canWriteSettings. If access is granted, the
     * stored set-as-sound request moves on to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {

        if (request == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequest != -1 && pendingPosition != -1)
                {
                    ensureStoragePermission(permissionRequest, pendingPosition);
                }
            }
            else
            {
                permissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play pushes this screen's playlist to the service and starts at
     * its current index, or 0 without a playlist. Prev and next go through the service when it
     * plays this playlist; otherwise only the local cursor moves and the list redraws. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
     */
    @Override
    public void onClick(View v)
    {

        if (v == null)
        {
            return;
        }

        final int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Podcast25016.this, audioService.getClass());
                int listId = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", listId);
                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(startIntent);
                Analytics.logEvent("Podcast", "Play", "Podcast25016");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent startIntent = new Intent(audioService.getPauseAction(), null,
                        Podcast25016.this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        Podcast25016.this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        Podcast25016.this, audioService.getClass());
                startService(startIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast25016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent startIntent = new Intent(audioService.getNextAction(), null,
                        Podcast25016.this, audioService.getClass());
                startService(startIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast25016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {

                case OFF:
                {
                    String toastText = getString(R.string.repeating_current_song);
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastText);
                    break;
                }

                case ONE_TRACK:
                {
                    String toastText = getString(R.string.repeating_all_songs);
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastText);
                    break;
                }

                case ALL_TRACKS:
                {
                    String toastText = getString(R.string.repeat_is_off);
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastText);
                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * Opens the episode screen for the tapped row. The playlist goes through the manager's static
     * slot rather than the intent, so it must be set before launch. The launch runs through
     * AdLoader.showInterstitial, which receives the intent wrapped in an IntentLauncher.
     */
    @Override
    public final void onItemClick(int position)
    {

        if (position < 0)
        {
            return;
        }

        Intent detailIntent = new Intent(Podcast25016.this, Podcast25016_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);
        Podcast25016_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast25016.this, new IntentLauncher(Podcast25016.this, detailIntent));

    }

    /**
     * Records the latest position from the base class, skipping -1.
     */
    @Override
    protected final void onPositionChanged(int position, int total)
    {

        if (position != -1)
        {
            progressValue = position;
        }
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id names
     * the action, which onContextItemSelected switches on: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     * Without a bound cache service, only the share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {

        final int trackIndex = listIndex;
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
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
                // Remote tracks with no local copy get download, cancel and stream choices; every
                // other item goes to the playback branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
                {
                    if (downloadEnabled)
                    {
                        String uri = item.uri;
                        // Download is offered only when the URI is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the track
                        // is streaming.
                        boolean canDownload = (cacheService != null && cacheService.getStatus(uri) != CacheItem.CacheStatus.QUEUED && cacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING && cacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADED && cacheService.getStatus(uri) != CacheItem.CacheStatus.PLAYING);
                        if (canDownload)
                        {
                            final int groupId = 11;
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            final int downloadGroupId = 12;
                            menu.add(downloadGroupId, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    {
                        String uri = item.uri;
                        // Cancel appears only while a download is in progress.
                        boolean canCancel = (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                        if (canCancel)
                        {
                            final int groupId = 13;
                            menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        }
                    }

                    {
                        String uri = item.uri;
                        // Stream is hidden while the track is already streaming, downloading,
                        // downloaded or playing.
                        boolean canStream = (cacheService != null && cacheService.getStatus(uri) != CacheItem.CacheStatus.STREAMING && cacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING && cacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADED && cacheService.getStatus(uri) != CacheItem.CacheStatus.PLAYING);
                        if (canStream)
                        {
                            final int groupId = 14;
                            menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_stream);
                        }
                    }

                    // A row counts as current only when the service holds this same playlist and
                    // the playlist's current index is this row.
                    boolean isInUse = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isPlayingThis = isInUse && playlist.isCurrentIndex(trackIndex);

                    if (isPlayingThis && audioService.isPlaying())
                    {
                        final int groupId = 16;
                        menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind depend on the service playing or pausing this row. Otherwise
                    // rewind is offered when the cache holds progress above 0 for the URI.
                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        final int groupId = 17;
                        menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            final int rewindGroupId = 18;
                            menu.add(rewindGroupId, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }

                    }
                    else
                    {
                        int cachePosition = cacheService.getProgress(item.uri);
                        if (cachePosition > 0)
                        {
                            final int rewindGroupId = 18;
                            menu.add(rewindGroupId, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean isInUse = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isPlaying = isInUse && playlist.isCurrentIndex(trackIndex);
                    // This branch reads the playlist's own playbackState, which
                    // updateServicePlaylist copies from the service, rather than asking the
                    // service directly.
                    AudioService.PlaybackState currentState = playlist.playbackState;
                    // Play is offered unless this row is the service's current track and the state
                    // is Playing.
                    if (!isPlaying || currentState != AudioService.PlaybackState.Playing)
                    {
                        final int playGroupId = 15;
                        menu.add(playGroupId, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying)
                    {
                        if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing)
                        {
                            final int pauseGroupId = 16;
                            menu.add(pauseGroupId, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // For the current row, stop is offered in any state except Stopped, and
                        // rewind whenever the service position is past 0.
                        if (currentState != AudioService.PlaybackState.Stopped)
                        {
                            final int stopGroupId = 17;
                            menu.add(stopGroupId, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            final int rewindGroupId = 18;
                            menu.add(rewindGroupId, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0)
                        {
                            final int rewindGroupId = 18;
                            menu.add(rewindGroupId, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache holds a local file for the URI.
                    if (item != null && cacheService.hasLocalFile(item.uri))
                    {
                        final int deleteGroupId = 19;
                        menu.add(deleteGroupId, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whether or not the cache is bound.
            if (shareEnabled)
            {
                final int shareGroupId = 4;
                menu.add(shareGroupId, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen from the track menu: the group id selects it and the item id is the
     * track index. An id of -1 or an unhandled group goes to the base class. Every handled group
     * returns true, even when its checks lead to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {

                // Stream and play share one path; playTrack uses the cache progress to decide
                // where to start.
                case 14:
                case 15:
                {
                    playTrack(menuItemIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast25016");
                }
                break;

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this same playlist. The service is set active with player type
                        // 2 before the action intent is sent.
                        boolean needStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                        if (needStop)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                    Podcast25016.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                }
                break;

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean needStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                        if (needStop)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent startIntent = new Intent(audioService.getStopAction(), null,
                                    Podcast25016.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                }
                break;

                // Rewind on the playing row makes the service seek to 0 and resets the saved
                // progress. On any other row only the saved progress is reset, so the next
                // playTrack sends SEEK_TO 0. Either way the list redraws so the progress display
                // updates.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updateNeeded = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            updateNeeded = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded)
                        {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        // Live streams and local items are not downloaded. With the cache service
                        // unbound the request goes as a DOWNLOAD intent that starts the service;
                        // when it is bound, the call is direct. AUTOPLAY is false in both cases.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                cacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;

                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Download-and-play builds a PLAY pending intent for this track under
                            // a fresh request code and passes it with AUTOPLAY true, either in the
                            // DOWNLOAD intent extras or in the direct startDownloadWithAutoplay
                            // call.
                            int requestId = RequestCodes.next();
                            PendingIntent autoplayIntent = createPlayPendingIntent(Podcast25016.this,
                                    playlist, menuItemIndex, audioItem.title, requestId);
                            if (autoplayIntent != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoplayIntent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast25016");
                            }
                            else
                            {
                                Toast.makeText(Podcast25016.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // Deletes the cached copy, by DELETE intent when the cache service is
                            // unbound and directly otherwise. A DELETED broadcast for a URI in
                            // this playlist makes AudioCacheServiceReceiver show a toast.
                            if (cacheService == null)
                            {
                                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // pendingItem must be set before showDialog(3), since onPrepareDialog
                            // for that dialog reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 1:
                {
                    // Set-as-sound first makes sure of write-settings access and moves on to the
                    // storage permission check only once that access is available. Cases 3 and 2
                    // follow the same two steps for alarm and notification sounds.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                }
                break;

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                }
                break;

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, menuItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                }
                break;

                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null)
                            {
                                // Share text comes from describeItem, falling back to the activity
                                // name when the result is empty.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, programId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(Podcast25016.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Podcast25016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Creates the managed dialogs: 2 is the track-info dialog built around trackInfoView, and 3 is
     * the indeterminate progress dialog shown during a fetch. The framework keeps a created dialog
     * for reuse and calls onPrepareDialog before each showing, which is why the content is filled
     * and the fetch started there. removeDialog(3) discards the progress dialog so the next fetch
     * gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        final Dialog dialog;

        switch (id)
        {

            case 2:
                trackInfoView = LayoutInflater.from(Podcast25016.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Podcast25016.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Podcast25016.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the fetch and drops the
                        // pending item. With no task running, cancelling changes nothing here.
                        if (infoTask != null)
                        {

                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and either pins share as an always-visible action or removes it.
     * It keeps the refresh item only when refreshNeeded, and replays a deferred refresh spinner
     * now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);


        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Sets up the list, restores track-info, status and refresh state from a saved bundle, reads
     * an auto-play index from the intent, and chooses where the playlist comes from. If the
     * manager is idle, an expandable playlist is loaded from its saved file and a fixed one is
     * built from resource arrays at once. If the manager is busy, its result arrives as a
     * broadcast once onStart registers the receiver, so only the flags and spinner are set here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Podcast25016.this);

        setActivityTitle(R.string.Podcast25016_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag is also true when an interrupted fetch is restored through pendingItem,
        // while the field keeps the saved "ShowingTrackInfo" value.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            Podcast25016.this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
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
                // Restored text goes straight to the title view, not only into the field.
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent createIntent = getIntent();
        if (createIntent != null)
        {
            autoPlayTrack = createIntent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = createIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Podcast25016_PlaylistManager.isLoadingOrExpanding(Podcast25016.this))
        {
            playlistExpandable = Playlist.isExpandable(Podcast25016.this, R.array.Podcast25016_track_types, R.array.Podcast25016_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // maxAge is one day normally, but 0 when the screen was recreated with track info
                // showing or a fetch pending. Example: after a rotation with the info dialog open,
                // loadPlaylist(0) is sent.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge); // 24 hr
            }
            else
            {
                // For a fixed playlist, it is built synchronously from the four resource arrays
                // and bound to the list with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast25016.this);
                String folder = "Podcast25016" + "/podcast_playlist_407387_214224_25016";
                expander.path = folder;
                expander = expander.fromResources(Podcast25016.this, R.array.Podcast25016_track_files, R.array.Podcast25016_track_titles,
                        R.array.Podcast25016_track_descriptions, R.array.Podcast25016_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts" + ".Podcast25016_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null)
            {
                boolean fresh = Playlist.isExpandable(Podcast25016.this, R.array.Podcast25016_track_types, R.array.Podcast25016_track_files);
                playlistExpandable = fresh;
                refreshNeeded = fresh;
            }
            // A running expansion gets its spinner back; it stops when PLAYLIST_EXPANDED or an
            // expansion error arrives.
            if (Podcast25016_PlaylistManager.isExpanding(Podcast25016.this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(Podcast25016.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Display rotation at creation time, kept in displayRotation.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll position each time the screen loses focus, so updateAdapter can restore it
     * later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * Cancels any track-info fetch and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy()
    {

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * When the screen returns after being stopped with an expandable playlist, ads are reset and
     * the manager's recorded status decides the refresh. After an expansion it expands again;
     * after a save it reloads the file with a maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms,
     * one day, the same value as DateUtils.DAY_IN_MILLIS in onCreate. Other statuses leave the
     * playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast25016_PlaylistManager.readStatus(Podcast25016.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the last failed stream URI, whether
     * track info is showing and the dialog's scroll offset, all track-info strings, the refresh
     * flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no "TrackInfoScrollY" is written and onCreate falls back to 0.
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
     * Called before each showing of a managed dialog. For the track-info dialog it writes each
     * field into its row and hides the heading, separator and text of any empty field. For the
     * progress dialog it starts the fetch for pendingItem with a stream lookup, an asset reader or
     * a remote reader, or closes the dialog with a toast when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text;

                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String newText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        newText = trackInfoTitle;
                    }
                    else
                    {
                        // A blank title falls back to the track_has_no_title string rather than
                        // hiding the row.
                        newText = getString(R.string.track_has_no_title);
                    }
                    text.setText(newText);
                }

                View layoutElement;
                View seperatorElement;
                layoutElement = trackInfoView.findViewById(R.id.artist_heading);
                seperatorElement = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (layoutElement != null)
                    {
                        layoutElement.setVisibility(View.VISIBLE);
                    }
                    if (seperatorElement != null)
                    {
                        seperatorElement.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (layoutElement != null)
                    {
                        layoutElement.setVisibility(View.GONE);
                    }
                    if (seperatorElement != null)
                    {
                        seperatorElement.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                layoutElement = trackInfoView.findViewById(R.id.album_heading);
                seperatorElement = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (layoutElement != null)
                    {
                        layoutElement.setVisibility(View.VISIBLE);
                    }
                    if (seperatorElement != null)
                    {
                        seperatorElement.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (layoutElement != null)
                    {
                        layoutElement.setVisibility(View.GONE);
                    }
                    if (seperatorElement != null)
                    {
                        seperatorElement.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                layoutElement = trackInfoView.findViewById(R.id.year_heading);
                seperatorElement = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (layoutElement != null)
                    {
                        layoutElement.setVisibility(View.VISIBLE);
                    }
                    if (seperatorElement != null)
                    {
                        seperatorElement.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (layoutElement != null)
                    {
                        layoutElement.setVisibility(View.GONE);
                    }
                    if (seperatorElement != null)
                    {
                        seperatorElement.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is applied in a posted runnable, so the scroll
                        // runs after the view has handled the text change.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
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
            if (pendingItem != null)
            {
                // Live streams go through Downloader unless this URI already failed; in that case
                // empty info is shown without a network request.
                if (pendingItem.type.isLiveStream())
                {

                    final boolean badHtml = !isNewHtml(pendingItem.uri);
                    if (!badHtml)
                    {
                        final AudioItem dialogItem = pendingItem;
                        pendingItem = dialogItem;
                        final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener()
                        {
                            public final void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                // A null result marks the URI in lastBadHtml so the next request
                                // for it skips the fetch. showTrackInfo still runs and shows the
                                // bare title.
                                if (trackInfo == null)
                                {
                                    lastBadHtml = dialogItem.uri;
                                }
                                showTrackInfo(dialogItem, trackInfo);
                            }
                        };
                        Downloader task = new Downloader(trackInfoCallback);
                        infoTask = task;
                        if (task != null)
                        {
                            task.execute(dialogItem.uri);
                        }
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    final AudioItem dialogItem = pendingItem;
                    pendingItem = dialogItem;
                    final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener()
                    {
                        public final void onTrackInfo(TrackInfo2 trackInfo)
                        {
                            showTrackInfo(dialogItem, trackInfo);
                        }
                    };
                    // Asset items are read through an AssetFileDescriptor; other non-stream items
                    // go to RemoteInfoTask with their URI.
                    if (dialogItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        infoTask = task;
                        AssetFileDescriptor assetFile;
                        try
                        {
                            String path = dialogItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "F" and URI
                            // "ep.mp3" open "F/ep.mp3". With no folder, the URI is used as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            assetFile = getAssets().openFd(path);
                            if (task != null)
                            {
                                task.execute(assetFile);
                            }
                        }
                        catch (IOException e)
                        {
                            // Opening the asset failed, so the fetch state is cleared. On the
                            // handler's thread the progress dialog is closed and a toast shows the
                            // URI.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        String message = getString(R.string.getting_track_info_failed, dialogItem.uri);
                                        Toast.makeText(Podcast25016.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
                        infoTask = task;
                        if (task != null)
                        {
                            task.execute(dialogItem.uri);
                        }
                    }
                }
            }
            else
            {
                // Nothing to fetch, so the progress dialog is closed and a toast says no track was
                // selected.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            removeDialog(3);
                            String message = getString(R.string.getting_track_info_no_selection);
                            Toast.makeText(Podcast25016.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the options menu. The shuffle items, repeat items chosen without a playlist, and
     * unknown items go to the base class; every other item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent startIntent = null;
        int itemId = item.getItemId();
        boolean useDefaultHandler = false;
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                // Opens the episode screen for the service's current track only when the service
                // plays this playlist and an index is set; otherwise a toast says there is no
                // current track.
                boolean validMenuItem = false;
                int listId = -1;
                if (playlist != null && audioService != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    listId = playlist.getCurrentIndex();
                    if (isPlaying && listId != -1)
                    {
                        validMenuItem = true;
                        startIntent = new Intent(Podcast25016.this, Podcast25016_Episode.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startIntent.putExtra("TRACK_INDEX", listId);
                        Podcast25016_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (validMenuItem)
                {
                    startActivity(startIntent);
                }
                else
                {
                    Toast.makeText(Podcast25016.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so updateAdapter can return to it
                // when the refreshed list arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast25016");
            }
            break;

            case R.id.share:
            {
                // With an active service, the text is its now-playing title, unless that is empty
                // or the no_track placeholder, followed by the current item's URI. Otherwise the
                // screen's current item is described, and the activity name is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, programId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                useDefaultHandler = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                useDefaultHandler = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                // Repeat modes set from the menu pass a null message, so no toast appears.
                if (playlist != null)
                {
                    String toastText = null;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastText);
                }
                else
                {
                    useDefaultHandler = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    String toastText = null;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastText);
                }
                else
                {
                    useDefaultHandler = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    String toastText = null;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastText);
                }
                else
                {
                    useDefaultHandler = true;
                }
            }
            break;

            case R.id.preferences:
            {
                startIntent = new Intent(Podcast25016.this, PodcastPreferences.class);
                startActivity(startIntent);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startIntent = new Intent(audioService.getStopAction(), null,
                            Podcast25016.this, audioService.getClass());
                    startService(startIntent);
                }
            }
            break;

            default:
                useDefaultHandler = true;
                break;
        }

        boolean result = true;
        if (useDefaultHandler)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    /**
     * Refreshes the play mode, then binds the audio service and starts and binds the cache
     * service, unless a bind is already pending or done; an already-bound cache reloads its two
     * files. Last it registers the four local receivers through LocalBroadcastManager, so they
     * receive only broadcasts sent inside this app process.
     */
    @Override
    public void onStart()
    {

        super.onStart();

        playerType = PodcastPreferences.getPlayMode(Podcast25016.this);

        // The audio service is only bound here, with BIND_AUTO_CREATE; playTrack and the play
        // button start it with startService.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    Podcast25016.this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheRequested)
        {
            cacheRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Because the cache service is started as well as bound, the unbind in onStop does not
            // destroy it.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else
        if (cacheBound && cacheService != null)
        {
            // The cache service is already bound, so the shared cache is selected again and this
            // podcast's file merged again.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast25016_cache.dat");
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

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * saving or expanding. The sync task is cancelled, and the audio service is unbound with both
     * flags reset so the next onStart binds again. The adapter loses its cache before the cache
     * service is asked to save and is unbound. Finally the receivers are unregistered, view
     * references dropped and the refresh spinner stopped.
     */
    @Override
    public void onStop()
    {

        super.onStop();

        if (playlistExpandable && !Podcast25016_PlaylistManager.isSavingOrExpanding(Podcast25016.this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache((CacheSnapshot)null);
        }
        // Runs before cacheService is set to null, so the current reference is passed; it is null
        // if the cache service never connected.
        AudioCacheService.requestSaveCache(Podcast25016.this, cacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    /**
     * Shows goto_current_track only while the service holds this playlist and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int listId = playlist.getCurrentIndex();
                visible = isPlaying && listId != -1;
            }
            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the permissionRequest values sent by ensureStoragePermission,
     * mapped to ringtone, notification and alarm. pendingPosition still holds the chosen row here,
     * so on a grant the sound is set for it. The pending state is cleared afterwards for every
     * code, including denials.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode)
        {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // set as ringtone
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // set as notification sound
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // set as alarm sound
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingPosition = -1;
    }


    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR actions; it is registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the
     * screen's, goes to the service and the adapter, and the menu is refreshed. A failed load
     * falls back to expanding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or holds the same one, and then the service is handed
                // the new playlist after the update.
                boolean needListChange = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        needListChange = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result comes through the manager's static slot, not the broadcast extras.
                Playlist result = Podcast25016_PlaylistManager.getCurrentPlaylist();

                if (result != null)
                {
                    playlist = result;
                    // A received playlist always gets repeat OFF and the screen's shuffle mode,
                    // whatever was stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    // Saved again after loading. The expanded path does not save here because the
                    // EXPAND request already asked the manager to save.
                    savePlaylist();
                    if (needListChange)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needListChange = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        needListChange = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Podcast25016_PlaylistManager.getCurrentPlaylist();

                if (result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    if (needListChange)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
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
     * Reacts to cache service broadcasts. Status changes redraw the list, and a load of one of
     * this screen's cache files also redraws it and starts a new sync. A deletion affecting this
     * playlist shows a toast, and errors that carry a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1)
                    {
                        String text = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast25016.this, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {

                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects and merges trigger a resync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast25016_cache.dat")))
                {

                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0)
                {
                    Toast.makeText(Podcast25016.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Updates the player UI from audio service broadcasts, but only while the service plays this
     * screen's playlist; actions for any other playlist are dropped before they are examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (!isCurrentPlaylist)
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and time label only while a seekBar exists;
                // onStop clears it.
                if (seekBar != null)
                {
                    int seekValue = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(seekValue));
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
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    // Errors from the service replace the title text.
                    setStatusText(text);
                }
            }
        }
    }


    /**
     * Reconciles cache records with files and with the audio service on a background thread,
     * returning a Boolean that says whether anything changed. For each playlist item it checks
     * that cached files still exist, marks records available or resets them, starts queued
     * downloads when allowed, and updates play status from the service. onPostExecute redraws the
     * list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // A local copy keeps one reference for the whole loop even if onStop clears the field
            // meanwhile.
            AudioCacheService cacheService = Podcast25016.this.cacheService;
            boolean changed = false;
            // Without a playlist or a bound cache there is nothing to check, and the result is
            // false.
            if (playlist == null || cacheService == null)
            {
                if (playlist != null)
                {
                }
                return changed;
            }
            // Read once per run: whether external storage is usable and whether downloading is
            // allowed right now.
            boolean sdCardMounted = StorageUtils.isExternalStorageAvailable();
            boolean wifiOK = StorageUtils.isDownloadAllowed();
            if (audioService != null)
            {
                boolean validPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An item counts as current only when the service holds this same playlist; the
                // validPlaylist checks below enforce that.
                AudioItem currentItem = validPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = playlist.size();
                for (int i = 0; i < itemCount; ++i)
                {
                    // Checked before each item so cancel(true) from onStop ends the loop promptly.
                    if (isCancelled())
                    {
                        return changed;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available)
                            {
                                // A file counts as present only with storage mounted, a non-empty
                                // file name and an existing file at the service's path; otherwise
                                // the record is flagged unavailable.
                                boolean available = sdCardMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!available)
                                {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A record marked downloaded but not available is checked again:
                                // it is restored to available when the file exists, or reset to
                                // NONE when it is gone.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean available = sdCardMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available)
                                    {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads start only when downloading is allowed, and never
                            // for local items or live streams.
                            if (wifiOK && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    cacheService.startDownload(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // A record still marked playing or streaming for an item that is
                                // not the service's current track is set to STOPPED.
                                if (!validPlaylist || !isCurrent)
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused; other states leave its record unchanged.
                        if (validPlaylist && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                CacheItem.CacheStatus status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                cacheService.setStatus(uri, status);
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
                // With no audio service only file presence is reconciled; play statuses are left
                // as they are.
                int itemCount = playlist.size();
                for (int i = 0; i < itemCount; ++i)
                {
                    if (isCancelled())
                    {
                        return changed;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available)
                            {
                                boolean available = sdCardMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!available)
                                {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean available = sdCardMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available)
                                    {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground; the list redraws only for an uncancelled run that
            // changed something.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }


}
