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
import android.content.res.AssetFileDescriptor;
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
 * Implements the adapter and row listener interfaces so that PlaylistAdapter can report row
 * clicks, context-menu requests and cache queries back to this activity; the adapter is built in
 * refreshAdapter with this activity passed in for those roles.
 */
public class Podcast24697 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Shared gate object; shouldShowAds asks it with the key "none" whether ads may appear on this
     * screen.
     */
    private static AndromoActivity.AdGate settingsHelper = new AndromoActivity.AdGate();
    /**
     * Item whose track info is being looked up. Context-menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to start the lookup, and showTrackInfo clears it.
     * onSaveInstanceState stores it as "GettingTrackInfo" so that a recreated activity knows a
     * lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running track-info lookup, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the track-info dialog; it is saved and restored with the bundle and applied
     * after layout in onPrepareDialog, so a rotated screen reopens the dialog at the same spot.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by track-info dialog 2. showTrackInfo fills them, onPrepareDialog shows or
     * hides each section by whether its field is empty, and all of them travel through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Passed to AppUtils.getAppName when building the fallback share text; -1 is its starting
     * value.
     */
    int selectedIndex = -1;
    /**
     * Last status or error message shown in the title view; it is kept so that onCreate can show
     * it again after the activity is recreated.
     */
    private String statusText;
    /**
     * Ringtone-style assignment waiting on permissions: the group (1 ringtone, 2 notification, 3
     * alarm, as in the context-menu groups) and the track index. Both must survive the confirm
     * dialogs and the round trip to the system settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Set by the two ServiceConnections once binding completes; both stay null until then, so
     * every use in this class checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list this screen shows. The audio service may hold the same playlist or a different one;
     * isSamePlaylist comparisons decide which commands reach the service and which only move this
     * local list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheInfo;
    /**
     * The binding flags are set when bindService is called, so onStart does not bind a second time
     * before onServiceConnected arrives. The bound flags are set on connection, and onStop clears
     * both pairs when it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Most recently started cache reconciliation task; a new one replaces the reference each time,
     * and onStop cancels whichever one it still holds.
     */
    private CacheSyncTask cacheTask;
    /**
     * A receiver field is non-null only while that receiver is registered: onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so each
     * one is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process; every receiver here is registered through
     * this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * View references. seekBar and titleView are dropped in onStop; currentTimeView and titleView
     * are looked up lazily with findViewById when first needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Content view of track-info dialog 2, inflated once in onCreateDialog and searched again on
     * each onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Refresh menu item whose action view is expanded to show that an expansion is running. It is
     * null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager (Playlist.isExpandable). It decides whether onCreate loads through the manager,
     * whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu expands the item later when this is set. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Static switch for the download entries in the episode context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single toast that is reused, so repeated repeat-mode taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int defaultSeekPosition = -536870913;
    private int defaultPlaybackFlags = -536870913;
    /**
     * Feature switches: the first three gate context-menu groups 1 to 3 (ringtone, notification,
     * alarm) and the share flags gate context-menu group 4 and the options-bar share item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareItemVisible = true;
    /**
     * Visibility phase of the blinking time view; the blinker flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity. Runnables posted to it run later on that
     * thread, which is how dialog changes are moved out of onPrepareDialog and lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * When true, the next chance that has both a playlist and a bound audio service plays track 0;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Last orientation reported by onPositionChanged, ignoring -1.
     */
    private int lastPosition;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and the audio service
     * consumes it, and then resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * True while track-info dialog 2 should be shown. The dialog's OK and cancel handlers clear
     * it, it is saved across recreation, and onCreate uses it to pick a maximum playlist age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set when the activity is handing over a retained instance for a configuration change,
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * URI compared against live-stream items by isNewHtml: a stream whose URI equals it skips the
     * network lookup and shows empty info. It is volatile so writes from any thread are seen by
     * readers on others; it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Connection to the audio service. On connect it reconciles this screen's playlist with the
     * service's, starts a cache sync and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service instance out of the binder; this cast only holds for an in-process
            // binder of type ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Reconciliation needs both sides. If the playlist is not built yet, refreshAdapter
            // does the auto-play later instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist or an empty one, it takes this screen's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // A sync is started here as well, because CacheSyncTask only updates play-state
                // statuses when audioService is non-null.
                cacheTask = new CacheSyncTask();

                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Auto-play wins over a pending refresh. Both flags are cleared here so
                // refreshAdapter does not start the same track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can now show "go to current track" based
            // on the connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service. It loads the cache files, attaches the service to the
     * adapter and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file and then merges the per-podcast one; onStart repeats
            // these two calls in the same order when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24697_cache.dat");

            // Marks the audio service active again if it is playing this playlist.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Gives the adapter the service so each row can show its download state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCache(cacheService);
            }

            cacheTask = new CacheSyncTask();

            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the snapshot is dropped and the adapter loses its cache, so rows stop
            // showing download state until the service reconnects.
            cacheBound = false;
            cacheInfo = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Timer callback that blinks the current-time view: each tick shows or hides it according to
     * blinkOn and then flips the flag, so ticks alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed-time text from the service position, then reschedules
     * itself one second later only while the service reports playing, so the loop ends on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means none is known: the bar gets -1 and the time reads
                    // "0:00" instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast24697.this.findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Hides refresh progress and clears progressVisible, so a later menu rebuild does not expand
     * the item again.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressVisible = false;
    }

    /**
     * Asks the playlist manager to save to the podcast's JSON file. The playlist itself is not put
     * in the intent; it is handed over through the static setCurrentPlaylist, which runs before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.action.SAVE", null,
                this,
                Podcast24697_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24697_playlist.json");
        Podcast24697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent as a service PendingIntent. The caller supplies a distinct request
     * code because Android treats PendingIntents whose intents differ only in extras as the same
     * one, so reusing a code could return an earlier intent for another track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService: the track index and player type, the playlist id
     * when a playlist is given, the manager's action prefix, the title only when it is non-empty,
     * and a nested PendingIntent that asks the playlist manager to load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24697_PlaylistManager.getActionPrefix());

        if (title != null && (!title.isEmpty())) {
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24697_PlaylistManager.createLoadIntent(context, "Podcast24697_playlist.json");
        int flags = 0;
        // The nested load intent gets its own fresh request code as well, for the same
        // PendingIntent-matching reason.
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent,
                flags);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return result;
    }


    /**
     * Builds share text. Only a non-empty title gets the parenthesised details, each present only
     * when non-empty and joined by ", ": album, artist, then the formatted date. Then a space and
     * the URI follow. For example, title "T", no album, artist "A" and a date give "T (A,
     * <formatted date>) <uri>". Without a title only the URI is used, and a null item gives an
     * empty string. The result is always wrapped in the listening_to format string.
     */
    private String buildTrackTitle(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            // The parsed Date is used without a null check, so any non-empty date
                            // field has to parse.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }

                result = title + item.uri;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the callers here pass one day (86,400,000) or 0. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.action.LOAD", null,
                this,
                Podcast24697_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24697_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK/Cancel confirmation. Both buttons share one click listener, which tells them apart by the
     * "which" argument; back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Delivers a track-info result. The task and pending item are cleared at once, so state saved
     * after this point does not restart the lookup. The dialog swap is posted to the handler,
     * which closes progress dialog 3 and opens info dialog 2 on the handler's thread whatever
     * thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast24697.this.removeDialog(3);

                    String shoutcast;

                    // The info counts only when it is non-null and is not the same object as
                    // TrackInfo2.empty(); that is an identity comparison, not an equality test.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a non-empty song title the dialog title becomes the item title, two
                        // line separators, then the song, for example "Sermon 3", a blank line,
                        // "Live Set"; otherwise it is the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // The listener and bitrate lines are joined with the platform line
                        // separator; the online flag chooses between the online and offline status
                        // strings.
                        shoutcast = Podcast24697.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + Podcast24697.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + Podcast24697.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + Podcast24697.this.getString(R.string.metadata_max_listeners, info.maxListeners) + nl + Podcast24697.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so new info opens at the top instead of where a
                    // previous dialog was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast24697.this.showDialog(2);
                    Podcast24697.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then stores its enum name under
     * "REPEAT_MODE" in a private preferences file with a synchronous commit. A toast appears only
     * for a non-empty message, so the options-menu paths, which pass null, change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // Creates the shared toast lazily; later calls only change its text and show it
                // again.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * A row tap opens the episode screen for that index with CLEAR_TOP, so an existing episode
     * screen above this one is reused. The playlist is shared through the manager's static holder,
     * and the launch is passed to AdLoader.showInterstitial wrapped in an IntentLauncher instead
     * of being started directly. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast24697_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast24697_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Remembers the latest orientation, ignoring -1.
     */
    @Override
    protected final void onPositionChanged(int newOrientation, int oldOrientation) {
        if (newOrientation != -1) {
            lastPosition = newOrientation;
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && (!html.equals(lastBadHtml));
    }

    /**
     * Builds the per-episode context menu. Each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected decodes. The cache-dependent entries
     * appear only while the cache service is bound; share is added independently of them.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean playing;

                // A remote, non-live item that is not cached gets the download and stream choices;
                // every other item goes to the simpler play/pause/stop/delete branch.
                if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. For example, status NONE gives both download
                        // entries; STREAMING gives "download" only, because "download and play" is
                        // also hidden while streaming.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (isDownloading) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Here "playing" means this playlist is the service's playlist and the index
                    // is its current track, not that audio is running.
                    playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (playing && audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track while it plays or is paused, and rewind
                    // appears when its live position is past 0. For any other track, rewind
                    // depends on a saved progress value above 0 in the cache.
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int knownPosition = cacheService.getProgress(item.uri);
                        boolean canSeek = knownPosition > 0;

                        if (canSeek) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads the playback state from the local playlist, not the
                    // service: play unless this is the current track and it is Playing, pause
                    // while Playing or Preparing, stop unless Stopped, and delete when the file is
                    // cached.
                    playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!playing || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (playing) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int knownPosition = cacheService.getProgress(item.uri);
                        boolean canSeek = knownPosition > 0;

                        if (canSeek) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null && cacheService.isCached(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid index while sharing is enabled, whether or not the
            // cache service is bound.
            if (shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24697_activity_title);
    }

    /**
     * Ads appear only when the shared gate allows them for key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return settingsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Besides the base ads, loads the banner into the content ad layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches context-menu choices by group id, with the item id as the track index; an id of
     * -1 goes straight to the base class. Every handled group returns true even when its guard
     * skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            AudioItem selectedItem;
            Intent downloadIntent;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the system write-settings permission. If it is already
                // granted, the storage-permission step follows at once; otherwise the settings
                // request resumes in onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // Shares the text built by buildTrackTitle. If that text is empty, the app
                        // name is shared inside the listening_to string instead; a missing
                        // playlist or item only shows an error toast.
                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String trackTitle = buildTrackTitle(selectedItem);
                                String subject = trackTitle.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex)) : trackTitle;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // pendingItem has to be set before showDialog(3), because
                            // onPrepareDialog for that dialog reads it to start the lookup.
                            pendingItem = selectedItem;
                            this.showDialog(3);
                        }
                    }

                    break;
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        // Download-and-play is limited to remote, non-live items. The play
                        // PendingIntent is handed to the cache service, directly when it is bound
                        // or inside a DOWNLOAD intent with the autoplay extras when it is not.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent intent = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);

                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, intent);
                                } else {
                                    downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
                                    this.startService(downloadIntent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24697");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        // Plain download: a direct call when the cache service is bound, otherwise
                        // a DOWNLOAD intent with autoplay set to false that starts the service.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.startDownload(selectedItem.uri, false);
                            }
                        }
                    }

                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;
                case 14:
                // Stream and play both go through playTrack.
                case 15:
                    playTrack(index);
                    Analytics.logEvent("Podcast", "Play", "Podcast24697");
                    break;
                case 16:
                    // Pause and stop reach the service only when the chosen row is its current
                    // track in this same playlist. Player type and active state are set before the
                    // command intent is sent.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }

                    break;
                case 18:
                    // Rewind. For the service's current track it seeks to 0 and also resets the
                    // saved progress; for any other track it only resets the saved progress, which
                    // needs the cache service. The flag becomes 1 only when one of these happened,
                    // and only then is the list redrawn.
                    if (audioService != null && playlist != null) {
                        byte dontShowUiNotifications = 0;
                        boolean sendingToRemotePlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (sendingToRemotePlayer) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            dontShowUiNotifications = 1;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            dontShowUiNotifications = 1;
                        }

                        if (dontShowUiNotifications != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    // Delete goes to the bound service directly, or as a DELETE intent that starts
                    // it.
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (cacheService == null) {
                                downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(downloadIntent);
                            } else {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }

                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Starts a track. It moves the local cursor to the index, reads the item through the adapter,
     * and needs both that item and the audio service. The service gets this playlist and a PLAY
     * intent; any saved progress of 0 or more is added as SEEK_TO, so playback resumes where it
     * stopped. The same intent is used to bind if the service is not bound.
     */
    private void playTrack(int index) {
        final Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                int knownPosition = cacheService.getProgress(item.uri);

                if (knownPosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", knownPosition);
                }
            }

            this.startService(intent);
            // The title view is looked up again the next time status text is shown.
            titleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets up the list, restores the dialog and status state, reads the auto-play request, and
     * then obtains the playlist: through the manager, built from resources, or, while the manager
     * is busy, by waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24697_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // No adapter is set here; refreshAdapter creates one once a playlist exists.
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;

        // Restores the track-info fields and menu flags saved by onSaveInstanceState.
        if (icicle != null) {
            this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");

            // A saved pending lookup counts as showing info for choosing the playlist age below.
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");

            // Shows the last status or error message again.
            if (statusText != null) {
                showStatusText(statusText);
            }

            this.progressVisible = icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            // Index of a track to start automatically once both the playlist and the service are
            // ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is neither loading nor expanding, this screen starts the work; otherwise
        // it waits for the manager's broadcast and only restores the flags.
        if (!Podcast24697_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24697_track_types, R.array.Podcast24697_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // The maximum age is one day, 24*60*60*1000 = 86,400,000 ms, normally; it is 0
                // while track info is shown or pending.
                if (!this.showingTrackInfo && !showTrackInfo) {
                    maxAge = 24L * 60 * 60 * 1000;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The concatenation gives the path
                // "Podcast24697/podcast_playlist_407387_214224_24697"; expandPlaylist builds the
                // same path.
                expander.path = "Podcast24697" + '/' + "podcast_playlist" + '_' + "407387" + '_' + "214224" + '_' + "24697";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24697_track_files, R.array.Podcast24697_track_titles, R.array.Podcast24697_track_descriptions, R.array.Podcast24697_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                // The playlist is built synchronously from resource arrays with repeat off and the
                // adapter is created at once, so no manager broadcast is involved on this path.
                tracks.shuffleMode = this.getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts" + '.' + "Podcast24697" + '_' + "Episode";
                playlist = tracks.build();
                this.refreshAdapter();
            }
        } else {
            // Only on first creation; after recreation the restored bundle already holds these
            // flags.
            if (icicle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Podcast24697_track_types, R.array.Podcast24697_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            // An expansion already running shows refresh progress, or records it for when the menu
            // exists.
            if (Podcast24697_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track-info dialog, built around a view inflated
     * once and kept for onPrepareDialog, whose OK and cancel both clear showingTrackInfo. Id 3 is
     * an indeterminate progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; with no task running the
                        // cancel does nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Podcast24697.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it fills each section from the saved
     * fields; for dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item = null;

        switch (id) {
            case 2:
                // Each of the five sections follows one rule: a heading, a divider line and a text
                // view that are all visible when the field is non-empty and all GONE when it is
                // null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title;
                    View heading;
                    View line;
                    TextView view;

                    title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        // A null or empty title is replaced by the "no title" string instead of
                        // being hidden.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Podcast24697.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // Chooses the lookup for the pending item: a live stream with a new URI uses
            // Downloader; a live stream whose URI equals lastBadHtml gets empty info at once; an
            // asset file uses AssetInfoTask; any other file uses RemoteInfoTask. All of them
            // report back through showTrackInfo.
            case 3:
                if (pendingItem != null) {
                    item = pendingItem;

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final AudioItem liveItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(liveItem, info);
                                }
                            };
                            Downloader downloader = new Downloader(callback);
                            infoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        final AudioItem fileItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(fileItem, info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;

                            try {
                                String itemUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetUri;

                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + itemUri;
                                } else {
                                    assetUri = itemUri;
                                }

                                AssetFileDescriptor assets = getAssets().openFd(assetUri);
                                assetInfoTask.execute(assets);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(fileItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast24697.this.removeDialog(3);
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    /**
     * Shows share as a bar action with its icon, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                int itemId = 2;
                item.setShowAsAction(itemId);

                // setShowAsAction(2) is applied a second time and the icon is set.
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Handles the options menu; any item not marked handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean trackShown = false;

                // Opens the episode screen only when the service is playing this playlist and it
                // has a current index; otherwise a "no current track" toast appears.
                if (playlist != null && audioService != null) {
                    boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (trackIsPlaying && index != -1) {
                        Intent intent = new Intent(this, Podcast24697_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast24697_PlaylistManager.setCurrentPlaylist(playlist);
                        this.startActivity(intent);
                        trackShown = true;
                    }
                }

                if (!trackShown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            // The shuffle items leave the result false, so the base class receives them.
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // Menu repeat choices need a playlist and pass no message, so no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                result = true;
                break;
            // Share text prefers the active service: its now-playing text (skipped when it equals
            // the no_track string) followed by the current item's URI. Without an active service
            // it falls back to the local current item, and finally to the app name.
            case R.id.share:
                String shareText = "";
                String mediaTitle = "";

                if (audioService != null && audioService.isActive()) {
                    mediaTitle = audioService.getNowPlayingText();

                    if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, mediaTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackTitle(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.selectedIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                result = true;
                break;
            // The scroll position is saved before the list is replaced by the expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24697");
                result = true;
                break;
            case R.id.preferences:
                Intent intent_pref = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent_pref);
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * "Go to current track" is visible only while the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

        if (currentTrackItem != null) {
            boolean trackIsPlaying = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            currentTrackItem.setVisible(trackIsPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll and playback cursor every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return to an expandable playlist, the ad state is reset and the manager's last status
     * decides the next step: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24697_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when non-null. The scroll offset is read from the live
     * dialog view and written only while the dialog is showing; when it is absent, onCreate's
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding. The cache
     * service is both started and bound, so it keeps running after onStop unbinds; if it is still
     * bound from before, its cache files are selected and merged again. It then registers any
     * receiver that is not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read fresh on each start, so preference changes take effect on return.
        playerMode = PodcastPreferences.getPlayMode(this);
        Intent boundIntent;

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            boundIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            boundIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(boundIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            boundIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            this.startService(boundIntent);
            this.bindService(boundIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24697_cache.dat");
        }

        IntentFilter filter;

        // Cache events: download finished, status change, already cached, deleted, cache file
        // loaded, cancelled and error.
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            // Audio events: state, now-playing text, position, track change and error.
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager events: loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Tears down in this order: save the expandable playlist unless the manager is saving or
     * expanding; cancel the sync task; unbind audio; detach the cache from the adapter; request a
     * cache save; unbind the cache; unregister all receivers; drop views; collapse the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24697_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            this.unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
        }

        // Runs before cacheService is set to null below, so the save request still receives the
        // service reference.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Cancels any running track-info lookup and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Player buttons. Play hands this playlist to the service and starts the current index, or 0
     * with no playlist. Previous and next go to the service when it plays this playlist; otherwise
     * they only move the local cursor and redraw. The repeat indicator cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            boolean isPlayingThisPlaylist;

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int track_index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track_index);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24697");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pause_intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    this.startService(pause_intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stop_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    this.startService(stop_intent);
                }
            } else if (id == R.id.prev) {
                isPlayingThisPlaylist = this.isPlayingThisPlaylist();

                if (isPlayingThisPlaylist) {
                    Intent previous_intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

                    this.startService(previous_intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                isPlayingThisPlaylist = this.isPlayingThisPlaylist();

                if (isPlayingThisPlaylist) {
                    Intent next_intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    this.startService(next_intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playOrder = this.getPlayOrder();

                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode nextRepeatMode;
                String message;

                switch (repeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        setRepeatMode(nextRepeatMode, message);
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        setRepeatMode(nextRepeatMode, message);
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        setRepeatMode(nextRepeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Remembers the text so it survives recreation, and shows it in the title view when the view
     * exists.
     */
    private void showStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Second step of a ringtone-style assignment. It records what is pending, then either explains
     * and asks for storage permission (the rationale dialog's OK requests it), asks directly, or,
     * when permission is already granted, assigns at once. The request code is the group 1 to 3,
     * so onRequestPermissionsResult can recover the choice. Groups map to setAudioAs types as 1 to
     * 1, 2 to 2 and 3 to 4.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionGroup = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // In DialogInterface, -1 is the positive button and -2 the
                                // negative one; only OK goes on to the system permission request.
                                switch (which) {
                                    case -2:
                                        Podcast24697.this.pendingPermissionGroup = -1;
                                        Podcast24697.this.pendingTrackIndex = -1;
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(Podcast24697.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24697.this.pendingPermissionGroup);
                                        break;
                                    default:
                                        Podcast24697.this.pendingPermissionGroup = -1;
                                        Podcast24697.this.pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast24697.this.pendingPermissionGroup = -1;
                                Podcast24697.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    this.setAudioAs(trackIndex, 1);
                    break;
                case 2:
                    this.setAudioAs(trackIndex, 2);
                    break;
                case 3:
                    this.setAudioAs(trackIndex, 4);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * The request code is the group from ensureStoragePermission; a granted first result (0)
     * assigns the pending track with the matching type. The pending state is cleared after every
     * result, including codes meant for the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionGroup = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step of a ringtone-style assignment. It records the pending choice and asks for
     * confirmation; OK opens the system write-settings screen for this package with request code
     * 50, whose result comes back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionGroup = type;
        pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast24697.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the permission is checked again. If granted and both pending
        // values are still set, the flow goes on to the storage step; if not granted, the pending
        // choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionGroup, pendingTrackIndex);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retValue = Settings.System.canWrite(this);
        }

        return retValue;
    }


    /**
     * Sends a track to SetRingtoneService as a ringtone (1), notification (2) or alarm (4). This
     * requires mounted external storage, a playlist, a valid index and a non-live item; each
     * failure shows its own toast. The service gets the item, the playlist folder and the type.
     */
    private void setAudioAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 also needs isOnWifi to return true; types 2 and 4 skip that
                        // check. For example, a ringtone request on a device whose telephony
                        // reports no phone type shows the "unable to set ringtone" toast.
                        boolean canSet = isOnWifi() || type != 1;

                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE; it
     * returns true in every other case, including when no manager is returned.
     */
    private boolean isOnWifi() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the setAudioAs type to a display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, including 3, throws IllegalArgumentException, and setAudioAs only passes 1,
     * 2 or 4.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                resourceId = R.string.alarm_sound;
        }

        return this.getString(resourceId);
    }

    /**
     * True when the service holds this same playlist; several commands use this to decide between
     * sending to the service and only moving the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Copies the field to a local once, so the null check and the path lookup use the same
     * reference; CacheSyncTask calls this from a background thread while onStop can set the field
     * to null.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Publishes a playlist built with the same path and settings as the resource path, then asks
     * the manager to expand it from the four resource arrays and save it afterwards, and shows
     * refresh progress. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Podcast24697_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24697" + '/' + "podcast_playlist" + '_' + "407387" + '_' + "214224" + '_' + "24697";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts" + '.' + "Podcast24697" + '_' + "Episode";
        Playlist newPlaylist = expander.build();
        Podcast24697_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24697_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24697_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24697_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24697_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24697_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache, restores the scroll, and then consumes auto-play or a pending refresh when the
     * service is known.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24697);
                recyclerView.setAdapter(adapter);
            } else {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);

                if (cacheService != null) {
                    ((PlaylistAdapter) adapter).setCache(cacheService);
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                    // The && binds tighter than the ||: the track plays when the service is
                    // stopped, or when it is paused on a different playlist. A paused service on
                    // this same playlist is left alone, and so is a playing one.
                    if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                        playTrack(autoPlayTrack);
                    }

                    // Auto-play is consumed even when the condition skipped it, so it never fires
                    // later.
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending, the method returns without touching
                    // refreshPending.
                    return;
                }

                refreshPending = false;
            }
        }

    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist no longer matches this screen's, the new list is
                // adopted only if it is the same playlist, so another podcast's playback is never
                // replaced.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Re-finds the service's current track in the new list: first by the same
                    // index when the item there is the same, then by item, then by URI. For
                    // example, if the service is on index 3 and a new episode is inserted at the
                    // top, index 3 holds a different item, indexOf returns 4, and the cursor moves
                    // to 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the new list shows the right state per
                // row.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shuffle mode applied to every playlist this activity builds or adopts from the manager.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the first row saved under "listIndex" in this activity's own preferences file,
     * defaulting to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is used; -1, when no row is completely visible or the
            // list is empty, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current index are stored with the scroll
                    // position when a playlist exists, and committed synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Shows refresh progress. If the menu item exists it is expanded now and progressVisible is
     * cleared; otherwise progressVisible stays true so onCreateOptionsMenu expands the item once
     * it is built.
     */
    private void showRefreshAction() {
        boolean visible = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            visible = false;
        }

        progressVisible = visible;
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this screen's playlist: a
     * state change redraws the list, a position update moves the seek bar and time text, and an
     * error message becomes status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Podcast24697.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                boolean playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0) == 2;

                RecyclerView.Adapter adapter = Podcast24697.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only touched while it is set; onStop drops it to null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Podcast24697.this.findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        if (errorMessage != null) {
                            Podcast24697.this.showStatusText(errorMessage);
                        }
                    }

                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started; it is registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Adopts playlists published by the manager. LOADED and EXPANDED both take the manager's
     * current playlist, reset repeat to OFF, apply the shuffle mode, sync it into the service and
     * refresh the list; LOADED also saves it again. NOT_LOADED starts an expansion, and ERROR with
     * status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, because it compares the service
                // against the old list: true when the service has no playlist or the same one.
                boolean playlistWasPlaying = Podcast24697.this.audioService != null && (Podcast24697.this.audioService.getPlaylist() == null || Podcast24697.this.audioService.getPlaylist().isSamePlaylist(Podcast24697.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Podcast24697.this.getPlayOrder();
                Playlist newPlaylist = Podcast24697_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Podcast24697.this.playlist = newPlaylist;
                    Podcast24697.this.playlist.repeatMode = repeatMode;
                    Podcast24697.this.playlist.shuffleMode = shuffle;
                    Podcast24697.this.syncServicePlaylist(Podcast24697.this.playlist);
                    Podcast24697.this.refreshAdapter();
                    Podcast24697.this.savePlaylist();

                    // When the service was idle or on this playlist, it is handed the new instance
                    // directly, after syncServicePlaylist.
                    if (playlistWasPlaying) {
                        Podcast24697.this.audioService.setPlaylist(Podcast24697.this.playlist);
                        Podcast24697.this.audioService.playerType = 2;
                    }

                    Podcast24697.this.supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast24697.this.expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = Podcast24697.this.audioService != null && (Podcast24697.this.audioService.getPlaylist() == null || Podcast24697.this.audioService.getPlaylist().isSamePlaylist(Podcast24697.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Podcast24697.this.getPlayOrder();
                Playlist newPlaylist = Podcast24697_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Podcast24697.this.playlist = newPlaylist;
                    Podcast24697.this.playlist.repeatMode = repeatMode;
                    Podcast24697.this.playlist.shuffleMode = shuffle;
                    Podcast24697.this.syncServicePlaylist(Podcast24697.this.playlist);
                    Podcast24697.this.refreshAdapter();

                    if (playlistWasPlaying) {
                        Podcast24697.this.audioService.setPlaylist(Podcast24697.this.playlist);
                        Podcast24697.this.audioService.playerType = 2;
                    }

                    Podcast24697.this.supportInvalidateOptionsMenu();
                }

                // Expansion has finished, so the refresh progress is hidden even when no playlist
                // was published.
                Podcast24697.this.collapseRefreshAction();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast24697.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Reacts to cache service broadcasts: a status change redraws the list, a deletion of an
     * episode in this playlist shows a toast, loading either cache file starts a fresh sync and
     * redraw, and an error with a message shows it as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast24697.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String uri;
                String filename;

                if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    boolean matchedPlaylist;
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                        uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                        if (uri != null && uri.length() > 0 && Podcast24697.this.playlist != null) {
                            matchedPlaylist = Podcast24697.this.playlist.indexOfUri(uri) != -1;

                            if (matchedPlaylist) {
                                Toast.makeText(Podcast24697.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                        filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                        // Only the two cache files this screen selects and merges trigger a
                        // resync.
                        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24697_cache.dat"))) {
                            Podcast24697.this.cacheTask = Podcast24697.this.new CacheSyncTask();

                            if (Podcast24697.this.cacheTask != null) {
                                Podcast24697.this.cacheTask.execute();
                            }

                            RecyclerView.Adapter adapter = Podcast24697.this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast24697.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                    if (uri != null && uri.length() > 0 && Podcast24697.this.playlist != null) {
                        Podcast24697.this.playlist.indexOfUri(uri);
                    }
                }
            }

        }
    }

    /**
     * Background pass that keeps cache statuses consistent with storage and playback, returning
     * whether anything changed so onPostExecute can redraw. It reads the activity's playlist and
     * services from the worker thread, and each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean modified = false;
            final AudioCacheService cache = Podcast24697.this.cacheService;

            // Nothing is reconciled without both a playlist and a cache service; the result is
            // then false.
            if (Podcast24697.this.playlist != null && cache != null) {
                boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                if (Podcast24697.this.audioService != null) {
                    // With the service known, each item's availability is checked against its
                    // file, queued downloads are restarted, stale play states are reset, and the
                    // current item's status is set from the service.
                    boolean playlistWasPlaying = Podcast24697.this.playlist.isSamePlaylist(Podcast24697.this.audioService.getPlaylist());
                    // When the service is not on this playlist, each item is compared with
                    // AudioItem.empty() instead of a real current item.
                    AudioItem itemPlaying = playlistWasPlaying ? Podcast24697.this.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = Podcast24697.this.playlist.size();

                    for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                        AudioItem item = Podcast24697.this.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(itemPlaying);

                            if (cache.isCached(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                // Availability follows the file: an available entry whose file is
                                // gone, or whose storage is unmounted, becomes unavailable. An
                                // unavailable DOWNLOADED entry becomes available when its file
                                // exists and is reset to NONE when it does not.
                                if (cacheItem.available) {
                                    if (!(externalStorageMounted && Podcast24697.this.cachedFileExists(cacheItem.fileName))) {
                                        cache.setAvailable(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageMounted && Podcast24697.this.cachedFileExists(cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued downloads restart only when downloading is allowed and
                                // the item is remote and not live.
                                if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.startDownload(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistWasPlaying || !playing)) {
                                    cache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while audio
                            // runs, depending on isStreaming, and PAUSED when paused; in any other
                            // state it is skipped unchanged.
                            if (playlistWasPlaying && playing) {
                                AudioCacheService service;
                                CacheItem.CacheStatus status;

                                if (Podcast24697.this.audioService.isPlaying()) {
                                    if (Podcast24697.this.audioService.isStreaming()) {
                                        service = cache;
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = cache;
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!Podcast24697.this.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = cache;
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                service.setStatus(uri, status);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-availability rules run; play states
                    // are left alone.
                    int itemCount = Podcast24697.this.playlist.size();

                    for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
                        AudioItem item = Podcast24697.this.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (cache.isCached(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                if (cacheItem.available) {
                                    if (externalStorageMounted && Podcast24697.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cache.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (externalStorageMounted && Podcast24697.this.cachedFileExists(cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                // Reached only when one of the availability changes above was
                                // made.
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // The list is redrawn only for a finished, uncancelled pass that changed something
            // while the view still exists.
            if (!this.isCancelled() && modified && Podcast24697.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24697.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
