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
 * Passes itself three times as the adapter's listeners in setupList, so row clicks, row context
 * menus and adapter callbacks all come back to this activity.
 */
public class Podcast24897 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static gate for the download entries in the row context menu; while it is true, remote,
     * non-live items that are not yet on the device can offer download actions.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared across instances; shouldShowAds asks it whether ads are allowed for this screen.
     */
    private static AndromoActivity.AdGate adConfig = new AndromoActivity.AdGate();

    /**
     * Bound to the layout's recycler in onCreate; many handlers read its adapter and skip the work
     * when setupList has not yet attached one.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced wholesale when the manager service broadcasts a loaded or expanded playlist, or by
     * the service's own copy in onServiceConnected when the two match.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays can be expanded; only then is the playlist loaded from its
     * saved file, saved again in onStop and re-read in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle
     * after a configuration change.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh spinner that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved in the bundle.
     */
    private boolean progressActive;
    /**
     * Set only while needRefresh is true; null means updateRefreshAction has to defer the spinner
     * through progressActive.
     */
    private MenuItem refreshItem;
    /**
     * Last text shown in the title view, kept so onCreate can show it again after a configuration
     * change.
     */
    private String statusText;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Episode index from the launching intent's "AutoPlayTrack" extra, or -1 for none;
     * onServiceConnected or setupList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; it stays set after an
     * unexpected disconnect, so playerBound is the flag for a live connection.
     */
    private AudioService audioService;
    /**
     * playerBound and playerBinding together stop onStart from binding twice; playTrack binds too
     * whenever playerBound is still false.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Connection to the playback service; once connected it decides whose playlist wins, starts a
     * cache refresh and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService
            // instance; any other binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Nothing is synced until both the local playlist and the service exist; if the
            // playlist arrives later, PlaylistManagerReceiver hands it to the service instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it matches ours; if it belongs
                // to something else the service keeps playing that and this list stays separate.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopting the service's object means both sides share one current index and
                    // playback state, so row highlights follow the player.
                    if (playlist.matches(currentPlaylist)) {
                        // Service already has our playlist, so use the
                        // service's copy of it
                        playlist = currentPlaylist;
                        // Sets the same player type value 2 that the play intents built in this
                        // activity carry, then marks the service active.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter can still be null if the playlist has not loaded yet;
                        // setupList then builds it from the adopted playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist, so send it ours
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist means no other content is playing, so
                    // ours is installed and the service activated.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Sync the cache status of the list items
                startCacheRefresh();

                // An explicit track from the intent wins over autoPlayFirst; both are cleared so
                // the auto-play happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Now that we have an AudioService reference, update the menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            playerBound = false;
        }
    };

    /**
     * Index passed to AppUtils.getAppName when building the fallback share text; it stays -1 in
     * the shown code.
     */
    int defaultTrack = -1;
    private CacheSnapshot cacheStatusSource;

    /**
     * Set while the cache service is bound and nulled in onStop; the refresh task and
     * hasCachedFile copy it into a local first because it can change under them.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Connection to the cache service; on connect it loads the cache files, attaches the cache to
     * the adapter and refreshes the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // Same ServiceBinder cast as the player connection, so the cache service must return
            // that binder type.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then calls loadAndMerge with this podcast's
            // own file; onStart repeats the same pair when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24897_cache.dat");

            // Make sure the playlist is synced with the cache
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                // Reactivates the player only when it is on this playlist, so a player busy with
                // other content is left alone.
                audioService.setActive(true);
            }

            // The adapter may not exist yet; setupList later passes cacheService in itself.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Runs again here because the connection to the player may have finished first, before
            // any cache was available.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Rows are detached from the lost cache so they stop reading statuses from it; the
            // cacheService field itself is not cleared here.
            cacheStatusSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * Latest refresh task, kept so onStop can cancel it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Cleared in onStop; the position runnable and POSITION_CHANGED handler skip their work while
     * it is null.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Phase of the blink: true while the current-time view is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Each run flips the time view between VISIBLE and INVISIBLE, so repeated runs make it blink;
     * nothing happens until the view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Copies the player's position into the seek bar and time text, then posts itself again after
     * one second while the player is still playing; once playback stops it ends and has to be
     * posted again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when there is no position; that case shows "0:00"
                    // instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar's own queue, so it runs on the UI
                    // thread and stops with the bar's lifetime.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24897.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Written by applyThemeColors with its new index whenever that index is not -1.
     */
    private int pendingSeek;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Ringtone group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1; every
     * result path puts it back to -1.
     */
    private int pendingGroup = -1;
    /**
     * Playlist index paired with pendingGroup; setAsRingtone uses it once the permission arrives.
     */
    private int pendingItemId = -1;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reused so quick repeat-mode taps replace the text of one toast instead of queuing several.
     */
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * Created with the activity, so it posts to the main thread; track-info callbacks use it to
     * change dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Scroll offset of the track info description, saved in onSaveInstanceState and applied by a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch or progress dialog is
     * pending, and it is saved in the bundle so a recreated activity knows this.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and in onDestroy;
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so that stream is not fetched again, and it survives recreation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be shown; onPrepareDialog fills its views only when
     * this is set.
     */
    boolean showingTrackInfo;

    /**
     * Collapses the refresh action view and clears progressActive so onCreateOptionsMenu does not
     * start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * holder first; the holder has to be set before startService or the service could save an
     * older playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.action.SAVE", null, this, Podcast24897_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24897_playlist.json");
        Podcast24897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The caller supplies a distinct request code; PendingIntents that differ only in extras would
     * otherwise resolve to the same token and keep the first one's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent for the playback service that names the track index, player type 2, the
     * playlist id and this app's manager prefix, so the service can start even if it has no
     * playlist in memory.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        // Use the PlaylistManager in this app
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24897_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than sent as an extra.
        if (title != null && !title.isEmpty()) {
            // Pass the title so it's available right away
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Provide a pending intent that can load the playlist
        Intent loadIntent = Podcast24897_PlaylistManager.createLoadIntent(context, "Podcast24897_playlist.json");
        // The nested PendingIntent asks the manager to load the saved playlist file; it takes a
        // new request code from RequestCodes.next() so it never shares a token with another
        // pending intent.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item: its title, then artist, album and a formatted date in
     * parentheses where present, then the uri, all passed to the listening_to string. For example,
     * title "Ep 1", artist "Ann", album "Talks" and no date give "Ep 1 (Ann, Talks) " followed by
     * the uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        // With no title the uri alone is used; with neither, the format string receives an empty
        // argument.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The three branches only change how commas are placed: the first present field of
            // artist, album and date has no leading comma.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                Date date;
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        // The date string is parsed by DateParser and shown as an abbreviated
                        // date, for instance a month and day, rather than as raw text.
                        date = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        date = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    date = DateParser.parse(year);
                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }
            if (title.length() > 0) {
                title += " ";
            }
            title += audioItem.uri;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // Items without a title still get shared by their address.
            title = audioItem.uri;
        }
        // Every path ends in the localised listening_to format, so callers get that string even
        // when the item held nothing.
        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis on; onCreate passes
     * one day normally and 0 while track info is being restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.action.LOAD", null, this, Podcast24897_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24897_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the "which" code; the
     * cancel listener covers back-press and outside touches, so every way out of the dialog
     * reaches the caller.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Called from the metadata listeners once a fetch ends; it clears the task and item at once so
     * a later cancel of the progress dialog has nothing to cancel and onSaveInstanceState stops
     * saving a pending fetch.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        // The dialog work is posted to the main-thread handler because the listener may not run on
        // the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, then the fields are filled and
                    // showingTrackInfo set before showDialog(2); onPrepareDialog fills the views
                    // only when that flag is true.
                    removeDialog(3);
                    applyTrackInfo(audioItem, trackInfo);
                    // A fresh result starts the description at the top instead of at a scroll
                    // offset left from an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the player, the local playlist and the stored preferences, then
     * shows toastString if one is given; the options menu passes null, so those changes are
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // The mode is stored by enum name under REPEAT_MODE; commit writes synchronously before
        // the toast appears.
        SharedPreferences prefs = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            // The toast is created once with empty text and then has its text swapped, so repeated
            // taps reuse one toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastString);
                this.toast.show();
            }
        }
    }

    /**
     * Null or TrackInfo2.empty() means there is no stream metadata, so only the item title is
     * shown. Otherwise the stream title is appended after a blank line, and the status and
     * listener counts fill the live-stream section.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 radioInfo) {
        // The live-stream text is built up in info; when there is no stream metadata it stays
        // empty and that dialog section is hidden.
        String info = "";
        // TrackInfo2.empty() is compared by identity, so only that shared instance counts as
        // empty.
        if (radioInfo != null && radioInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty stream song title is joined to the item title with a blank line, giving
            // for example "Morning Show", an empty line, then "Live Set".
            if (radioInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + newline + newline + radioInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // Any non-zero online value counts as online.
            if (radioInfo.online != 0) {
                info += this.getString(R.string.metadata_status_online);
            } else {
                info += this.getString(R.string.metadata_status_offline);
            }
            // Each statistic goes on its own line: current and unique listeners together, then
            // peak, maximum and bitrate.
            info += newline + this.getString(R.string.metadata_current_listeners, radioInfo.currentListeners, radioInfo.uniqueListeners);
            info += newline + this.getString(R.string.metadata_peak_listeners, radioInfo.peakListeners);
            info += newline + this.getString(R.string.metadata_max_listeners, radioInfo.maxListeners);
            info += newline + this.getString(R.string.metadata_bitrate, radioInfo.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
        }
        this.trackInfoShoutcast = info;
        // Artist, album and year are cleared on every call, so those sections of the dialog stay
        // hidden for this screen.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item itself, not from the fetched metadata.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null path, and false for the stream that failed last, so that stream is shown
     * without metadata instead of being fetched again.
     */
    private boolean isNewHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Checks the file through the cache service's path mapping, so it returns false when the cache
     * is unbound, the uri is null or empty, or the file is gone.
     */
    private boolean hasCachedFile(String uri) {
        AudioCacheService cacheService = this.cacheService;
        // The field is copied into a local first because this runs on the refresh task's
        // background thread while onStop may null the field.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Formats a player position for the time label through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Finds the time view on first use; if the layout has no such view the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored even if the view is missing, so it can still be saved and shown again
     * after recreation.
     */
    private void setStatusText(String status) {
        this.statusText = status;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Hands a freshly loaded playlist to the player while keeping the player on the track it is
     * playing. If the player holds a different playlist altogether, nothing is handed over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over straight away without
            // copying any state.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already has our current playlist, the index is already right
                // and only the state is copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service playlist that is not the same playlist leaves the method without
                    // touching the service, so other content keeps playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The quick path keeps the old index when the item at that index in the new
                    // copy is the same as the player's item. Otherwise the item is searched for,
                    // first as an object and then by uri; for example, with an episode added at
                    // the top, index 3 becomes 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which fails isValidIndex, so the
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so the context menu, which reads
                // playlist.playbackState, shows the right play, pause and stop entries.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // This hand-over happens whenever the service has any playlist that did not cause the
            // early return above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * An AsyncTask instance can run only once, so each refresh builds a new task; the reference is
     * kept for cancellation in onStop.
     */
    private void startCacheRefresh() {
        this.cacheTask = new CacheRefreshTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute();
        }
    }

    /**
     * Records the request, then either acts at once when storage permission is already granted, or
     * asks for it with the group id as request code so onRequestPermissionsResult can map the
     * answer back to a ringtone type.
     */
    private void requestStoragePermission(final int groupId, final int itemId) {
        pendingGroup = groupId;
        pendingItemId = itemId;
        // Checks WRITE_EXTERNAL_STORAGE at runtime; the ringtone service needs it to write the
        // file.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system says the user should see a reason, an explanation dialog comes first
            // and only its OK button triggers the real request.
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingGroup as the request code; it still equals groupId
                                // because it was set on entry.
                                ActivityCompat.requestPermissions(Podcast24897.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast24897.this.pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request, so a later
                                // permission result cannot act on stale values.
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No explanation needed, so the system prompt is shown directly, again keyed by
                // group id.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission is already granted: the group maps to a RingtoneManager type (1 ringtone,
            // 2 notification, 3 alarm); any other group does nothing, but the pending values are
            // still cleared.
            switch (groupId) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Write-settings access can only be granted from a system settings screen, so this explains
     * why and opens that screen; onActivityResult with request code 50 then continues to the
     * storage permission.
     */
    private void requestSettingsPermission(final int groupId, int itemId) {
        pendingGroup = groupId;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings toggle for this app.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        // Request code 50 is what onActivityResult checks to pick up the pending
                        // ringtone action.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending values so onActivityResult has nothing left
                        // to continue.
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and that a ringtone is only set on a device with telephony; each
     * failure shows a long toast and stops. Then it asks SetRingtoneService to do the work.
     */
    private void setAsRingtone(int i, int ringtoneType) {
        // Checked first because the ringtone service writes the file to external storage.
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for types other than the three RingtoneManager ones, and
            // every caller here passes one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An out-of-range index leaves audioItem null and falls into the error toast below.
        if (this.playlist.isValidIndex(i)) {
            audioItem = this.playlist.getItem(i);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no finite file to copy, so they cannot be set as a sound.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Without a phone radio only notification and alarm sounds are allowed; ringtone type is
        // refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's folder and the type; its result comes back
        // as broadcasts that SetRingtoneReceiver listens for.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(ringtoneIntent);
    }

    /**
     * Starts playback of index n through the player service and resumes from the position saved in
     * the cache; nothing happens without both an adapter item and a service.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            // The current index is set before the playlist goes to the service, so the service and
            // the row highlight agree on the track.
            this.playlist.setCurrentIndex(n);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter, so before setupList has run there is nothing to play.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(n);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            // The action comes from the service instance itself, so the intent matches whatever
            // play action that service class uses.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", n);

            // Check for the cached position and restore it if found
            if (this.cacheService != null) {
                // A cached progress of 0 or more is sent as the seek target, so a track resumes
                // where it was left; lower values are not sent.
                int currentPosition = this.cacheService.getProgress(audioItem.uri);
                if (currentPosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);
                }
            }

            startService(intent);

            // Dropped so that setStatusText looks the title view up again.
            this.titleView = null;

            // Make sure we're bound to the service
            if (!playerBound) {
                // The same play intent is used to bind, so a service started here also becomes
                // connected to this activity.
                playerBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the localised name used in toasts; unknown types throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTitleId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTitleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTitleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTitleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTitleId);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as a PLAYLIST_EXPANDED broadcast, and until then the refresh
     * spinner runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24897_PlaylistManager.class);
        // The expander is given the list's settings (path, manual source, playback order, repeat
        // off, item class) and no resource arrays; the manager reads those from the array ids in
        // the extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast24897/podcast_playlist_407387_214224_24897";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897_Episode";
        // The built playlist goes through the static holder because an intent cannot carry it; it
        // has to be set before startService.
        Podcast24897_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24897_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24897_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24897_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24897_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24897_playlist.json");
        // Saving after expanding keeps the saved file current, so the EXPANDED handler does not
        // save again.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now if the menu exists, or marks it for onCreateOptionsMenu to start.
        updateRefreshAction();
    }

    @Override
    protected final void applyThemeColors(int newIndex, int oldIndex) {
        // -1 leaves pendingSeek unchanged; any other new index is stored in it.
        if (newIndex != -1) {
            pendingSeek = newIndex;
        }
    }

    // Implementation of ItemClickListener
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24897_Episode.class);
        // CLEAR_TOP makes an episode screen already in the back stack come forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Pass the current playlist to the episode screen
        Podcast24897_PlaylistManager.setCurrentPlaylist(this.playlist);

        // Show an ad if required, then start the activity
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    // Implementation of ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the row menu only for a valid index; every entry uses the row's playlist index as
        // its item id, so onContextItemSelected can find the item again.
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            // A null item gets a generic header, and the cache branch below then treats it as not
            // remote.
            AudioItem clickedItem = this.playlist.getItem(itemIndex);
            if (clickedItem != null) {
                menu.setHeaderTitle(clickedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Audio Cache actions (need a cache)
            if (this.cacheService != null) {
                // Starts true and is cleared unless the player is on this playlist with this row
                // as its current index.
                boolean isCurrentTrack = true;
                // Remote, non-live items with no local copy get the download and stream entries;
                // everything else goes to the play branch further down.
                if (clickedItem != null && clickedItem.isRemote() && !clickedItem.isLiveStream() && !this.cacheService.hasLocalFile(clickedItem.uri)) {
                    if (downloadMenuEnabled) {
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        CacheItem.CacheStatus status = this.cacheService.getStatus(clickedItem.uri);
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // "Download and play" is hidden while the item is streaming, because
                            // playback has already started; plain download stays.
                            if (this.cacheService.getStatus(clickedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is actually running.
                    if (this.cacheService.getStatus(clickedItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = this.cacheService.getStatus(clickedItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // In this branch isCurrentTrack can stay true only when audioService is
                    // non-null, so the calls below it on audioService are reached only with a live
                    // reference.
                    if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(itemIndex)) {
                        isCurrentTrack = false;
                    }
                    // Pause needs the player to be playing; stop needs playing or paused; rewind
                    // also needs a position above 0.
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // A track that is not current can still be rewound when the cache holds
                    // progress above 0, which clears that saved position.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(clickedItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same current-track test as the remote branch, used for local, live or
                    // downloaded items.
                    if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(itemIndex)) {
                        isCurrentTrack = false;
                    }
                    // The state comes from the playlist (copied from the player in
                    // syncPlaylistWithService) rather than from a fresh query.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is also offered while preparing, so a track that is still
                        // buffering can be paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current track in any state other than Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(clickedItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a local file for the uri exists.
                    if (clickedItem != null && this.cacheService.hasLocalFile(clickedItem.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share
            if (this.shareEnabled) {
                // Share uses group 4, which onContextItemSelected turns into a send intent.
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Overrides of AndromoActivity
    @Override
    protected final boolean isHomeActivity() {
        // Marks this screen as a sub-screen rather than the app's home screen.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // Screen classes come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24897_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The "none" key is passed to the shared ad gate's check.
        return adConfig.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the recycler, track title, time label and ad container ids
        // looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Runs the base ad loading, then puts a banner into this layout's ad container.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Overrides of Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission; if
        // access was granted, the stored ringtone request moves on to the storage permission step,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Allow the operation to proceed with file storage
                if (pendingGroup != -1 && pendingItemId != -1) {
                    // Both pending values must still be set; a cancelled dialog may already have
                    // cleared them.
                    requestStoragePermission(pendingGroup, pendingItemId);
                }
            } else {
                // Declined in settings, so the ringtone request is dropped.
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Defers entirely to the base behaviour.
        super.onBackPressed();
    }

    /**
     * Handles the player buttons; play, pause and stop need a connected service, while previous
     * and next fall back to moving the local selection when the player is busy with something
     * else.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands over the playlist first, then starts the current index, or index 0 when
            // there is no playlist.
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // The analytics event is logged only when a play intent was actually sent.
                    Analytics.logEvent("Podcast", "Play", "Podcast24897");
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // If the player is on our playlist it moves the track; otherwise only the local
                // index moves and the list redraws, which moves the highlight without playing
                // anything.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                // Same rule as previous, with next marked as a manual advance.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a toast at
                // each step; with no playlist the mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatModeOld = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatModeOld) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu picks by group id: 6 opens track info, 1 to 3 set sounds, 4 shares, and
     * 11 to 19 run cache and playback actions. Item id -1 and unknown groups go to the base class;
     * handled groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            int groupId = item.getGroupId();
            // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the metadata fetch.
            if (groupId == 6) {
                // Track info
                if (this.playlist != null) {
                    AudioItem selectedInfoItem = this.playlist.getItem(item.getItemId());
                    if (selectedInfoItem != null) {
                        this.trackInfoItem = selectedInfoItem;
                        this.showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                    case 1:
                        // Each sound type is gated by its enabled flag; write-settings access is
                        // checked first, then storage permission.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, item.getItemId());
                            } else {
                                requestSettingsPermission(1, item.getItemId());
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, item.getItemId());
                            } else {
                                requestSettingsPermission(2, item.getItemId());
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, item.getItemId());
                            } else {
                                requestSettingsPermission(3, item.getItemId());
                            }
                        }
                        break;
                    // Group 4 builds a plain-text ACTION_SEND from the item's text, or shows a
                    // toast when the item or playlist is missing.
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(item.getItemId());
                                if (shareItem != null) {
                                    String message = this.buildNowPlayingText(shareItem);
                                    // If the text came out empty, the share falls back to
                                    // listening_to with the app name.
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultTrack));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        Intent serviceIntent;
                        // Set by the rewind case when cached progress changed, so the list
                        // redraws.
                        boolean updateUi = false;
                        switch (item.getGroupId()) {
                            // Group 11: download the item and play it when finished, through the
                            // bound cache service or, failing that, a DOWNLOAD intent that starts
                            // the service.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem downloadingItem = this.playlist.getItem(item.getItemId());
                                    if (downloadingItem != null && downloadingItem.isRemote() && !downloadingItem.type.isLiveStream()) {
                                        // Start the download with a "play" intent to
                                        // begin playback when finished
                                        int pendingRequestCode = RequestCodes.next();
                                        // A new request code per download keeps each play intent
                                        // separate, as createPlayPendingIntent requires.
                                        PendingIntent playPendingIntent = createPlayPendingIntent(this, this.playlist, item.getItemId(), downloadingItem.title, pendingRequestCode);
                                        if (playPendingIntent != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownloadWithAutoplay(downloadingItem.uri, false, true, playPendingIntent);
                                            } else {
                                                // Make the cache download the item
                                                // then play
                                                serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                // The unbound path sends the same autoplay request
                                                // as extras, so the cache service can act on it
                                                // after it starts.
                                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadingItem.uri);
                                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                startService(serviceIntent);
                                            }
                                            // Logged as a play because playback will follow the
                                            // download.
                                            Analytics.logEvent("Podcast", "Play", "Podcast24897");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12: download only, with no autoplay, again by method call or
                            // by intent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem downloadableItem = playlist.getItem(item.getItemId());
                                    if (downloadableItem != null && downloadableItem.isRemote() && !downloadableItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(downloadableItem.uri, false);
                                        } else {
                                            // Make the cache download the item
                                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadableItem.uri);
                                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Group 13: cancelling needs a bound cache service; without one
                                // the pick does nothing.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem downloadedItem = this.playlist.getItem(item.getItemId());
                                    if (downloadedItem != null) {
                                        this.cacheService.cancelDownload(downloadedItem.uri);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both go through playTrack; the service decides
                            // whether the item is streamed or played from a local file.
                            case 14:
                            case 15:
                                // Play the selected track
                                playTrack(item.getItemId());

                                Analytics.logEvent("Podcast", "Play", "Podcast24897");
                                break;
                            case 16:
                                // Pause and stop act only when the row is still the player's
                                // current track on our playlist, so a menu opened before the track
                                // changed does nothing.
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId())) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);

                                    // Pause
                                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(serviceIntent);
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId())) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);

                                    // Stop
                                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                }
                                break;
                            // Group 18 rewinds: the current track is sought to 0 and its cached
                            // progress reset; any other track only has its cached progress reset.
                            // The list then redraws; with no cache and no matching track nothing
                            // changes.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean playingThisTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId());
                                    if (playingThisTrack) {
                                        this.audioService.playerType = 2;
                                        this.audioService.setActive(true);
                                        this.audioService.seekTo(0);

                                        // Make sure the cached item position is updated
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(item.getItemId()), 0);
                                        }
                                        updateUi = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(item.getItemId()), 0);
                                        updateUi = true;
                                    }

                                    if (updateUi) {
                                        // Update the rewound flags
                                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Group 19 deletes the cached file by method call or through a DELETE
                            // intent; the DELETED broadcast then shows a toast.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem deletedItem = this.playlist.getItem(item.getItemId());
                                    if (deletedItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(deletedItem.uri);
                                        } else {
                                            // Make the cache delete the item
                                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deletedItem.uri);
                                            startService(serviceIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                // Unknown groups return the base class's answer instead of true.
                                return super.onContextItemSelected(item);
                        }
                }
            }
            return true;
        }
        // Menu items with id -1 are left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The base class runs first, so views it sets up can be looked up below.
        super.onCreate(savedInstance);

        // The local broadcast manager is needed by onStart, which registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Podcast24897_activity_title);

        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter changes.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        boolean trackInfoPending;

        // Restore the state saved before a configuration change
        if (savedInstance != null) {
            // A track info dialog that was open, or a fetch that was pending, counts as pending;
            // loadPlaylist then gets a max age of 0.
            trackInfoPending = savedInstance.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The bundle keys here must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstance.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstance.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstance.getString("StatusText");
            // Restored status text is written straight back into the title view.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressActive = savedInstance.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstance.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra triggers auto-play from this screen.
        this.autoPlayFirst = false;

        // Load the playlist, or expand it from resources
        if (!Podcast24897_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist counts as expandable when the track type and file arrays allow it; only
            // then is it loaded and refreshed through the manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24897_track_types, R.array.Podcast24897_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Loading is asynchronous, so the list appears when PLAYLIST_LOADED, or the
                // expansion after PLAYLIST_NOT_LOADED, arrives.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the list from the resource arrays right here and
                // shows it without the manager service.
                expander.path = "Podcast24897/podcast_playlist_407387_214224_24897";
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, R.array.Podcast24897_track_files, R.array.Podcast24897_track_titles, R.array.Podcast24897_track_descriptions, R.array.Podcast24897_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = this.getPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897_Episode";

                // The playlist exists before setupList runs, so the adapter is built straight
                // away.
                this.playlist = playlistExpander.build();
                this.setupList();
            }
        } else {
            // We're already loading or expanding the playlist
            if (savedInstance == null) {
                // We're expandable if we have any track names/filenames
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24897_track_types, R.array.Podcast24897_track_files);
                // On a fresh start with the manager already busy, the flags are worked out again;
                // after recreation the bundle already restored them.
                this.needRefresh = this.playlistExpandable;
            }

            if (Podcast24897_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is started or deferred until the menu
                // exists.
                this.updateRefreshAction();
            }
        }

        // Allows the user to use the device volume buttons to adjust
        // the playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is requested as soon as the layout exists.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display is available.
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it loads; other ids go to
        // the base class.
        final Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // Indeterminate progress shown while the metadata task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running task and removes the dialog, so a later
                        // showDialog(3) builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Podcast24897.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Ids other than 2 and 3 use the base dialog handling.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The menu resource must contain the share, refresh and go-to-current-track ids handled
        // below.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Fix the Share icon
        if (shareMenuVisible) {
            // Share is forced into the action bar with its icon; when the flag is off it is
            // removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Check whether the refresh menu option should be shown.
        if (this.needRefresh) {
            // The refresh item is kept only when a refresh is possible; a spinner requested
            // earlier starts now that the item exists.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.updateRefreshAction();
            }
        } else {
            // Without refresh, the item is removed and the reference dropped so
            // updateRefreshAction defers instead.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A metadata task still running is cancelled so its callback cannot touch a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        // The service is only unbound in onStop; here just the reference is dropped.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding so setupList can scroll back to it when
            // the new playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24897");
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The stop item sends a STOP intent whenever the service is connected.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The repeat items report handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Opens the player's current episode, but only when the player is on our playlist and
            // has a current index; this is the same test onPrepareOptionsMenu uses for visibility.
            case R.id.goto_current_track: {
                boolean opened = false;
                if (this.playlist != null && this.audioService != null) {
                    boolean active = this.playlist.matches(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (active && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast24897_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast24897_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Share prefers the player's live text while it is active: listening_to with the
            // now-playing title, then the uri; a "no track" placeholder is skipped. Otherwise the
            // local current item is used, and the app-name text is the final fallback.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is compared as text so it never goes out as if it
                    // were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += shareItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without an active player, the text is built from the playlist's current
                    // item.
                    message = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultTrack));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            default:
                break;
        }
        // Items handled here return true; all others go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means refresh, rotation and leaving all keep the scroll position and
        // player state in preferences.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, so dialog 2 is refilled and dialog 3 starts a
        // new fetch on each showing.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while the dialog should be visible and its view has been
                // inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // Initialize Track Info title and info
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    // Show or hide the artist heading, line, and content
                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    // Each section has a heading, a divider line and a text view; all three are
                    // shown when the text is non-empty and set to GONE otherwise, so empty
                    // sections take no space.
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the album heading, line, and content
                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    // Album section, shown or hidden by the same rule as artist.
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the year heading, line, and content
                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    // Year section, shown or hidden by the same rule.
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the live stream heading, line, and content
                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    // The live-stream section holds the status and listener lines built by
                    // applyTrackInfo.
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the description heading, line, and content
                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores its scroll offset.
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the description scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the view has no layout yet, and
                                // scrolling before layout has no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch that fits the item: live stream, packaged asset, or remote
            // file.
            case 3:
                final AudioItem selectedItem = this.trackInfoItem;
                if (selectedItem != null) {
                    // A live stream that failed before is shown at once with empty metadata
                    // instead of being fetched again.
                    if (selectedItem.type.isLiveStream()) {
                        // Get the live stream metadata
                        if (this.isNewHtml(selectedItem.uri)) {
                            this.trackInfoItem = selectedItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if (info == null) {
                                        // A null result records the stream so later requests skip
                                        // it; showTrackInfo still opens the dialog with the title
                                        // only.
                                        lastBadHtml = selectedItem.uri;
                                    }
                                    showTrackInfo(selectedItem, info);
                                }
                            };
                            Downloader tagsTask = new Downloader(streamListener);
                            this.trackInfoTask = tagsTask;
                            // The task is kept in trackInfoTask before it starts, so cancelling
                            // the progress dialog can stop it.
                            tagsTask.execute(selectedItem.uri);
                        } else {
                            // TrackInfo2.empty() leads applyTrackInfo to show only the item title.
                            this.showTrackInfo(selectedItem, TrackInfo2.empty());
                        }
                    } else {
                        this.trackInfoItem = selectedItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(selectedItem, info);
                            }
                        };
                        // Asset items are read from the APK's assets through a file descriptor;
                        // other non-live items are fetched from their uri.
                        if (selectedItem.isAsset()) {
                            // Get the on-device metadata
                            AssetInfoTask tagsTask = new AssetInfoTask(listener);
                            this.trackInfoTask = tagsTask;
                            try {
                                String path = selectedItem.uri;
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                // The playlist folder, if set and non-empty, is prefixed: folder
                                // "audio" and uri "ep1.mp3" give "audio/ep1.mp3", and a null or
                                // empty folder gives "ep1.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + path : path;
                                tagsTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // A missing asset clears the pending state and, from the main
                                // thread, removes the progress dialog and shows an error toast.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Podcast24897.this.removeDialog(3);
                                            Toast.makeText(Podcast24897.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Fetch the remote file and parse its metadata
                            RemoteInfoTask tagsTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = tagsTask;
                            // Remote files are read by RemoteInfoTask from the item uri.
                            tagsTask.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed
                    // from the main thread.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the Go To Current Track option as needed
        MenuItem goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        // Go to current track is visible only when the player is on our playlist and has a current
        // index; onServiceConnected and the playlist receiver call supportInvalidateOptionsMenu so
        // this is rechecked.
        if (goToCurrentMenuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean active = this.playlist.matches(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (active && currentTrack != -1) {
                    visible = true;
                }
            }
            goToCurrentMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group id from requestStoragePermission, so each code maps back
        // to its ringtone type.
        switch (requestCode) {
            case 1:
                // Only a first result equal to PERMISSION_GRANTED sets the sound; an empty result
                // array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after every result, granted or not, so a stale item cannot be
        // used later.
        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists can change while the screen is away.
        if (this.playlistExpandable) {
            AdLoader.reset();

            // If the playlist was expanded or saved while away, then redisplay it
            PlaylistStatus status = Podcast24897_PlaylistManager.readStatus(this);
            // The manager's stored status decides the reload: EXPANDED runs expansion again, SAVED
            // reloads the file with a one-day age, and any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending fetch is saved as a Parcelable so a recreated activity knows a fetch was under
        // way.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept in memory.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Save the description scroll position when displaying the dialog
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // Spinner, refresh and expandable flags are saved so onCreate can skip asking the manager
        // again after a rotation.
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is reread on each start, so preference changes apply when the screen
        // returns.
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the player service if needed; the guard flags stop
        // a second bind while one is pending.
        if (!this.playerBound && !this.playerBinding) {
            this.playerBinding = true;
            // Bind to the player and start it if it isn't running.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            // The START intent carries player type 2 like the play intents.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache and start it if it isn't running.
        if (!this.cacheBound && !this.cacheBinding) {
            // The cache service is started before binding, so as a started service it can keep
            // running after this screen unbinds.
            this.cacheBinding = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            // BIND_IMPORTANT raises the service's priority while this activity is bound to it.
            this.bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            // Already bound, so the cache files are selected and merged again, exactly as on first
            // connect.
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast24897_cache.dat");
        }

        // Set up broadcast receivers
        if (this.cacheServiceReceiver == null) {
            // Cache broadcasts covered: downloaded, status change, already in cache, deleted,
            // loaded, cancelled and error.
            IntentFilter cacheIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is registered only while its field is null, and onStop nulls it after
            // unregistering, so every start registers it once.
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, cacheIntentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            // Player broadcasts covered: state change, now-playing text, position, track change
            // and error.
            IntentFilter audioIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Ringtone service results: set or error.
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if required
        if (this.playlistExpandable && !Podcast24897_PlaylistManager.isSavingOrExpanding(this)) {
            // The current playlist is saved unless the manager is already saving or expanding,
            // which would write the file itself.
            this.savePlaylist();
        }

        // Stop the cache refresh task if it's still alive
        if (this.cacheTask != null) {
            // Cancelling stops the background loop between items and makes onPostExecute skip the
            // redraw.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from the player service
        if (this.playerBound) {
            // Both flags reset so the next onStart binds again.
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBinding = false;
        }

        // Clear the cache status
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        // Rows are detached from the cache before it is unbound so they never read a disconnected
        // service.
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The cache service is asked to save before the connection is dropped below.
        AudioCacheService.requestSaveCache(this, this.cacheService);

        // Unbind from the cache service
        if (this.cacheBound) {
            // cacheService is nulled together with the flags, so code running later sees no cache.
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }

        // Remove broadcast receivers
        if (this.cacheServiceReceiver != null) {
            // Unregistering here pairs with the registration in onStart; broadcasts sent while
            // stopped are not received.
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are found again after restart through the lazy lookups in setCurrentTimeText and
        // setStatusText.
        this.titleView = null;
        this.seekBar = null;

        // Stop the refresh animation if it's on
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    private void setupList() {
        // Returns early if the recycler was never bound.
        if (this.recycler == null) {
            return;
        }

        // The adapter may already exist with an old playlist
        if (this.recycler.getAdapter() == null) {
            // The adapter is created once with the row layout and the three listener roles; later
            // calls only swap its playlist and cache so the view keeps its scroll state.
            int layoutId = R.layout.podcast_list_row_podcast24897;
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, layoutId));
        } else {
            // Playlist change, update the adapter's playlist only.
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                // The cache is passed again because the adapter may have been built before the
                // cache service connected.
                if (this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
        }

        // Scrolls to the position saved in preferences on every call, including after refresh and
        // load broadcasts.
        restoreScrollPosition();

        // Auto-play runs here only if the player is already connected; otherwise
        // onServiceConnected does it.
        if (this.playlist != null && this.audioService != null) {
            // Auto play if the service is stopped, or paused on another playlist
            if (this.autoPlayTrack >= 0) {
                boolean startingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Plays only when the player is stopped, or paused on another playlist, since &&
                // binds tighter than ||; it never interrupts playback or a paused track of this
                // list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !startingSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is used once, whether or not it played.
                this.autoPlayTrack = -1;
            } else {
                // Without a requested track or autoPlayFirst there is nothing to auto-play.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean startingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !startingSamePlaylist) {
                    this.playTrack(0);
                }
            }
            // Both auto-play paths end here, so autoPlayFirst cannot fire on a later setupList.
            this.autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // Returns SEQUENTIAL; expansion and loaded playlists are given this order.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Reads the first visible row saved by saveListPosition from this activity's private
            // preferences; 0 when nothing was saved.
            int selectionTrack = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(selectionTrack);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for an empty list or with no row
            // fully visible, becomes 0.
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putInt("listIndex", firstPosition);
                    // Player state and current index are stored only when a playlist exists;
                    // listIndex is written either way.
                    if (this.playlist != null) {
                        sharedPreferencesEditor.putString("playerState", this.playlist.playbackState.name());
                        sharedPreferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, which is acceptable for a pause and a refresh.
                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // True only when both objects exist and the service's playlist matches ours; prev and
        // next, and the player receiver, depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so there is no runtime
        // check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE is refused a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts, so read-only or removed storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateRefreshAction() {
        // With the menu item present the action view is expanded as a spinner; without it
        // progressActive asks onCreateOptionsMenu to do it.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    /**
     * Runs the cache check off the UI thread and returns whether any status changed, so
     * onPostExecute redraws only when needed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {

        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The field is copied once so a cache service nulled by onStop cannot change the
            // reference during the loop.
            AudioCacheService cacheService = Podcast24897.this.cacheService;
            boolean publish = false;
            if (playlist != null && cacheService != null) {
                // Storage and download permission are read once per run and used for every item.
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                // With a player service, the current track's cache status
                // follows the player's state
                if (audioService != null) {
                    // With a player, items other than its current one lose a stale PLAYING or
                    // STREAMING status, and the current one takes the player's state.
                    boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the player is on another playlist, AudioItem.empty() stands for its
                    // item so no row matches it.
                    AudioItem passedAudioItem = matchingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled between items, so onStop can stop it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        // Make sure each item's status is current
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean matchesCurrentTrack = audioItem.isSameAs(passedAudioItem);
                            // Only items with a cache entry are checked against storage; uncached
                            // items skip to the current-track step.
                            if (cacheService.isCached(fileName)) {
                                boolean fileChecksOut;
                                CacheItem cacheItem = cacheService.getItem(fileName);
                                // An entry marked available whose file is missing, or whose
                                // storage is unavailable, is marked unavailable.
                                if (cacheItem.available) {
                                    fileChecksOut = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                    if (!fileChecksOut) {
                                        cacheService.setAvailable(fileName, false);
                                        publish = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry that is not marked available is checked
                                    // again: an existing file makes it available, and a missing
                                    // one resets it to NONE.
                                    fileChecksOut = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                    if (fileChecksOut) {
                                        cacheService.setAvailable(fileName, true);
                                    } else {
                                        cacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    publish = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item is started here when downloads are allowed, which
                                // resumes queued downloads after the cache loads; only remote,
                                // non-live items qualify.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!matchingPlaylist || !matchesCurrentTrack)) {
                                    // A PLAYING or STREAMING status on anything but the player's
                                    // current item becomes STOPPED, clearing leftovers from an
                                    // earlier session.
                                    cacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    publish = true;
                                }
                            }

                            // The current track's status follows the player
                            if (matchingPlaylist && matchesCurrentTrack) {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped player leaves its status
                                // unchanged.
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    newStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(fileName, newStatus);
                                publish = true;
                            }
                        }
                    }
                } else {
                    // No player, so just check the availability of cached files
                    int trackCount = playlist.size();
                    // Without a player only file availability is checked; continue skips
                    // publishing when nothing changed.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            CacheItem cacheItem;
                            boolean fileChecksOut;
                            String fileName = audioItem.uri;
                            if (cacheService.isCached(fileName)) {
                                cacheItem = cacheService.getItem(fileName);
                                if (cacheItem.available) {
                                    fileChecksOut = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                    if (fileChecksOut) {
                                        continue;
                                    }
                                    cacheService.setAvailable(fileName, false);
                                } else {
                                    // Entries that are neither available nor downloaded are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    fileChecksOut = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                    if (fileChecksOut) {
                                        cacheService.setAvailable(fileName, true);
                                    } else {
                                        cacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after an availability flag or a status was changed.
                                publish = true;
                            }
                        }
                    }
                }
            }
            return publish;
        }

        @Override
        protected final void onPostExecute(Boolean publish) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && publish && recycler != null) {
                // Tell all the list items that they need to refresh
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Follows the player's local broadcasts, but only while the player is on our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before any action, so errors from another playlist are ignored as
            // well.
            if (!isPlayingOurPlaylist()) {
                // We're not currently involved, so ignore the action
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state change redraws the rows so icons and highlights follow the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek position
                if (seekBar != null) {
                    // Position updates move the seek bar and time text only while a seek bar is
                    // attached.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A player error message replaces the title text.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Follows the cache service's local broadcasts and redraws the rows or shows messages as
     * needed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent cacheIntent) {
            String action = cacheIntent.getAction();
            // A status change redraws the whole list, since the broadcast is not tied to one row
            // here.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update all the currently visible track items' statuses
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = cacheIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri is in our playlist.
                String fromUri = cacheIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    // The deleted file belongs to the current playlist
                    Toast.makeText(Podcast24897.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = cacheIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Either the shared cache file or this podcast's file counts; after either loads,
                // the rows are checked again and redrawn.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24897_cache.dat"))) {
                    // The audio cache has been loaded, so start a cache refresh
                    startCacheRefresh();

                    // Update all the currently visible items' statuses
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = cacheIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24897.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the manager service's results: adopts loaded or expanded playlists, falls back to
     * expansion when loading fails, and stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the player counts as ours if it has
                // no playlist or matches the old one, and only then is it moved to the new one.
                boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Each load resets repeat to OFF and reapplies the playback order instead of
                // keeping the saved file's values.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The loaded playlist is read from the static holder that the manager filled
                // before broadcasting.
                Playlist loadedPlaylist = Podcast24897_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Reapply the current modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync comes before setupList so the new playlist already carries the player's
                    // index and state when the rows bind.
                    syncPlaylistWithService(playlist);
                    setupList();
                    // The playlist is saved again after loading, with the modes applied above.
                    savePlaylist();
                    // A player that was on our old playlist, or had none, is handed the new
                    // object.
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Menu visibility depends on the playlist, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resources
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without saving, because the expansion saved
                // the file already.
                boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24897_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Reapply the current modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupList();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even if no playlist came back.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error carries a PlaylistStatus name; only ERROR_EXPANDING needs action,
                // stopping the spinner.
                String actionString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (actionString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(actionString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result broadcasts; both actions are matched here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
