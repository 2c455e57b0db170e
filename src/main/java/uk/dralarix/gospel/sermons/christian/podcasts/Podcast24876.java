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
 * Implements the episode and adapter listener interfaces. updateAdapter passes this activity to
 * the PlaylistAdapter constructor three times, and onItemClick and onCreateItemContextMenu are the
 * handlers it supplies for item clicks and item context menus.
 */
public class Podcast24876 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
                   PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /** Whether the download options are offered in the item context menu */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * this activity and the key "none".
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();

    /**
     * The bound player, unwrapped from the binder in onServiceConnected. onStop unbinds without
     * clearing it and onDestroy sets it to null, so playback code here guards calls on it with a
     * null test rather than with audioBound.
     */
    private AudioService audioService;
    /**
     * Like the other three receiver fields, it is created and registered in onStart only while
     * null, then unregistered and set back to null in onStop, so a started activity holds one
     * registration of it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The bound download cache, set on connect and set to null in onStop after unbinding. The
     * adapter and CacheRefreshTask read it, and several menu actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained once in onCreate; every receiver in this class is registered with it, so they see
     * only broadcasts sent inside this process through the same local manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Latest CacheRefreshTask. A new one is started each time either service connects and when the
     * cache reports a LOADED file for this podcast, and onStop cancels whichever one this field
     * holds.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Set true in the cache onServiceConnected; together with cacheBinding it stops onStart from
     * binding a second time while a bind is pending or held.
     */
    private boolean cacheBound;
    /**
     * Set just before bindService in onStart, and reset in onStop only after a completed bind has
     * been undone.
     */
    private boolean cacheBinding;

    /**
     * Inflated when the track info dialog is first created; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description. onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog scrolls back to it after layout, and showTrackInfo sets it to 0
     * for newly fetched details.
     */
    int trackInfoScrollY;
    /**
     * Title text for the track info dialog. Along with the album, artist, year, stream statistics
     * and description strings below, it is kept in instance state, so a recreated activity can
     * refill the dialog without fetching again.
     */
    String trackInfoTitle;
    /**
     * showTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides those
     * three sections for the details it produces.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by showTrackInfo from TrackInfo2, or an empty string when
     * no statistics came back, which hides that section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's description; a non-empty value also triggers the scroll restore in
     * onPrepareDialog.
     */
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. GROUP_GET_INFO sets it before showing the progress
     * dialog, and onPrepareDialog starts the fetch from it. showTrackInfo, a cancel or an asset
     * open failure clears it. It is saved as a Parcelable under "GettingTrackInfo", so it is
     * available again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running details task. It is cancelled with interruption allowed when the progress dialog is
     * cancelled and in onDestroy; showTrackInfo clears it, so a later cancel no longer acts.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value skips the network fetch in onPrepareDialog and shows
     * empty details instead. It is persisted under the "LastBad7Html" key, which onCreate reads
     * back.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource track types and files need expanding. It
     * routes onCreate through the playlist manager, and it makes onRestart reload or re-expand and
     * onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once the service is connected and the adapter is
     * ready; onServiceConnected and updateAdapter check it after autoPlayTrack and clear it once
     * they have acted on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration-change instance is retained, and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh action, or null when the menu has not been built or holds no
     * refresh item; expanding its action view is how a refresh in progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh started before the options menu existed, so onCreateOptionsMenu can
     * start the animation later; the flag is kept in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo fills the fields until the dialog's OK button or a
     * cancel. onPrepareDialog fills nothing while it is false, and it is saved so the stored
     * fields are reused after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. onServiceConnected may swap in the service's copy when
     * the two match, and PlaylistManagerReceiver replaces it on each load or expand.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheListener;

    private SeekBar seekBar;
    /**
     * Time label, found by id the first time a position is shown and reused after that.
     */
    private TextView currentTimeView;
    /**
     * Track title label, looked up lazily by setStatusText. playTrack and onStop set it back to
     * null, so the next use finds the current view.
     */
    private TextView titleView;
    /**
     * Last header colour received; applyThemeColors ignores -1, so this keeps the previous value.
     */
    private int lastHeaderColor;

    /**
     * Last text passed to setStatusText, saved and restored so the title label shows it again
     * after recreation.
     */
    private String statusText;
    /**
     * Passed to AppUtils.getAppName when building the fallback share text.
     */
    int lastIndex = -1;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id of a context menu item selects the action in onContextItemSelected, while the
     * item id carries the playlist index; the values only need to be distinct from one another.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    // Sound options, also used as permission request codes
    private static final int CALLBACK_OPTION_RINGTONE = 1;
    /**
     * Because these double as permission request codes, onRequestPermissionsResult maps the
     * returned code straight back to a sound type; they must stay distinct from each other.
     */
    private static final int CALLBACK_OPTION_NOTIFICATION = 2;
    private static final int CALLBACK_OPTION_ALARM = 3;

    /**
     * Id of the managed dialog that displays fetched track details.
     */
    private static final int DIALOG_CONTEXT_MENU = 2;
    /**
     * Id of the managed progress dialog shown while track details are fetched; preparing it is
     * what starts the fetch.
     */
    private static final int DIALOG_TIMER_MENU = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound choice.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound option being set, held across the permission dialogs and the settings screen. A value
     * of -1 means nothing is pending, and each deny, cancel or completion resets it together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index for the pending sound option; it is needed because the permission result
     * carries only the request code.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int lastSeekMarker = -536870913;
    private int lastProgressMarker = -536870913;
    /**
     * Set when the audio connection is made, while audioBinding marks a bind in progress. onStart
     * binds only when both are false, and playTrack also binds when this is false.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm actions in onContextItemSelected; all
     * three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * When true, item context menus get a Share entry and GROUP_SHARE selections are handled.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the Share action in the app bar and removing it from the options
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped each time the blinker runs, so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's Looper, which for an activity is the main thread;
     * task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * takes precedence over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. The connect callback reconciles the activity's playlist with
     * whatever the service already holds before any auto-play happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the service instance; any
            // other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Set the playlist in the service if necessary
            if (playlist != null && audioService != null) {
                // Maybe the service is already playing it?
                Playlist serialisedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist. If it holds a different, non-matching playlist, neither side is
                // changed and the service keeps playing its own list.
                if (serialisedPlaylist == null || serialisedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                } else if (playlist.matches(serialisedPlaylist)) {
                    // Use the service's copy of the playlist in the activity too
                    playlist = serialisedPlaylist;
                    // When the lists match, the activity and its adapter switch to the service's
                    // instance, so the current index and playback state shown come from the object
                    // the service updates.
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serialisedPlaylist);
                    }
                }


                // Check the download status of each item in the playlist
                refreshTask = new CacheRefreshTask();

                // The refresh runs even when the cache is not bound yet; its background work then
                // changes nothing, because it needs the cache service.
                if (refreshTask != null) {
                    refreshTask.execute();
                }

                // Unlike updateAdapter, this path plays the requested track without checking the
                // service state. Both markers are cleared, so a later reconnect does not play the
                // track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the cache files, may mark the player
     * active for this playlist, gives the adapter the cache and starts a status refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared "audio_cache.dat" and then calls loadAndMerge with this podcast's
            // own cache file; onStart repeats this same pair when the cache is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24876_cache.dat");

            // Calls setActive(true) only when the service is already on this playlist, leaving a
            // service on another list untouched.
            if (audioService != null &&
                    playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Set the cache in the adapter now, in case the playlist was set before
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Check the download status of each item in the playlist
            refreshTask = new CacheRefreshTask();

            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect, the adapter is given a null cache so rows stop reading
            // from the lost service; the cacheService field itself is left set.
            cacheBound = false;
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs by
     * BlinkTimer make it blink; it does nothing until currentTimeView has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time label
            if (currentTimeView != null) {
                currentTimeView.setVisibility (blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position to the seek bar and time label, then re-posts itself every 1000
     * ms while the service reports playing. It stops rescheduling once playback stops, and does
     * nothing while seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the player has none; the bar is given -1 and the
                    // label reads "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById (R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText (TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById (R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // The check comes after the update, so the final position is still drawn on
                    // the tick that sees playback stopped; posting through the seek bar ties the
                    // next tick to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh action view and clears the deferred start, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The SAVE intent names only the file, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service is started. PlaylistManagerReceiver
     * takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.action.SAVE",
                null, this, Podcast24876_PlaylistManager.class);
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                         "Podcast24876_playlist.json");

        // Hand the playlist to the playlist manager so it can save it
        Podcast24876_PlaylistManager.setCurrentPlaylist (playlist);
        startService(intent);
    }

    /**
     * Build a pending intent that will play the item in the playlist at the requested index
     */
    static PendingIntent buildPlayPendingIntent (Context context, Playlist playlist,
                                                 int index, String title, int requestCode) {
        // Wraps buildPlayIntent in a service PendingIntent with no flags. Extras take no part in
        // PendingIntent matching, so callers pass a fresh request code from RequestCodes.next();
        // otherwise intents for different tracks could resolve to one existing PendingIntent with
        // the first one's extras.
        Intent intent = buildPlayIntent (context, playlist, index, title);
        return PendingIntent.getService (context, requestCode, intent, 0);
    }

    /**
     * Build an intent that will play the item in the playlist at the requested index
     */
    private static Intent buildPlayIntent (Context context, Playlist playlist, int index,
                                           String title) {
        // The PLAY intent targets AudioService and carries the track index and a player type of 2;
        // the playlist id and the title are added only when present and non-empty.
        Intent intent = new Intent (
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
            
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24876_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Attaches a PendingIntent that starts the playlist manager's load of this podcast's JSON
        // file, so whoever receives the play intent can also start that load.
        Intent reloadIntent = Podcast24876_PlaylistManager.createLoadIntent (context,
                "Podcast24876_playlist.json");
        PendingIntent reloadPendingIntent;
        // A new request code on each call keeps each reload PendingIntent distinct, instead of
        // reusing an earlier one with its old contents.
        reloadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), reloadIntent, 0);
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

        return intent;
    }

    /**
     * Build the "listening to" text for the given item
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, date) uri" from whichever parts are present, then wraps it
        // in the listening_to string. Example: title "Ep1", no album, artist "A", no date and URI
        // "u" give "Ep1 (A) u".
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String dateString = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDateString = dateString != null && dateString.length() > 0;

                // The bracket is opened only when at least one of album, artist or date exists, so
                // a bare title "Ep1" with URI "u" yields "Ep1 u".
                if (hasAlbum || hasArtist || hasDateString) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasDateString) {
                            // The date string is parsed by DateParser and reformatted as an
                            // abbreviated date in the current locale before being appended.
                            Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime (this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasDateString) {
                            Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime (this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDateString) {
                        Date date = DateParser.parse(dateString);
                        // With only a date, the bracket holds the date alone, with no leading
                        // comma.
                        title += DateUtils.formatDateTime (this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                nowPlayingText = title + audioItem.uri;
            } else {
                // Without a title the text is just the URI; with neither a title nor a URI, an
                // empty string is passed to listening_to.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The LOAD request carries the file name and a maximum file age. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist. onCreate
     * passes a day or 0, and onRestart passes a day.
     */
    private void loadPlaylist (long fileAge) {
        Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.action.LOAD",
                null, this, Podcast24876_PlaylistManager.class);
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24876_playlist.json");
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAge);
        startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling the dialog, for example with back, goes to
     * cancelListener instead.
     */
    private void showConfirmDialog (String messageText,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage (messageText)
               .setPositiveButton (android.R.string.ok, clickListener)
               .setNegativeButton (android.R.string.cancel, clickListener)
               .setOnCancelListener (cancelListener);
        dialog = builder.create();

        dialog.show();
    }

    /**
     * Show the track info dialog for the given item
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo2 info) {
        // Both are cleared at once, so a cancel of the progress dialog that arrives after this
        // point finds no task and does nothing.
        trackInfoTask =  null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the main thread whichever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded first, so the next info request creates and
                    // prepares a new one.
                    removeDialog (DIALOG_TIMER_MENU);

                    // TrackInfo2.empty() is compared by reference. Null or that object gives just
                    // the item title and an empty statistics section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String CR = System.getProperty ("line.separator");

                        // Example: item title "Live" and song title "Song" give "Live", a blank
                        // line, then "Song", joined with the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CR + CR + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder description = new StringBuilder();
                        // A non-zero online value picks the online status text; the lines after it
                        // put the listener counts and bitrate into their string resources, one per
                        // line.
                        int stringID = info.online != 0 ? R.string.metadata_status_online :
                                                          R.string.metadata_status_offline;
                        description.append (getString (stringID)).append(CR);
                        description.append (getString (R.string.metadata_current_listeners,
                                                           info.currentListeners,
                                                           info.uniqueListeners)).append(CR);
                        description.append (getString (R.string.metadata_peak_listeners,
                                                           info.peakListeners)).append(CR);
                        description.append (getString (R.string.metadata_max_listeners,
                                                           info.maxListeners)).append(CR);
                        description.append (getString (R.string.metadata_bitrate,
                                                           info.bitrate));

                        trackInfoShoutcast = description.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides them, and the
                    // scroll offset starts at the top for new details.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo must already be true here, because onPrepareDialog fills
                    // nothing for this dialog while it is false.
                    showDialog (DIALOG_CONTEXT_MENU);

                    hasChangedHtml (item.uri);
                }
            });
        }
    }

    private boolean hasChangedHtml (String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Bring the given playlist in line with the playlist the audio service is playing
     */
    private void syncPlaylistWithService (Playlist newPlaylist) {
        // Callers assign this.playlist to newPlaylist first, so the matches() check below compares
        // the service's playlist with the new one. When both are the same object, only the
        // playback state is copied.
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist nothing is reconciled, and the new playlist is
            // handed over as it is.
            Playlist serialisedPlaylist = audioService.getPlaylist();

            if (serialisedPlaylist != null) {
                Playlist.prepare();

                // A non-matching service playlist that isSamePlaylist accepts has its current item
                // located in the new list; any other non-matching list makes the method return
                // without changing the service.
                if (!serialisedPlaylist.matches(playlist)) {
                    if (!serialisedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = serialisedPlaylist.getCurrentIndex();

                    // The service's index is kept only if the new list holds the same item there;
                    // otherwise the item is searched for first as an object, then by URI. Example:
                    // the service plays index 3, a refresh inserts one episode at the top, index 3
                    // now differs, and the search finds the item at 4.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied both for matching lists and for lists reconciled by
                // the search above.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the early return was not taken, including when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Updates the service, the activity's playlist and the stored preference, then optionally
     * shows a message. The mode is persisted by enum name under "REPEAT_MODE" with commit, which
     * writes synchronously before returning.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String interruptMessage) {
        if (audioService != null) {
            audioService.setRepeatMode (repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (interruptMessage != null && interruptMessage.length() > 0) {
            // Show the given message, interrupting any message being displayed
            if (interruptMessage != null && interruptMessage.length() > 0) {
                // One Toast is created lazily and reused, so each call replaces the text of the
                // message on screen instead of queueing another toast.
                if (toast == null) {
                    toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText (interruptMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns true if the player is playing something from this playlist (but not
     * necessarily this track)
     */
    private boolean isPlayingThisPlaylist() {
        // True even when the service is on another track of this list; callers that need the exact
        // item also compare the current index.
        return (audioService != null &&
            playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private static boolean canStartCacheCheck() {
        // Fixed at false for this podcast.
        return false;
    }

    private static boolean isCacheEnabled() {
        // Fixed at true, so every setActive(isCacheEnabled()) call in onServiceConnected passes
        // true.
        return true;
    }

    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        // Fixed at OFF. PlaylistManagerReceiver applies it to each loaded or expanded playlist, so
        // a repeat mode stored in the playlist file is replaced.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns true if the given cached file exists on the device
     */
    private boolean isLocalFilePresent (String fileName) {
        // The field is read once into a local because CacheRefreshTask calls this from a
        // background thread while onStop may set the field to null. Returns false when the cache
        // is unbound or the name is null or empty.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setStatusText (String text) {
        // The text is kept even when no title view exists yet, so onSaveInstanceState can store
        // it.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById (R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText (text);
        }
    }

    /**
     * Make sure we can write to external storage, then set the item as the given sound
     */
    private void handleStoragePermission (int optionID, int index) {
        // The option and index are stored first, because both the rationale dialog and the
        // permission callback read them later from these fields.
        pendingRequestCode = optionID;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When permission is missing, either a rationale dialog precedes the request or the
        // request goes out directly; the result arrives in onRequestPermissionsResult with the
        // option id as its request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog (getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, which equals the optionID set at the
                                    // top of the method.
                                    ActivityCompat.requestPermissions (Podcast24876.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears both fields, so a later permission result
                                    // cannot act on a stale track.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                     }, new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialog) {
                             pendingRequestCode = -1;
                             pendingTrackIndex = -1;
                         }
                     });
            } else {
                ActivityCompat.requestPermissions (Podcast24876.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, optionID);
            }
        } else {
            // Permission has already been granted
            switch (optionID) {
                case CALLBACK_OPTION_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CALLBACK_OPTION_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CALLBACK_OPTION_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending values are cleared once the sound has been requested, since no
            // permission callback will follow on this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to allow this app to modify the system settings
     */
    private void requestWriteSettingsPermission (int optionID, int index) {
        // Opens the system screen where the user can let this app change settings.
        // onActivityResult re-checks canWriteSettings and, if it is now allowed, continues with
        // handleStoragePermission using the stored option and index.
        pendingRequestCode = optionID;
        pendingTrackIndex = index;

        showConfirmDialog (getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is built from a literal, so it must name this
                            // application's package for the settings screen to open on the right
                            // app.
                            intent.setData (Uri.parse ("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Sets the given item as the ringtone, notification sound or alarm sound. Setting
     * the ringtone is only allowed if the device has a phone radio.
     */
    private void setTrackAsSound (int index, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and for ringtones a phone radio. The first check that fails shows its own toast.
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only ringtones need a phone radio. Example: on a device whose phone type
                        // is PHONE_TYPE_NONE, choosing an alarm proceeds, while choosing a
                        // ringtone shows unable_to_set_ringtone_on_wifi.
                        if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
                            // SetRingtoneReceiver.
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams can't be used as sounds
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
       } else {
           String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
           Toast.makeText(this, message, Toast.LENGTH_LONG).show();
       }
    }

    /**
     * Start playing the given track
     */
    private void playTrack (int index) {
        // Synchronise current index with the service
        if (playlist != null) {
            // The index is set on the playlist before the list is handed to the service, so the
            // service receives a list whose current item is the one being played.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing happens unless the adapter returns an item for the index and the service is
        // connected.
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The action comes from the service itself, and this intent is reused below for
            // binding when the service is not bound yet.
            Intent intent = new Intent (audioService.getPlayAction() ,
                    null, this, audioService.getClass());
            intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                // A saved position of 0 or more is passed as SEEK_TO, so playback resumes where it
                // stopped; a negative result adds no extra.
                int startPosition = cacheService.getProgress(item.uri);

                if (startPosition >= 0) {
                    intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
                }
            }

            startService(intent);
            titleView = null;
            
            // When no connection exists yet, this binds with BIND_AUTO_CREATE and marks the bind
            // as in progress.
            if (!audioBound) {
                audioBinding = true;
                bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Return a name describing the given sound type.
     */
    private String getSoundTypeName (int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, and callers here pass only those three.
        int resourceID;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString (resourceID);
    }

    /**
     * Builds a playlist with only its path, source, modes and item class set, and hands it to the
     * manager through setCurrentPlaylist. It then asks the manager to fill it from the four
     * resource arrays and save it to the JSON file afterwards. The answer is PLAYLIST_EXPANDED or
     * an ERROR with ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24876_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
        // The same path and item class name are used by onCreate's direct build, so both routes
        // produce playlists for the same folder and episode screen.
        builder.path = "Podcast24876/podcast_playlist_407387_214224_24876";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876_Episode";
                        
        Playlist playlist = builder.build();
        Podcast24876_PlaylistManager.setCurrentPlaylist(playlist);

        // Resources to expand the items from
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24876_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24876_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24876_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24876_track_types);

        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24876_playlist.json");
        intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as its three listeners;
                // later calls reuse it and replace the playlist and, when one is bound, the cache.
                PlaylistAdapter adapter = new PlaylistAdapter (this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24876 );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    // A null cache is not passed, so the adapter keeps its previous cache when the
                    // service is not bound.
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            // The scroll is restored after the data is set, so the saved index refers to the new
            // list.
            restoreScrollPosition();

            // Work out if we have to auto-play one track in this playlist
            if (playlist != null && audioService != null) {
                // Auto-play starts only when the service is active, or paused on a different
                // playlist, and the request is cleared either way. Example: with the service
                // paused on this playlist and not active, nothing plays and autoPlayTrack becomes
                // -1.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isActive() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isActive() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Return the current shuffle mode
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Every build and expand in this class, and every playlist the receiver adopts, takes its
        // shuffle mode from this method.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Restore the scroll position for the user
     */
    private void restoreScrollPosition() {
        // getPreferences uses a preferences file private to this activity; with no saved value,
        // the list scrolls to position 0.
        SharedPreferences scrollPosition = getPreferences(MODE_PRIVATE);

        if (scrollPosition != null) {
            int listIndex = scrollPosition.getInt ("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the current scroll position for the user
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, which occurs when no row is completely
            // visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's playback state name and current index are stored in the same
                    // preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause returns
                    // or the refresh starts.
                    editor.commit();
                }
            }
        }
    }

    /** Returns true if this app may modify the system settings */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // The runtime check exists from API 23; on earlier versions the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private boolean hasCellularRadio(){
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only an explicit PHONE_TYPE_NONE
        // blocks setting ringtones.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // Only a read-write mount passes; MEDIA_MOUNTED_READ_ONLY and every other state return
        // false.
        return Environment.MEDIA_MOUNTED.equals (storageState);
    }

    private void startRefreshAnimation() {
        // When no menu item exists yet, the request is remembered and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView (refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Open the episode screen for the selected item.
     * @param  index Track being selected
     */
    @Override
    public final void onItemClick (int index) {
        // A negative index, such as -1 for no position, opens nothing.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent (this, Podcast24876_Episode.class);
        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen receives only the index, while the playlist is handed over through
        // the manager's static setter; launching is left to AdLoader.showInterstitial with an
        // IntentLauncher for the intent.
        Podcast24876_PlaylistManager.setCurrentPlaylist (playlist);

        AdLoader.showInterstitial (this, new IntentLauncher (this, intent));
    }

    /**
     * Remembers the header colour.
     */
    @Override
    protected final void applyThemeColors (int headerColor, int accentColor) {
        // -1 means no header colour, so lastHeaderColor keeps the last one.
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }
    }

    /**
     * Populate the context menu for a particular item
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int id) {
        // No menu is built for an unknown index. With a bound cache, a remote item that has no
        // local file gets download and streaming choices, and any other item gets play controls
        // and, when cached, Delete. Without a bound cache only Share can appear, which is added in
        // every case while enabled.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    // add download or download and listen
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
                        // Download entries are offered only when the item is not queued,
                        // downloading, downloaded or playing, and Download and play is further
                        // hidden while streaming. Example: a STREAMING item offers Download alone.
                        boolean hasLocalCopy =  status == CacheItem.CacheStatus.QUEUED ||
                                                status == CacheItem.CacheStatus.DOWNLOADING ||
                                                status == CacheItem.CacheStatus.DOWNLOADED ||
                                                status == CacheItem.CacheStatus.PLAYING;
                        if (!hasLocalCopy) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add (GROUP_DOWNLOAD_AND_PLAY, id, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add (GROUP_DOWNLOAD, id, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // add cancel download when it is downloading
                    boolean downloadInProgress = cacheService != null &&
                                                 cacheService.getStatus (item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    // Cancel appears only while the status is DOWNLOADING, not while QUEUED.
                    if (downloadInProgress) {
                        menu.add (GROUP_CANCEL_DOWNLOAD, id, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // add stream when it isn't already streaming or available locally
                    CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
                    // Stream is hidden while streaming, downloading, downloaded or playing, so a
                    // QUEUED item can still be streamed.
                    boolean hasLocalCopy= status == CacheItem.CacheStatus.STREAMING ||
                                            status == CacheItem.CacheStatus.DOWNLOADING ||
                                            status == CacheItem.CacheStatus.DOWNLOADED ||
                                            status == CacheItem.CacheStatus.PLAYING;
                    if (!hasLocalCopy) {
                        menu.add (GROUP_STREAM, id, 0, R.string.audio_context_menu_stream);
                    }

                    // In this remote case the controls follow the service's live state: Pause
                    // while playing, Stop while playing or paused, and, in that same state, Rewind
                    // when the position is past 0.
                    boolean isPlayingThisPlaylist = audioService != null &&
                                                    playlist.matches(audioService.getPlaylist());
                    boolean isPlayingItem;
                    if (isPlayingThisPlaylist) {
                        isPlayingItem = playlist.isCurrentIndex(id);
                    } else {
                        isPlayingItem = false;
                    }

                    if (isPlayingItem && audioService.isPlaying()) {
                            menu.add (GROUP_PAUSE, id, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add (GROUP_STOP, id, 0, R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add (GROUP_RESTART, id, 0, R.string.audio_context_menu_rewind);
                            }
                    } else {
                        // For an item the service is not on, Rewind appears when the cache holds a
                        // saved position above 0.
                        int position = cacheService.getProgress (item.uri);

                        if (position > 0) {
                            menu.add (GROUP_RESTART, id, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isPlayingThisPlaylist = audioService != null &&
                                                    playlist.matches(audioService.getPlaylist());
                    boolean isPlayingItem;
                    if (isPlayingThisPlaylist) {
                        isPlayingItem = playlist.isCurrentIndex(id);
                    } else {
                        isPlayingItem = false;
                    }
                    // The local case reads the playback state from the activity's playlist object
                    // rather than querying the service; when the lists matched in
                    // onServiceConnected, this is the service's own instance.
                    AudioService.PlaybackState serviceState = playlist.playbackState;

                    // Play is offered for every item except the current one while it is Playing.
                    if (!isPlayingItem || serviceState != AudioService.PlaybackState.Playing) {
                        menu.add (GROUP_PLAY, id, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingItem) {
                        // Pause also appears while Preparing, and Stop appears in every state
                        // except Stopped.
                        if (serviceState == AudioService.PlaybackState.Playing || serviceState == AudioService.PlaybackState.Preparing) {
                            menu.add (GROUP_PAUSE, id, 0, R.string.audio_context_menu_pause);
                        }

                        if (serviceState != AudioService.PlaybackState.Stopped) {
                            menu.add (GROUP_STOP, id, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add (GROUP_RESTART, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int position = cacheService.getProgress (item.uri);

                        if (position > 0) {
                            menu.add (GROUP_RESTART, id, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null) {
                        // Delete appears only when the cache reports a local file for the URI.
                        if (cacheService.hasLocalFile(item.uri)) {
                            menu.add(GROUP_DELETE, id, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (shareEnabled) {
                menu.add (GROUP_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        // Not the home activity.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class list comes from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString (R.string.Podcast24876_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The activity looks up its recycler, track title, current time and ad container by id
        // from this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, a banner is loaded into contentAdLayout; onCreate
        // also loads one there directly.
        super.loadAds();
        AdLoader.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen continues the sound choice only when permission was
        // granted and both pending values are set; without the grant the pending values are
        // cleared. Every result is still passed to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission (pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            // Transport controls: play, pause and stop go to the service; previous and next go to
            // the service only while it plays this playlist and otherwise move the local
            // selection. The repeat indicator cycles modes, and the shuffle indicator does
            // nothing.
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts its current index, or 0
                    // without a playlist; it does nothing while the service is not connected.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent (audioService.getPlayAction() ,
                            null, this, audioService.getClass());
                    intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24876");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getPauseAction() ,
                            null, this, audioService.getClass());
                    startService (intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction() ,
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent (audioService.getPreviousAction() ,
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service on this list, previous and next only move the playlist's
                    // current index and repaint the rows.
                    if (playlist != null) {
                        playlist.previous();

                        // Refresh the icons and titles
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent (audioService.getNextAction() ,
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Refresh the icons and titles
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
                // each new mode. Example: from ONE_TRACK a tap sets ALL_TRACKS and shows
                // repeating_all_songs.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        String interruptMessage = getString (R.string.repeat_is_off);
                        setRepeatMode (Playlist.RepeatMode.OFF, interruptMessage);
                        break;
                    }

                    case ONE_TRACK: {
                        String interruptMessage = getString (R.string.repeating_all_songs);
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, interruptMessage);
                        break;
                    }

                    case OFF: {
                        String interruptMessage = getString (R.string.repeating_current_song);
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, interruptMessage);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean result;

        // long-click context menu
        int index = item.getItemId();

        // The item id is the playlist index; -1 marks items that are not list rows, which go
        // straight to super. Unknown group ids also go to super, while every handled group returns
        // true.
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_GET_INFO:
                    // Show a progress popup while getting the track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is shown.
                            pendingItem = audioItem;
                            showDialog (DIALOG_TIMER_MENU);
                        }
                    }
                    break;

                case GROUP_RINGTONE:
                    // Each sound option first needs permission to write system settings. When that
                    // is held it moves on to the storage permission, and otherwise it opens the
                    // settings screen; nothing happens while the matching allowed flag is false.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CALLBACK_OPTION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CALLBACK_OPTION_RINGTONE, index);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CALLBACK_OPTION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CALLBACK_OPTION_NOTIFICATION, index);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CALLBACK_OPTION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CALLBACK_OPTION_ALARM, index);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText (audioItem);

                                // Paranoia...
                                if (nowPlayingText.length() == 0) {
                                    // When the share text is empty, the app name from AppUtils
                                    // fills the listening_to string instead.
                                    String name = AppUtils.getAppName(this, lastIndex);
                                    nowPlayingText = getString(R.string.listening_to, name);
                                }

                                shareIntent = new Intent (Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra (Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity (shareIntent);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    // Start download of remote item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live items are downloaded; without a bound cache, the
                        // request is sent to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload (audioItem.uri, false);
                            } else {
                                Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService (intent);
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    // Start autoplay of remote item after it is downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent separate from
                            // those for other items. It goes to the cache either directly or as
                            // the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayPendingIntent =
                                    buildPlayPendingIntent (this, playlist, index, audioItem.title, requestCode);

                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay (audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService (intent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24876");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache; with none, nothing is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload (audioItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_STREAM:
                    // Play and Stream take the same path through playTrack.
                    playTrack(index);

                    Analytics.logEvent("Podcast", "Play", "Podcast24876");
                    break;

                case GROUP_PAUSE:
                    if (audioService != null) {
                        // Pause acts only when this index is the service's current item on this
                        // playlist; otherwise the selection has no effect. Stop follows the same
                        // rule.
                        boolean isSameAsServicePlaylist = playlist != null &&
                                playlist.matches(audioService.getPlaylist());
                        boolean isPlayingItem = isSameAsServicePlaylist && playlist.isCurrentIndex(index);

                        if (isPlayingItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null) {
                        boolean isSameAsServicePlaylist = playlist != null &&
                                playlist.matches(audioService.getPlaylist());
                        boolean isPlayingItem = isSameAsServicePlaylist && playlist.isCurrentIndex(index);

                        if (isPlayingItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        // For the playing item, the player seeks to 0 and the saved position is
                        // reset; for any other item only the saved position is reset, which needs
                        // the bound cache.
                        boolean isSameAsServicePlaylist = playlist.matches(audioService.getPlaylist());

                        if (isSameAsServicePlaylist && playlist.isCurrentIndex(index)) {
                            // Restart the playing item from the beginning
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            // And forget the saved position of the item
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            result = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                result = true;
                            } else {
                                result = false;
                            }
                        }

                        // Repaint so the saved position indicator is updated
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache, or through a DELETE intent to
                            // AudioCacheService otherwise; the DELETED broadcast then produces a
                            // toast for items in this list.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startService (intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected (item);
            }

            result = true;
        } else {
            // Android menu
            result = super.onContextItemSelected (item);
        }

        return result;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle (R.string.Podcast24876_activity_title);
        // The list and its layout manager are set up before any state is restored, because
        // setStatusText and updateAdapter rely on views from the content layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        // Restores the track info fields, the status text and the refresh flags saved by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            // The dialog counts as being restored when it was showing or a fetch was under way.
            restoringTrackInfo = pendingItem != null || restoringTrackInfo;
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");

            if (statusText != null) {
                setStatusText (statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded from the saved file, and
        // any other playlist is built synchronously from the resource arrays. When the manager is
        // busy, the playlist is left to arrive through PlaylistManagerReceiver, and only the flags
        // and the refresh animation are set up here.
        if (!Podcast24876_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types determine whether the playlist is expandable, and an
            // expandable playlist needs a refresh action
            playlistExpandable =
                    Playlist.isExpandable (this,
                                           R.array.Podcast24876_track_types,
                                           R.array.Podcast24876_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload a saved playlist up to a day old, unless the activity is being restored
                long fileAge = !showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist (fileAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
                builder.path = "Podcast24876/podcast_playlist_407387_214224_24876";
                builder = builder.fromResources (this,
                        R.array.Podcast24876_track_files,
                        R.array.Podcast24876_track_titles,
                        R.array.Podcast24876_track_descriptions,
                        R.array.Podcast24876_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876_Episode";
                playlist = builder.build();
                // The playlist already exists here, so the adapter is set at once without waiting
                // for a manager broadcast.
                updateAdapter();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are recomputed
            // from the resources.
            if (!(savedInstanceState != null)) {
                playlistExpandable =
                        Playlist.isExpandable (this,
                                               R.array.Podcast24876_track_types,
                                               R.array.Podcast24876_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still in progress restarts the refresh animation in this new instance.
            if (Podcast24876_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // The volume keys adjust the music volume
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        // Make a note of the screen rotation
        WindowManager windowManager = (WindowManager) getSystemService (WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs. The track info dialog clears showingTrackInfo when closed by OK or cancel,
     * so it is not refilled after recreation, and cancelling the progress dialog cancels the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_CONTEXT_MENU: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = factory.inflate (R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder (this)
                                .setTitle (R.string.track_info_dialog_title)
                                .setView (trackInfoView)
                                .setPositiveButton (android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick (DialogInterface dialogInterface, int whichButton) {
                                            showingTrackInfo = false;
                                        }
                                    })
                                .setOnCancelListener (new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel (DialogInterface dialogInterface) {
                                            showingTrackInfo = false;
                                        }
                                    })
                                .create();
                break;
            }

            case DIALOG_TIMER_MENU: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialogInterface) {
                        // Acts only while a fetch is running, because after showTrackInfo has
                        // cleared trackInfoTask a cancel does nothing; removeDialog discards the
                        // dialog so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_TIMER_MENU);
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

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate menu resource file.
        MenuInflater menuInflater = getMenuInflater();
        // The share item is pinned or removed according to showShareAction, and the refresh item
        // is kept only when needRefreshAction is true; a refresh requested earlier starts
        // animating once the item exists.
        menuInflater.inflate (R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem (R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }

        // Only show the refresh option if the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem (R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.createOptionsMenu (menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding and receiver removal
        // are done in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem) {
        boolean selectionHandled;

        // Share, stop, jump to current track, refresh and the repeat modes are handled here;
        // shuffle items and anything unknown go to the base class.
        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                Intent preferencesIntent = new Intent (this, PodcastPreferences.class);
                startActivity (preferencesIntent);
                selectionHandled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // While the service is active, its now-playing text is used unless it equals the
                // no_track string, followed by the current item's URI; otherwise the text comes
                // from the playlist's current item. Example: text "Ep1" and URI "u" give
                // listening_to("Ep1") followed by " u".
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString (R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText (playlist.getCurrentItem());
                }

                // Paranoia...
                if (nowPlayingText.length() == 0) {
                    String name = AppUtils.getAppName(this, lastIndex);
                    nowPlayingText = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity (shareIntent);

                selectionHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction() ,
                            null, this, audioService.getClass());
                    startService(intent);
                }
                selectionHandled = true;
                break;
            }

            case R.id.goto_current_track: {
                Playlist playlist = this.playlist;
                AudioService service = audioService;

                // Opens the episode screen only when the service is on this playlist and a current
                // index exists, which is the same condition onPrepareOptionsMenu uses to show this
                // item.
                if (playlist != null && service != null) {
                    boolean isPlayingThisPlaylist = playlist.matches(service.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isPlayingThisPlaylist && currentIndex != -1) {
                        Intent intent = new Intent (this, Podcast24876_Episode.class);
                        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra ("TRACK_INDEX", currentIndex);
                        Podcast24876_PlaylistManager.setCurrentPlaylist (playlist);

                        startActivity (intent);
                    } else {
                        Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                selectionHandled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so updateAdapter restores it when the
                // expanded playlist arrives.
                saveScrollPosition();

                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24876");

                selectionHandled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                // A repeat mode chosen from the menu shows no message; without a playlist, the
                // choice is left to the base class.
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = super.onOptionsItemSelected (menuItem);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = super.onOptionsItemSelected (menuItem);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = super.onOptionsItemSelected (menuItem);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                selectionHandled = super.onOptionsItemSelected (menuItem);
                break;
            }

            case R.id.shuffle_mode_on: {
                selectionHandled = super.onOptionsItemSelected (menuItem);
                break;
            }

            default:
                selectionHandled = super.onOptionsItemSelected (menuItem);
                break;
        }

        return selectionHandled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll index and playback state are stored on every pause.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each section (artist, album, year, stream statistics and
        // description) shows its heading, line and text views only when its string is non-empty,
        // and hides all three otherwise.
        if (id == DIALOG_CONTEXT_MENU) {
            // If the view is missing, there is nothing to fill in
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // An empty or missing title shows track_has_no_title.
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.VISIBLE);
                }

                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                }

                if (trackInfoArtistText != null) {
                    trackInfoArtistText.setText(trackInfoArtist);
                    trackInfoArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.GONE);
                }

                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.GONE);
                }

                if (trackInfoArtistText != null) {
                    trackInfoArtistText.setVisibility(View.GONE);
                }
            }

            View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                }

                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                }

                if (trackInfoAlbumText != null) {
                    trackInfoAlbumText.setText(trackInfoAlbum);
                    trackInfoAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.GONE);
                }

                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.GONE);
                }

                if (trackInfoAlbumText != null) {
                    trackInfoAlbumText.setVisibility(View.GONE);
                }
            }

            View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.VISIBLE);
                }

                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                }

                if (trackInfoYearText != null) {
                    trackInfoYearText.setText(trackInfoYear);
                    trackInfoYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.GONE);
                }

                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.GONE);
                }

                if (trackInfoYearText != null) {
                    trackInfoYearText.setVisibility(View.GONE);
                }
            }

            View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutcastHeading != null) {
                    trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                }

                if (trackInfoShoutcastText != null) {
                    trackInfoShoutcastText.setText(trackInfoShoutcast);
                    trackInfoShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutcastHeading != null) {
                    trackInfoShoutcastHeading.setVisibility(View.GONE);
                }

                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.GONE);
                }

                if (trackInfoShoutcastText != null) {
                    trackInfoShoutcastText.setVisibility(View.GONE);
                }
            }

            View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                }

                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                }

                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setText(trackInfoDescription);
                    trackInfoDescriptionText.setVisibility(View.VISIBLE);
            
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling before layout finds no content height to move into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.GONE);
                }

                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.GONE);
                }

                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setVisibility(View.GONE);
                }
            }

            return;
        } else if (id == DIALOG_TIMER_MENU) {
            // For the progress dialog, the pending item is copied to a final local that the
            // callbacks capture, so later clearing of the field does not change which item they
            // report.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams are fetched with Downloader unless the URI equals lastBadHtml, in
                // which case empty details are shown at once; other items use AssetInfoTask for
                // assets and RemoteInfoTask otherwise.
                if (pendingItem.type.isLiveStream()) {
                    if (hasChangedHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(pendingItem, info);
                            }
                        };
                        Downloader downloader = new Downloader (trackInfoCallback);
                        trackInfoTask = downloader;
                        downloader.execute (pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(pendingItem, info);
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask (trackInfoCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;

                            // Asset names are prefixed with the playlist folder. Example: folder
                            // "f" and URI "a.mp3" open "f/a.mp3", while an empty or missing folder
                            // opens "a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetInfoTask.execute (fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, empty details are posted, so the
                            // progress dialog is replaced rather than left open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;

                            if (handler != null) {
                                handler.post (new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask (trackInfoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute (pendingItem.uri);
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed by a posted runnable,
                // which runs after the current show has finished.
                if (handler != null) {
                    handler.post (new Runnable() {
                        @Override
                        public void run() {
                            removeDialog (DIALOG_TIMER_MENU);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The go-to-current-track item is visible only while the service plays this playlist and a
        // current index exists.
        MenuItem playItem = menu.findItem (R.id.goto_current_track);

        if (playItem != null) {
            Playlist playlist = this.playlist;
            AudioService audioService = this.audioService;
            boolean visible;

            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = isPlayingThisPlaylist && currentIndex != -1;
            } else {
                visible = false;
            }

            playItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound option, and only the first grant result is read. Nothing
        // is set on denial, and the pending values are cleared on every path, including codes
        // passed to super.
        switch (requestCode) {
            case CALLBACK_OPTION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CALLBACK_OPTION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CALLBACK_OPTION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, after AdLoader.reset. EXPANDED
        // re-expands from the resources, SAVED reloads a file up to a day old, and any other
        // status leaves the list alone.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist (DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained instance as a configuration change; onPause resets the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is under way. The scroll offset is read
        // from the live view only while the dialog is showing; otherwise no offset is stored.
        if (pendingItem != null) {
            savedInstanceState.putParcelable ("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString ("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean ("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString ("StatusText", statusText);
    }

    /** Bind to the services and register the broadcast receivers */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with a START intent; the two flags keep a second bind from starting while one is
        // pending or held.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // BIND_ADJUST_WITH_ACTIVITY lets the bound service's process importance follow whether
        // this activity is visible.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            
            // Start the service so it keeps running after the activity stops
            Intent intent = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                                        getApplicationContext(), AudioCacheService.class);
            startService (intent);
            
            bindService (intent, cacheConnection, Context.BIND_AUTO_CREATE |
                                                  Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && cacheService != null) {
            // With the cache already bound, the cache files are selected and merged again without
            // rebinding.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24876_cache.dat");
        }

        // Register to receive messages from the audio cache service
        if (cacheReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters all
            // four and sets them to null, so a started activity holds exactly one registration of
            // each.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register to receive messages from the audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register to receive messages from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive messages from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /** Unbind from the services and unregister the broadcast receivers */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            boolean isNotSaving = !Podcast24876_PlaylistManager.isSavingOrExpanding(this);

            if (isNotSaving) {
                savePlaylist();
            }
        }

        // The refresh is cancelled before the cache is unbound, so its loop, which checks
        // isCancelled between items, stops working on the service being released.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Clear the cache on the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The adapter drops its cache before the service is unbound.
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The save is requested while cacheService still refers to the bound service; if no bind
        // completed, it receives null.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService (cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // Views are forgotten and the refresh animation stopped, so the next start looks the views
        // up again and a stale animation is not resumed.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Overridden with an empty body and no call to super, so the base class's handling of this
     * hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists become the activity's list
     * and are synced to the service, a failed load triggers an expand, and an expand error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // one that was on screen; it is true when the service had no list or was on that
                // one.
                boolean needPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24876_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle come from this class, replacing whatever the loaded file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronise the player and the playlist in this activity
                    syncPlaylistWithService(playlist);

                    updateAdapter();
                    // The loaded playlist is saved straight back to the same file.
                    savePlaylist();

                    // A service with no list, or with the previous version of this one, is given
                    // the new instance, so both refer to the same object.
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    canStartCacheCheck();
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand the default one
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same check as for a load. After an expand the playlist is not saved here,
                // because the expand request asked the manager to save after expanding.
                boolean forceSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast24876_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronise the player and the playlist in this activity
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (forceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh animation stops even when no playlist was produced.
                stopRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, because
                    // Enum.valueOf throws IllegalArgumentException for anything else; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING :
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
     * Receives the ringtone service's success and error broadcasts; neither result changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Keeps the list in step with the cache. Status changes and loaded cache files repaint the
     * rows, a deleted file from this playlist gets a toast, and error messages are shown as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // Tell the user if a downloaded file from this playlist was deleted
                String fromUri = intent.getStringExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri (fromUri);

                        if (index != -1) {
                            Toast.makeText (Podcast24876.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only refresh if it is the cache for this activity, or the default cache
                String fileName = intent.getStringExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the shared cache file and this podcast's own cache file trigger a refresh;
                // loads of any other file are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                                         fileName.equals("Podcast24876_cache.dat"))) {
                    refreshTask = new CacheRefreshTask();

                    if (refreshTask != null) {
                        refreshTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24876.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, and that
            // check also covers a null service.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Update the item icons for the new player state
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek bar position
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, or 0 when it is absent; the
                    // update is skipped while seekBar is null.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Error text replaces the title label through setStatusText, so it also survives
                // recreation.
                String errorText = intent.getStringExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setStatusText (errorText);
                }
            }
        }
    }

    /**
     * Brings the cache status of each playlist item in line with the files on the
     * device and with what the player is doing
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        /**
         * Runs on an AsyncTask worker thread and reads the cache service into a local once. It
         * returns whether any cache record changed, so onPostExecute knows whether to repaint, and
         * it changes nothing unless both a playlist and a bound cache exist.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            AudioCacheService cacheService = Podcast24876.this.cacheService;
            boolean modified = false;
            Playlist currentPlaylist = playlist;

            if (currentPlaylist != null && cacheService != null) {
                boolean keepFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is not on this playlist, items are compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() :
                                                                    AudioItem.empty();
                    int listSize = playlist.size();
                    modified = false;

                    // isCancelled is checked on each pass, so a cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A record marked available loses that mark when storage is
                                // unavailable or its file is missing. Example: after the file is
                                // deleted outside the app, the check fails and the record becomes
                                // unavailable.
                                if (cacheItem.available) {
                                    // The file may have been deleted outside the app
                                    if (!(keepFiles && isLocalFilePresent(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED record not marked available regains
                                    // availability when its file is found; otherwise it drops to
                                    // NONE, which makes the download choices appear again in the
                                    // menu.
                                    if (keepFiles && isLocalFilePresent(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads are started when downloads are allowed, for
                                // remote non-live items only.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload (item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record that is not the player's
                                    // current item becomes STOPPED. Example: after the player
                                    // moves from item A to item B, A's leftover PLAYING status is
                                    // set to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item's status follows the player
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // The current item's record follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; other player states
                                // leave it unchanged.
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus (uri, audioService.isStreaming() ?
                                                                CacheItem.CacheStatus.STREAMING :
                                                                CacheItem.CacheStatus.PLAYING);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus (uri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only file availability is reconciled; the continue
                    // statements skip records that need no change, so those records do not set
                    // modified.
                    int listSize = playlist.size();
                    modified = false;

                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available) {
                                    if (keepFiles && isLocalFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepFiles && isLocalFilePresent(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Runs on the main thread. A cancelled task never repaints, and a run that changed
            // nothing leaves the rows alone.
            if (!this.isCancelled()) {
                if (modified && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
