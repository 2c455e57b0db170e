/*
 * Shows one podcast's episodes in a RecyclerView and controls their playback, downloads, sharing,
 * ringtone setting and a track-info dialog. The playlist comes from a playlist-manager service.
 * The activity asks for it with LOAD, EXPAND or SAVE start intents, receives it through local
 * broadcasts, keeps it in `playlist` and hands it to the bound audio service. onStart binds the
 * audio and cache services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them again, so any callback may run while audioService or cacheService is null.
 * After each service connection or cache load, a background CacheSyncTask checks cache entries
 * against files on storage and against the service's playback state, then refreshes the list.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's row-click,
 * context-menu and cache callback target; the adapter is built with `this` in those roles.
 */
public class Podcast24715 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so the switch is shared by every instance; onCreateItemContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static gate that shouldShowAds consults with the key "none" each time the base activity asks
     * whether to show ads.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Last status text set on the track title view; saved under "StatusText" and applied again in
     * onCreate so an error message survives rotation.
     */
    private String statusText;

    /**
     * Filled from the binder in audioConnection and cleared in onDestroy; it is null until the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from cacheConnection's connect until disconnect or onStop; onStart uses it with
     * cacheBinding to avoid binding twice.
     */
    private boolean cacheBound;

    /**
     * Set when a cache bind is requested and cleared in onStop, so onStart does not issue a second
     * bind while the first is still pending.
     */
    private boolean cacheBinding;

    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the most recently started sync task; onStop cancels only the task held here.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * The track-info fields below are the content of dialog 2. prepareTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState/onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is in progress; non-null while dialog 3 is waiting and saved as
     * "GettingTrackInfo" so a recreated activity still shows track info.
     */
    AudioItem infoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and each
     * result callback clears it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item uri by isHtmlChanged to decide whether a live-stream lookup is
     * started; volatile so a value written on another thread is seen here.
     */
    volatile String lastHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onCreate loads, onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Asks for playback of track 0 once both the playlist and the audio service exist; refreshList
     * or the audio connection clears it after acting.
     */
    private boolean resumePending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress while the playlist expands; null when the
     * menu has no refresh action or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * True when progress was asked for before refreshItem existed; saved as
     * "StartProgressWhenActionReady" so onCreateOptionsMenu can start the indicator later.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh action in the options menu; set in onCreate when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog skips filling when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last track index reported through onPositionChanged other than -1.
     */
    private int sessionTrack;
    /**
     * Passed to AppUtils.getAppName to build the share text when no track text is available.
     */
    int fallbackIndex = -1;
    /**
     * Ringtone kind (1, 2 or 3) of the pending set-as-sound request, or -1 when none is pending;
     * it survives the settings and permission round trips.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that the pending set-as-sound request applies to, or -1; cleared together with
     * permissionRequestCode after every outcome.
     */
    private int permissionTrack = -1;
    /**
     * Replaced in onStart with the mode stored in PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created once in setRepeatMode and reused, so quick repeat taps change the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    private int startFlags = -536870913;
    private int stopFlags = -536870913;
    /**
     * True only between audioConnection's connect and onStop or disconnect; playTrack binds again
     * when it is false.
     */
    private boolean audioBound = false;
    /**
     * Set when an audio bind is requested so onStart does not request another before the
     * connection arrives.
     */
    private boolean audioBinding = false;
    /**
     * Context-menu actions 1, 2 and 3 do nothing unless their flag is set; all three start false.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * Controls the per-track Share entry of the context menu and whether action 4 runs.
     */
    private boolean showShare = true;
    /**
     * When true the toolbar share item is shown as an action; otherwise it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility used for the next blink tick; it is flipped after every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the thread that constructs it, so posted runnables run there;
     * used to remove and show dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track named by the "AutoPlayTrack" extra of the launching intent, or -1; it is played once,
     * by whichever of audioConnection and refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this activity's playlist with the one the audio service already holds, then starts
     * a cache sync and any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is the app's ServiceBinder; the service is read through its serviceRef,
            // and the result may be null, which the check below allows for.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;

            // With no playlist yet, nothing is reconciled; the PLAYLIST_LOADED or EXPANDED
            // broadcast later hands the playlist over through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service plays this playlist (adopt its copy), the service has
                // no tracks (give it ours), or it plays another non-empty playlist (leave it
                // untouched).
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the list show the service's
                        // current index and playback state instead of a separately loaded copy.
                        playlist = servicePlaylist;

                        // Player type 2 is set on each handover to the service in this activity
                        // and also goes as the PLAYER_TYPE extra of play intents.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A null or empty service playlist is replaced with ours, so the play buttons
                    // work straight away.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The sync needs both the playlist and the service, so it runs again here even if
                // the cache connection already started one.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A requested autoplay track wins over a plain resume; both flags are cleared so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-checks whether "go to current
            // track" should be visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    /**
     * Attaches the audio cache service to the list adapter and starts a cache sync once connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this podcast's own cache file is loaded and
            // merged; onStart makes the same two calls in this order when already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24715_cache.dat");

            // Marks the audio service active again when it is playing this activity's playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Rows then show download and progress status from the live service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCache(cacheService);
            }

            // Runs the file and status sync as soon as cache data is reachable; CacheSyncTask does
            // nothing while playlist is still null.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // The snapshot and adapter cache are dropped so rows stop reading status from a
            // service that is gone.
            cacheBound = false;
            cacheSnapshot = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick applies timeBlinkVisible and then flips it. The flag starts false, so the first
     * tick hides the elapsed time, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens without both a service and a seek bar, and then no further update is
            // scheduled either.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service reports none; the bar gets that value and the
                // text shows "0:00" instead of a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling only while playing lets the loop end by itself on pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast24715.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Collapses the refresh action view and clears the deferred flag, so a later
     * onCreateOptionsMenu will not start progress again.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager to write the playlist to its JSON file. The playlist itself goes
     * through the manager's static setter; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.action.SAVE", null, this, Podcast24715_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24715_playlist.json");
        Podcast24715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent for the audio service; the caller gives a fresh request code, because
     * PendingIntents that differ only in extras count as the same one when their request codes
     * match.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        final Intent intent = Podcast24715.buildPlayIntent(context, playlist, trackIndex, title);
        // Flags 0 means an existing matching PendingIntent is returned as it is rather than
        // updated.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service naming the track, player type, playlist id and
     * manager action prefix, plus an optional title.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        // Without a playlist the intent carries no PLAYLIST_ID and the service must go by the
        // other extras.
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24715_PlaylistManager.getActionPrefix());
        // The title extra is left out when it is null or empty rather than sent as "".
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // The load intent for the saved playlist file travels inside the play intent as a
        // PendingIntent, under its own fresh request code.
        Intent loadIntent = Podcast24715_PlaylistManager.createLoadIntent(context, "Podcast24715_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds "Title (artist, album, date) uri" and wraps it in the listening_to string. For
     * example title "Hope", no artist, album "Psalms", no date gives "Hope (Psalms) " followed by
     * the uri. Without a title the bare uri is used, and with neither the empty string is wrapped.
     */
    private String describeTrack(final AudioItem item) {
        String text = "";
        String trackTitle;
        // The assignment inside the condition makes trackTitle the working buffer; only a
        // non-empty title takes this branch.
        if (item != null && (trackTitle = item.title) != null && trackTitle.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String published = item.date;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean havePublished = published != null && published.length() > 0;
            // Brackets are added only when at least one of artist, album and date is present; with
            // none, the title is followed directly by the uri.
            if (haveArtist || haveAlbum || havePublished) {
                trackTitle += " (";
                if (haveArtist) {
                    trackTitle += artist;
                    if (haveAlbum) {
                        trackTitle += ", " + album;
                    }
                    if (havePublished) {
                        // The stored date string is parsed and formatted as an abbreviated date
                        // for the current locale.
                        Date date = DateParser.parse(published);
                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveAlbum) {
                    trackTitle += album;
                    if (havePublished) {
                        Date date = DateParser.parse(published);
                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (havePublished) {
                    Date date = DateParser.parse(published);
                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                trackTitle += ")";
            }
            // trackTitle is non-empty here because the branch required a title, so a space always
            // separates it from the uri.
            if (trackTitle.length() > 0) {
                trackTitle += " ";
            }
            trackTitle += item.uri;
            text = trackTitle;
        } else if (item != null && (trackTitle = item.uri) != null && trackTitle.length() > 0) {
            text = item.uri;
        }
        // Every result, even the empty case, passes through the listening_to format.
        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAge is sent as
     * MAX_AGE_MILLISECS, and onCreate passes either 0 or one day.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.action.LOAD", null, this, Podcast24715_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24715_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener that switches on the button id; back or an outside touch
     * goes to cancelListener instead, so callers reset their state in both places.
     */
    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Turns a finished lookup into dialog 2: removes the progress dialog, fills the track-info
     * fields and shows the info dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing these first marks the lookup as finished, so onSaveInstanceState no longer
        // saves infoItem.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the activity's thread after
            // the caller returns, including when the caller is onPrepareDialog.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact shared
                    // instance or null counts as "no info"; these show just the item title.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // A song title is put under the item title after a blank line: item
                        // "Station" with song "Tune" gives "Station", a blank line, then "Tune".
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        // The stream status block has five lines: online or offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // These three fields are always blank from this path, so onPrepareDialog hides
                    // the artist, album and year sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    Podcast24715.this.isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml; while lastHtml is null, any
     * non-null uri counts as changed.
     */
    private boolean isHtmlChanged(final String html) {
        return html != null && !html.equals(lastHtml);
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
        // Type and track are stored before any dialog or system prompt, because the rationale
        // dialog and onRequestPermissionsResult read them later.
        permissionRequestCode = ringtoneType;
        permissionTrack = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; OK then
            // makes the system request with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, so the answer
                                // arrives in onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast24715.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Permission is already held: the code is mapped to a RingtoneManager type and saved
            // at once. Code 3 maps to TYPE_ALARM, whose value is 4, which is why the code is not
            // passed through as it is.
            switch (ringtoneType) {
                case 1:
                    saveToRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveToRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveToRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow on this path.
            permissionRequestCode = -1;
            permissionTrack = -1;
        }
    }

    /**
     * The view is looked up lazily; playTrack and onStop clear trackTitleView so the next call
     * finds the current view again.
     */
    private void setStatusText(final String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Looks the elapsed-time view up lazily, as setStatusText does, and does nothing if the layout
     * has no such view.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping the service's current
     * track. If the service plays a different podcast, it returns without touching the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the old one, no index work is needed;
                // otherwise the new list must be the same playlist or the service is left alone.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when the new list holds the same item at
                    // that index; otherwise the current item is looked up by identity, then by
                    // uri. Example: service at index 3 playing uri X, new list has X at 5, so the
                    // index becomes 5.
                    int position = audioPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1, or one beyond the new list, leaves the new playlist's
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playing or paused state so the list shows it straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Explains why the system write-settings screen is needed, then opens it on OK; the pending
     * type and track are kept for onActivityResult.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrack = trackIndex;
        String format = getString(R.string.write_settings_permission_request);
        showConfirmDialog(format, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app only.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        // Request code 50 is the one onActivityResult checks to continue with the
                        // storage permission step.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        });
    }

    /**
     * Checks storage, playlist and item, then hands the item, its folder and the RingtoneManager
     * type to SetRingtoneService; each failed check shows a toast instead.
     */
    private void saveToRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index gives null and ends in the "could not get item" toast rather
                // than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams cannot be saved as a sound; the toast names the requested kind
                    // through ringtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the file work; its RINGTONE_SET or ERROR broadcast is
                        // received by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one track: sets the playlist cursor, hands the playlist to the service and sends a
     * play intent, resuming from the cache's saved progress when there is one.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The cursor moves even if playback cannot start below, so the list highlights the
            // chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item is taken from the adapter; with no adapter yet, item stays null and nothing
            // is played.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The action string and class come from the bound service, so the intent goes to that
            // same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO; a negative value means none
                // and the track starts from its beginning. Example: progress 90000 becomes SEEK_TO
                // 90000.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so setStatusText looks the title view up again.
            trackTitleView = null;
            // The play intent is reused to bind, so a service that was unbound by onStop gets
            // reconnected.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards, then starts the progress indicator until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24715_PlaylistManager.class);
        // The built playlist carries only the path, source, modes and item class; the manager
        // fills it from the resource ids sent in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24715/podcast_playlist_407387_214224_24715";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715_Episode";
        Podcast24715_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24715_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24715_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24715_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24715_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24715_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Binds the playlist to the list, restores the scroll position and then starts any pending
     * autoplay or resume.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the current playlist and cache; later calls only
        // swap them in.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast24715);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                if (cacheService != null) {
                    ((PlaylistAdapter) adapter).setCache(cacheService);
                }
            }
        }

        // Restores the saved scroll position each time the list is refreshed.
        restoreScrollPosition();

        // Autoplay waits until both the playlist and the service exist; the audio connection
        // checks again when it arrives.
        if (playlist == null || audioService == null) {
            return;
        }

        // Playback starts only when the service is stopped, or paused on another playlist, so
        // opening the screen does not interrupt this podcast's own playback.
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The autoplay request is used up even when playback was not started.
            autoPlayTrack = -1;
        } else if (resumePending) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        } else {
            // With nothing pending, the method ends here and resumePending stays as it is.
            return;
        }
        resumePending = false;
    }

    /**
     * Supplies the shuffle mode given to every playlist this activity builds or adopts.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the row stored under "listIndex"; with nothing stored it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, and row 0 is stored
            // instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is this one; transport buttons and service broadcasts
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio, so the ringtone is not refused on
     * that ground.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only or other states are treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a refresh item yet, only progressRunning is set so onCreateOptionsMenu can start the
     * indicator later; once the item exists, its action view is expanded and the flag is cleared.
     */
    private void showProgress() {
        boolean gotIt = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            gotIt = false;
        }
        progressRunning = gotIt;
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it and optionally shows a
     * toast with the message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored under REPEAT_MODE in a separate, named preferences file rather than this
        // activity's own preferences.
        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so only the repeat indicator button shows a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial ad; negative indexes are
     * ignored.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24715_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist goes through the manager's static setter; the intent carries only the
        // index.
        Podcast24715_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Keeps the last real track index from position callbacks; -1 reports are ignored.
     */
    @Override
    protected final void onPositionChanged(final int track, final int extra) {
        if (track != -1) {
            this.sessionTrack = track;
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the action in its group id and
     * the track index in its item id, and onContextItemSelected decodes them that way.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        CacheItem.CacheStatus status;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a cache service, only the Share entry below can be added.
        if (cacheService != null) {
            // Download entries apply to downloadable, non-local items not yet cached; cached,
            // local and non-downloadable items get the play, delete and similar entries of the
            // else branch.
            boolean canManageDownloads = item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri);
            if (canManageDownloads) {
                if (downloadEnabled) {
                    status = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
                    // Downloading is offered unless the item is already queued, downloading,
                    // downloaded or playing.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        status = cacheService.getStatus(item.uri);
                        // "Download and play" is left out while the item is streaming; the plain
                        // download entry still appears.
                        if (status != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while a download is in progress.
                final boolean canCancelDownload = cacheService != null ? cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING : false;
                if (canCancelDownload) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                status = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                final boolean canStream = status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Playback entries need the service to be playing this playlist with this row as
                // its current track.
                final boolean isCurrentTrack = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                final boolean canControlPlayback = isCurrentTrack ? playlist.isCurrentIndex(trackIndex) : false;
                // audioService is non-null whenever canControlPlayback is true, because
                // isCurrentTrack is false without a service, so these calls cannot hit null.
                final boolean shouldOfferPlayback = canControlPlayback != false && audioService.isPlaying();
                if (shouldOfferPlayback) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                // Stop is offered while playing or paused, and Rewind only when the live position
                // is past 0.
                final boolean shouldOfferStop = canControlPlayback != false && (audioService.isPlaying() || audioService.isPaused());
                if (shouldOfferStop) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    final boolean canRewind = this.audioService != null ? this.audioService.getPosition() > 0 : false;
                    if (canRewind) {
                        menu.add(
                            18,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For other rows, Rewind appears when the cache holds saved progress above 0.
                    int seekTo = cacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Cached, local or non-downloadable items use the playlist's recorded playback
                // state instead of asking the service.
                final boolean isCurrentTrack = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                final boolean canControlPlayback = isCurrentTrack != false && playlist.isCurrentIndex(trackIndex);
                final AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered for every row except the current track while it is Playing.
                final boolean shouldOfferPlayback = canControlPlayback == false || playbackState != AudioService.PlaybackState.Playing;
                if (shouldOfferPlayback) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (canControlPlayback) {
                    // Pause also appears while Preparing, so a track that is still loading can be
                    // paused.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    final boolean canRewind = this.audioService != null ? this.audioService.getPosition() > 0 : false;
                    if (canRewind) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int seekTo = cacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only for items that are in the cache.
                final boolean shouldOfferDelete = item != null ? cacheService.isCached(item.uri) : false;
                if (shouldOfferDelete) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, whether or not a cache service is bound.
        if (showShare) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24715_activity_title);
    }

    /**
     * The "none" key is checked through the static gate on every call.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Also loads the banner into contentAdLayout after the base class has loaded its ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Continues a set-as-sound request after the user comes back from the write-settings screen
     * opened with request code 50.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once writing settings is allowed, the saved type and track move on to the
                // storage permission step; if either was reset to -1, nothing happens.
                if (permissionRequestCode != -1 && permissionTrack != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrack);
                }
            } else {
                // Still not allowed: the pending request is dropped.
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator; each service action is sent as a
     * start intent with the service's own action string.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist and starts at its current index, or index 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(service);
                Analytics.logEvent("Podcast", "Play", "Podcast24715");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and Next go to the service only when it plays this playlist; otherwise they
            // move the local cursor and redraw the list without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist it
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Runs the entry chosen in the row menu; the group id picks the action and the item id is the
     * track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The local named groupId actually holds the item id, which onCreateItemContextMenu set to
        // the track index.
        final int groupId = item.getItemId();
        // INVALID_POSITION (-1) means no row, and the base class handles the item.
        if (groupId != AdapterView.INVALID_POSITION) {
            Intent intent;
            switch (item.getGroupId()) {
                // Stream and Play both go through playTrack, which resumes from any saved
                // progress.
                case 14:
                case 15:
                    playTrack(groupId);
                    Analytics.logEvent("Podcast", "Play", "Podcast24715");
                    break;

                case 11:
                    if (playlist == null) {
                        break;
                    }
                    // Download-and-play needs a downloadable, non-live item; otherwise the click
                    // does nothing.
                    AudioItem downloadPlayItem = playlist.getItem(groupId);
                    boolean canDownloadPlay = downloadPlayItem != null
                        && downloadPlayItem.isDownloadable()
                        && !downloadPlayItem.type.isLiveStream();
                    if (!canDownloadPlay) {
                        break;
                    }

                    // Each download gets a fresh request code so its play PendingIntent is not
                    // merged with an earlier one for another track.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast24715.createPlayPendingIntent(this, playlist, groupId, downloadPlayItem.title, requestCode);
                    if (playIntent != null) {
                        // With a bound cache the download starts directly; otherwise a DOWNLOAD
                        // intent starts the cache service with the same autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(downloadPlayItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadPlayItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Podcast", "Play", "Podcast24715");
                    } else {
                        // Shown when no play PendingIntent could be made.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        // Plain download uses the same item checks but sends no autoplay intent.
                        AudioItem downloadItem = playlist.getItem(groupId);
                        if (downloadItem != null
                                && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri, false);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs a bound cache; there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(groupId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(groupId);
                        if (trackItem != null) {
                            // Delete works through the bound cache or, when unbound, through a
                            // DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 16:
                    // Pause and Stop act only on the service's current track of this playlist;
                    // other rows are ignored.
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(groupId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(groupId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewind seeks the live track to 0 and clears its saved progress; for any
                    // other row, only the saved progress is reset. The list redraws only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(groupId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            handled = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(groupId), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(groupId), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // info lookup.
                case 6:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem trackItem = playlist.getItem(groupId);
                    if (trackItem != null) {
                        this.infoItem = trackItem;
                        showDialog(3);
                    }
                    break;

                // Actions 1 to 3 need their permitted flag; then they either check storage
                // permission directly or first ask for the write-settings permission.
                case 1:
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, groupId);
                        } else {
                            requestWriteSettings(1, groupId);
                        }
                    }
                    break;

                case 2:
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, groupId);
                        } else {
                            requestWriteSettings(2, groupId);
                        }
                    }
                    break;

                case 3:
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, groupId);
                        } else {
                            requestWriteSettings(3, groupId);
                        }
                    }
                    break;

                // Shares the row's description as plain text through the system chooser; the
                // fallback uses the app name when the text is empty.
                case 4:
                    if (showShare) {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem shareItem = playlist.getItem(groupId);
                            if (shareItem != null) {
                                String text = describeTrack(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class, and handled groups return true below.
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and progress state, and starts either an async playlist
     * load or a direct build from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24715_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag becomes true when the dialog was showing or a lookup was still running;
        // only the saved dialog flag goes into the field.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                showingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplies a saved status such as an earlier error message.
                setStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;
        // When the manager is idle, this activity decides how the playlist is obtained; when it is
        // busy, the manager's broadcast will deliver the result.
        if (!Podcast24715_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24715_track_types, R.array.Podcast24715_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A restored track-info state loads with a max age of 0 instead of one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24715/podcast_playlist_407387_214224_24715";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Podcast24715_track_files, R.array.Podcast24715_track_titles, R.array.Podcast24715_track_descriptions, R.array.Podcast24715_track_types);
                filled.source = Playlist.PlaylistSource.MANUAL;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715_Episode";
                playlist = filled.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh action still depends on
            // whether the resources are expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24715_track_types, R.array.Podcast24715_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the indicator for an expansion that is already running.
            if (Podcast24715_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Reads the display rotation once and records it.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates dialog 3, an indeterminate progress dialog while track info loads, and dialog 2, the
     * track-info view that onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // showDialog(3) builds and starts a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both closing paths clear the flag so a recreated activity does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, places or removes the share action, and keeps the refresh item only
     * when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is started here, now that refreshItem is
        // set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that set handled to false, including both shuffle entries,
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list returns to the same
                // row.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24715");
                break;
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist and show no toast.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;
            case R.id.goto_current_track: {
                // "Go to current track" needs the service to play this playlist with a current
                // index; otherwise a toast explains that there is none.
                boolean canGoto = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = canGoto ? playlist.getCurrentIndex() : -1;
                if (!canGoto || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Podcast24715_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast24715_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // While the service is active, the share text is the now-playing text (unless it
                // is the no_track text) followed by the playing uri.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrackItem = playlist.getCurrentItem();
                    text = describeTrack(currentTrackItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class; handled ones return true without calling it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so refreshList can restore it.
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the lookup when dialog 3 appears.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not flagged as showing or the view was not
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title falls back to the track_has_no_title text.
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status, description) is shown with its
            // heading and divider only when its text is non-empty, and hidden with GONE otherwise.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description has been laid out;
                    // scrolling at once would use the old height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for infoItem. Live streams go through Downloader,
            // non-live assets are read from the app's assets, and other items are fetched
            // remotely. All of them report back through a TrackInfoTask.Listener.
            final AudioItem audioItem = infoItem;
            // Without an item, the progress dialog is removed on the next handler turn.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live-stream lookup starts only for a uri different from lastHtml;
                    // otherwise empty info is shown for the item.
                    if (isHtmlChanged(audioItem.uri)) {
                        infoItem = audioItem;

                        Downloader.DownloadListener2 listener = new Downloader.DownloadListener2() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 info) {
                                infoTask = null;
                                prepareTrackInfo(audioItem, info);
                            }

                            @Override
                            public final void onError(String uri, int errorCode) {
                                // On error the lookup is cleared and the progress dialog is
                                // removed through the handler.
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // The downloader is stored as infoTask so the progress dialog's cancel
                        // listener can stop it.
                        Downloader contentFetcher = new Downloader(listener);
                        infoTask = contentFetcher;
                        contentFetcher.execute(audioItem.uri);
                    } else {
                        prepareTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    infoItem = audioItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo2 info) {
                            infoTask = null;
                            prepareTrackInfo(audioItem, info);
                        }
                    };

                    // Asset files are opened from the app's assets and read by an AssetInfoTask;
                    // other items go to a RemoteInfoTask with their uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String filePath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder is put in front of the asset path: folder "audio"
                            // with uri "a.mp3" opens "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(filePath);
                            assetTask.execute(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist and has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            final boolean canGoto = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final int trackIndex = canGoto ? playlist.getCurrentIndex() : -1;
            final boolean shouldEnable = canGoto && trackIndex != -1;
            gotoCurrent.setVisible(shouldEnable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a set-as-sound request once storage permission is granted, using the track saved
     * before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denied or empty result, which can come from an interrupted prompt, saves
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(Podcast24715.this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(Podcast24715.this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(Podcast24715.this.permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result so a later request starts clean.
        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    /**
     * When the user comes back to an expandable playlist, the manager's last status decides
     * whether to expand again or reload the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24715_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog fields, the lookup in progress, the progress and refresh flags and the
     * status text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoItem is saved only while a lookup is running, and onCreate treats its presence as a
        // dialog to bring back.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time; otherwise the last
        // stored offset is kept.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read from preferences on every start, so changes made in the
        // preferences screen take effect.
        playerType = PodcastPreferences.getPlayMode(this);

        // The START intent only binds; the audio service is started later by play intents.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24715_cache.dat");
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering it, so each start/stop pair registers once.
        if (cacheReceiver == null) {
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

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, cancels the sync, releases both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast24715_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter stops reading from the cache before the service is released below.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
        }
        // Requested while cacheService still holds the bound instance, because it is set to null
        // just after.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to cache service broadcasts by redrawing the list, showing toasts or starting a new
     * sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String cachedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (cachedUri != null && cachedUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(cachedUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null) {
                    int deletedIndex = playlist.indexOfUri(deletedUri);
                    // A deletion toast appears only for uris in this playlist.
                    if (deletedIndex != -1) {
                        Toast.makeText(Podcast24715.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only a reload of the shared cache file or this podcast's cache file starts a
                // sync; other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24715_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24715.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list, seek bar, elapsed time and status text from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar; the elapsed-time view is looked up lazily, as
                // in setCurrentTimeText.
                if (seekBar != null) {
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
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over playlists delivered by the playlist manager and keeps the audio service in step
     * with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the old one, so the new one may be given to it.
                boolean playing = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The delivered playlist always has repeat reset to OFF and gets the shuffle
                    // mode from getShuffleMode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again; the expanded branch below skips this
                    // because the expand request asked the manager to save.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the refresh indicator started by expandPlaylist.
                stopProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.broadcast.ERROR".equals(action)) {
                String mode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (mode != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant; only ERROR_EXPANDING stops the indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(mode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background: checks each cached playlist entry against its file on storage and
     * the service's playback state, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            // The service is read into a local once, so it stays the same for the whole loop even
            // if onStop clears the field.
            AudioCacheService cacheService = Podcast24715.this.cacheService;
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                // Files are checked only when StorageUtils reports external storage available;
                // otherwise every available entry is marked unavailable and downloaded ones go
                // back to NONE.
                boolean removeItemsNotOnStorage = StorageUtils.isExternalStorageAvailable();
                // Queued items restart their download only when StorageUtils allows downloading.
                boolean abortQueued = StorageUtils.isDownloadAllowed();
                int playlistSize;
                int itemIndex;
                if (audioService != null) {
                    boolean isPlayingPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, isPlayingPodcast is false, so stale
                    // PLAYING or STREAMING entries become STOPPED and the current-item block below
                    // is skipped.
                    AudioItem currentItem = isPlayingPodcast ? audioService.getCurrentItem() : AudioItem.empty();
                    playlistSize = playlist.size();
                    for (itemIndex = 0; itemIndex < playlistSize; ++itemIndex) {
                        // Checked per item so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(cacheUri)) {
                                CacheItem cacheItem = cacheService.getItem(cacheUri);
                                // An entry marked available loses that mark when its file cannot
                                // be confirmed on storage.
                                if (cacheItem.available) {
                                    if (!(removeItemsNotOnStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setAvailable(cacheUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (removeItemsNotOnStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setAvailable(cacheUri, true);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (abortQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean canStartDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canStartDownload) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlayingPodcast || !isCurrentItem) {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: PLAYING for local
                            // playback, STREAMING for a stream, PAUSED when paused; a stopped
                            // service leaves it unchanged.
                            if (isPlayingPodcast && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (!audioService.isStreaming()) {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheStatus.PLAYING);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(cacheUri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    playlistSize = playlist.size();
                    for (itemIndex = 0; itemIndex < playlistSize; ++itemIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (cacheService.isCached(cacheUri)) {
                                CacheItem cacheItem = cacheService.getItem(cacheUri);
                                if (cacheItem.available) {
                                    if (!(removeItemsNotOnStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setAvailable(cacheUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (removeItemsNotOnStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setAvailable(cacheUri, true);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed as the task result and read back in onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list redraws only for a task that was not cancelled, found changes, and still
            // has a view.
            if (!isCancelled() && (Boolean) result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
