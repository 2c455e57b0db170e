/*
 * Shows one podcast's episode list in a RecyclerView and drives two bound services: an audio
 * playback service and an audio cache service that downloads, stores and tracks episodes. Touches
 * on rows, context-menu entries, player buttons and options-menu items are turned into intents or
 * direct calls on those services. The playlist is either built at once from four string-array
 * resources or loaded, expanded and saved as a JSON file by a separate playlist manager service,
 * which reports back by local broadcast. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. Setting an episode as
 * a ringtone, notification or alarm sound passes through a write-settings check, then a storage
 * permission request, then a service, with the pending request parked in two fields between the
 * steps.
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
import android.content.res.AssetManager;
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Screen for a single podcast built on the app's base activity. It implements the adapter and row
 * listener interfaces itself, so the PlaylistAdapter it creates in refreshList calls straight back
 * into onItemClick, onCreateItemContextMenu and the other callbacks below. The fields group into
 * service connections, receivers, track-info dialog state saved across recreation, and
 * refresh-menu state.
 */
public class Podcast39684 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It is sent as the maximum-age extra of a
     * playlist load request from onCreate and onRestart. onCreate sends 0 instead while a
     * track-info dialog is being restored.
     */
    private static final long DEFAULT_LIST_VALID_DURATION_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * File name the playlist manager loads from, saves to and expands into. buildPlayIntent
     * repeats the same literal for the load intent it hands to the audio service, so the two must
     * change together.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast39684_playlist.json";

    /**
     * Ids for the showDialog / onCreateDialog / onPrepareDialog mechanism. The waiting dialog is
     * shown first, and its prepare step starts the fetch whose result replaces it with the info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from 1 to 3, which are reused as runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 50;

    // Request codes for setting a sound; they are also used as permission request codes
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;

    // Context menu group ids
    private static final int G_SET_RINGTONE = 1;
    private static final int G_SET_NOTIFICATION_SOUND = 2;
    private static final int G_SET_ALARM_SOUND = 3;
    /**
     * Each context entry is added with one of these as its group id and the list position as its
     * item id. onContextItemSelected reads the action from getGroupId and the row from getItemId,
     * so two groups must never share a value.
     */
    private static final int G_SHARE = 4;
    private static final int G_SHOW_TRACK_INFO = 6;
    private static final int G_DOWNLOAD_AND_PLAY = 11;
    private static final int G_DOWNLOAD = 12;
    private static final int G_CANCEL = 13;
    private static final int G_STREAM = 14;
    private static final int G_PLAY = 15;
    private static final int G_PAUSE = 16;
    private static final int G_STOP = 17;
    private static final int G_REWIND = 18;
    private static final int G_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this screen. It only gates whether the download
     * entries appear in the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Last text written to the track title view. It is saved in onSaveInstanceState and written
     * back in onCreate so a recreated screen shows the same status.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when onServiceConnected runs for the cache service. onStop clears it together with
     * cacheServiceBinding only if the connection had completed.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called in onStart. It stops a second bind being issued while
     * the first connection is still pending.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent cache reconciliation task. startCacheRefresh replaces it on every call, and
     * onStop cancels whichever one is held at that moment.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;

    /**
     * State of the track-info dialog: its scroll offset, the texts shown in its rows, the item
     * being looked up and the running lookup task. The texts and the scroll offset go into the
     * saved instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared in isNewHtml. When a live stream's URL equals this value, the lookup is
     * skipped and an empty info dialog is shown. It is volatile and survives recreation under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads from file, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or audio-service connection plays track 0 if nothing else is
     * playing. Both places clear it once it has been consumed, and onCreate resets it to false.
     */
    private boolean autoRefreshPending;

    /**
     * Passed to AppUtils.getAppName when a share text has to fall back to the app name.
     */
    int lastSelectedIndex = -1;

    /**
     * Pending ringtone request: the request code is one of TYPE_RINGTONE, TYPE_NOTIFICATION_SOUND
     * or TYPE_ALARM_SOUND, and the data is the list position. -1 in either field means nothing is
     * pending. Both are reset on refusal, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestData = -1;

    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private Toast toast = null;
    private int lastCurrentTime = -536870913;
    private int lastDuration = -536870913;
    /**
     * Connection flag set by the audio connection callback. audioBindRequested guards against a
     * second bindService while a bind is outstanding. onStop resets both after unbinding.
     */
    private boolean audioServiceConnected = false;
    private boolean audioBindRequested = false;

    /**
     * Gates for the three set-sound context actions. onContextItemSelected does nothing for a
     * set-sound entry unless its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled controls the Share entry of the row context menu. shareMenuShown decides in
     * onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility applied to the current-time view on the next blink tick. The tick flips it after
     * applying it.
     */
    private boolean trackInfoBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to the main looper. Runnables
     * posted from the track-info task callbacks therefore touch dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play automatically, taken from the launching intent's "AutoPlayTrack" extra, where
     * -1 means none. refreshList and the audio connection callback consume it and reset it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Static ad gate shared by all instances. shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, set only while refreshNeeded keeps it in the menu. refreshAnimating
     * records that a refresh started before the menu existed, so onCreateOptionsMenu can start the
     * animation later. refreshNeeded decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be on screen. onPrepareDialog refuses to fill
     * the dialog when it is false, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheData;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last non-negative position reported through onPositionChanged. -1 reports are ignored, so
     * the previous selection is kept.
     */
    private int selectedPosition;

    /**
     * Reconciles the playlist once the audio service is bound. If the service already holds a
     * non-empty playlist that isSamePlaylist says is this one, the activity adopts the service's
     * instance, so current index and playback state come from the running player. If the service
     * holds nothing or an empty list, the activity's list is handed over. A different non-empty
     * playlist is left alone in the service. After that, a cache refresh runs and any auto-play
     * request is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. Its get() may yield null, and the
            // null check on the next lines covers that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every playback request from this screen uses player type 2, so the
                        // service treats it as coming from this kind of player.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs only after the playlist has been settled, so the background pass compares
                // cache entries against the playlist and current item that will actually be used.
                startCacheRefresh();
                // An explicit auto-play index wins over the pending auto-refresh. Both are cleared
                // so playback starts only once per launch.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoRefreshPending = false;
                } else if (autoRefreshPending) {
                    playTrack(0);
                    autoRefreshPending = false;
                }
            }
            // Rebuilds the options menu so "go to current track" reflects the newly available
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
            // onStop only unbinds when this flag is still true.
            audioServiceConnected = false;
        }
    };

    /**
     * On connection, the shared cache index is selected first and the per-podcast index is merged
     * into it, in that order. The service is then reactivated if it is already playing this
     * playlist, and the adapter is given the cache so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39684_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter is absent until refreshList has run once, for example while the playlist
            // manager is still loading, so it is null-checked.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A second refresh request. Whichever of the two connections completes last triggers
            // the pass that sees both services.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the adapter's cache reference so rows stop querying a service that has gone
            // away.
            cacheServiceBound = false;
            cacheData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time view and flips the flag, so two ticks make one
            // full blink. Ticks before the time view has been looked up change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackInfoBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position yet. The bar is still set to that
                    // value, and the label falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable re-posts itself on the seek bar only while audio is playing.
                    // The loop ends by itself when playback stops and has to be posted again to
                    // resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast39684.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh action view and clears the pending flag, so a later
     * onCreateOptionsMenu does not start the animation again.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The save intent carries only the file name. The playlist itself reaches the manager through
     * its static current-playlist slot, which must be filled before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.action.SAVE", null,
                this, Podcast39684_PlaylistManager.class);

        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast39684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh requestId, because
     * PendingIntents whose intents differ only in extras are otherwise matched to an existing one.
     * With flags 0, the older extras would then be kept.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
            int index, String options, int requestId)
    {
        Intent playIntent = buildPlayIntent(context, playlist, index, options);
        return PendingIntent.getService(context, requestId, playIntent, 0);
    }


    /**
     * Builds the PLAY intent for the audio service. It carries the track index, player type 2, the
     * playlist id when there is one, the playlist manager's action prefix, an optional title, and
     * a pending intent that asks the manager to load this podcast's playlist file. The service can
     * fire that pending intent to load the same JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
            int index, String options)
    {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39684_PlaylistManager.getActionPrefix());
        // A null or empty title adds no extra. G_DOWNLOAD_AND_PLAY passes the episode title here.
        if (options != null && !options.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", options);
        }

        final String playlistName = "Podcast39684_playlist.json";
        Intent loadIntent = Podcast39684_PlaylistManager.createLoadIntent(context, playlistName);
        // A new request code from RequestCodes keeps this load PendingIntent separate from any
        // earlier one.
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /**
     * Builds share text for one item. Title "Grace", album "Sunday", no artist and a date give
     * "Grace (Sunday, <date>) " followed by the URI. A title alone gives "Grace " plus the URI. A
     * missing title with a URI gives just the URI. The result is always formatted through the
     * listening_to string, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Parentheses are added only when at least one of album, artist or date is
                // present. ", " is placed only between parts that are present.
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasDate) {
                            // Parses the stored date text and formats it as a date with an
                            // abbreviated month in the device's locale. The same steps repeat in
                            // the other two branches.
                            Date d = DateParser.parse(date);
                            String dateText = DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            details += ", " + dateText;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            String dateText = DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            details += ", " + dateText;
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        String dateText = DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        details += dateText;
                    }
                    title = details + ")";
                }
                // The item's URI always follows the title, separated by a single space.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The null-item case lands here too, with an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the JSON file, passing validDuration as the maximum age.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * answers the second by expanding the playlist from resources.
     */
    private void loadPlaylist(long validDuration) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.action.LOAD", null,
                this, Podcast39684_PlaylistManager.class);

        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", validDuration);
        startService(loadIntent);
    }

    /**
     * Both buttons report to the same clickListener, which tells them apart by the which argument.
     * cancelListener handles back or a touch outside the dialog, so callers can reset pending
     * state on either path.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Completion callback of every track-info task. Task and item references are cleared at once
     * so a later cancel does nothing. The dialog swap is posted to the main handler, so it runs on
     * the UI thread whatever thread the listener was called on.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, discards the progress dialog so
                    // onCreateDialog builds a new one on the next request.
                    Podcast39684.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    applyTrackInfo(item, info);
                    // The dialog is reset to its top for fresh content. Only a restored dialog
                    // keeps a saved scroll offset.
                    Podcast39684.this.trackInfoScrollY = 0;
                    Podcast39684.this.showingTrackInfo = true;
                    Podcast39684.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast39684.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE. The preferences file is named after the sound board activity class, so
     * the value is shared beyond this screen. commit writes synchronously. The options menu passes
     * a null message and so gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", rm.name());
                prefsEdit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One Toast is kept and its text replaced, so rapid taps update a single toast
                // instead of queueing several.
                if (toast == null) {
                    toast = Toast.makeText(Podcast39684.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. TrackInfo2.empty() is compared by identity, so
     * only that exact instance, or null, counts as no info. With song title "X", the title becomes
     * the item title, two line separators, then "X". The extra block has five lines: status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * blanked, so their rows are hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String extra;
        String NL = System.getProperty("line.separator");

        if (info == null || info == TrackInfo2.empty()) {
            extra = "";
            trackInfoTitle = item.title;
        } else {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        NL + NL + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            extra = getString((info.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + NL + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + NL + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + NL + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + NL + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        trackInfoShoutcast = extra;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL gives false, which
     * sends a live stream straight to an empty info dialog.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;

        if (url != null && !(url.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    /**
     * Resolves a cache key to a path through the cache service and checks that the file exists. It
     * gives false when the service is not bound or the key is null or empty. The background
     * refresh task calls it with each entry's file name.
     */
    private boolean isCachedLocally(String launchUrl) {
        // The field is read once, so a concurrent onStop clearing it cannot change the service in
        // the middle of the check.
        AudioCacheService cacheService = this.cacheService;
        boolean result = (cacheService != null) && (launchUrl != null) && (launchUrl.length() > 0);

        if (result) {
            File file;
            String path;

            path = cacheService.getFilePath(launchUrl);
            file = new File(path);
            result = file.exists();
        }
        return result;
    }

    /**
     * Parks the request, then branches. If storage write permission is already granted, the sound
     * is set at once and the pending state is cleared. Otherwise either a rationale dialog is
     * shown first or the system request is made directly. The permission request code is the TYPE_
     * value itself, so onRequestPermissionsResult can map the answer back and read the position
     * from pendingRequestData.
     */
    private void requestStoragePermission(final int requestCode, final int id_In) {
        pendingRequestCode = requestCode;
        pendingRequestData = id_In;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the parked field rather than the requestCode
                                        // parameter. The dialog callback runs later, after the
                                        // field might have been reset.
                                        ActivityCompat.requestPermissions(Podcast39684.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestData = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestData = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Maps local codes 1, 2 and 3 to the platform's ringtone, notification and alarm
            // types. The alarm type's platform value is 4, so the two numbering schemes cannot be
            // swapped for each other.
            switch (requestCode) {
                case TYPE_RINGTONE:
                    setRingtoneOrAlarm(id_In, RingtoneManager.TYPE_RINGTONE);
                    break;

                case TYPE_NOTIFICATION_SOUND:
                    setRingtoneOrAlarm(id_In, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case TYPE_ALARM_SOUND:
                    setRingtoneOrAlarm(id_In, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestData = -1;
        }
    }

    /**
     * Stores the text for instance-state saving, then writes it to the title view. The view is
     * looked up lazily and again after playTrack or onStop have dropped the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            View view = findViewById(R.id.track_title);

            trackTitleView = (TextView) view;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Parks the request and, after confirmation, opens the system screen where the user lets this
     * app's package modify system settings. The result comes back to onActivityResult under
     * REQUEST_CODE_WRITE_PERMISSION, which moves on to the storage permission step.
     */
    private void requestWriteSettingsPermission(final int rc, final int id_In) {
        pendingRequestCode = rc;
        pendingRequestData = id_In;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestData = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                    }
                });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream, and, for ringtones only, that
     * the device has phone service. Each failure shows a long toast. On success, the item, the
     * playlist folder and the platform type go to SetRingtoneService, whose result comes back as a
     * local broadcast.
     */
    private void setRingtoneOrAlarm(final int id_In, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(id_In) ? playlist.getItem(id_In) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast39684.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast39684.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast39684.this, SetRingtoneService.class);

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast39684.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast39684.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast39684.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index first, even if nothing can be played. The item is then
     * taken from the adapter, so a missing adapter means no playback. The service gets the
     * playlist, is activated, and receives the PLAY action with the index and, when the cache has
     * one, a saved position to resume from. If the service is not yet connected, the same intent
     * is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast39684.this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A progress of 0 or more becomes the SEEK_TO extra. A negative value adds
                // nothing. G_REWIND resets this progress to 0 so the next play starts from the
                // beginning.
                int progress = cacheService.getProgress(item.uri);

                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Drops the cached title view so the next setStatusText looks it up again.
            trackTitleView = null;

            if (!audioServiceConnected) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expects the platform RingtoneManager types, not the local TYPE_ codes. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Looks up the current-time view lazily and caches it. The text is ignored when the layout has
     * no such view.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            View view = findViewById(R.id.time_current);

            currentTimeView = (TextView) view;
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Each call creates and runs a fresh task. AsyncTask's default executor runs them one after
     * another, and only the latest is held for onStop to cancel.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Puts a template playlist into the manager's static slot: resource path, manual source,
     * current shuffle mode, repeat off and the episode item class. It then sends the ids of the
     * four track arrays and asks for the expanded list to be saved to the JSON file. The result
     * arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39684_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Podcast39684/podcast_playlist_407387_214224_39684";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684_Episode";
        Podcast39684_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39684_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39684_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39684_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39684_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();
    }

    /**
     * Hands parsedList to the audio service while keeping its current track. Suppose the service's
     * list is another instance of the same playlist and plays index 3, but the new list has an
     * episode inserted before it. The item at 3 then differs, indexOf finds the old item at 4, and
     * parsedList's current index becomes 4. If the service holds a different playlist altogether,
     * nothing is changed.
     */
    private void syncPlaylist(Playlist parsedList) {
        if (audioService != null && parsedList != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            final boolean isAudioPlaylistAvailable = (audioPlaylist != null);

            if (isAudioPlaylistAvailable) {
                Playlist.prepare();
                // Compares against the playlist field. Both receivers assign that field before
                // calling here, so it is the same object as parsedList.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(parsedList)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    boolean trackIndexOk =
                            trackIndex != -1 &&
                                    (AudioItem.areSame(parsedList.getItem(trackIndex),
                                            audioService.getCurrentItem()));

                    if (trackIndexOk) {
                        ;
                    } else {
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Falls back from an item match to a URI match. This still finds the track
                        // when the refreshed list holds new item objects for the same episode.
                        trackIndex = (currentItem != null) ? parsedList.indexOf(currentItem) : -1;
                        if (trackIndex == -1 && currentItem != null) {
                            trackIndex = parsedList.indexOfUri(currentItem.uri);
                        }
                    }
                    if (parsedList.isValidIndex(trackIndex)) {
                        parsedList.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even when no
                // index needed moving. The context menu reads this state.
                parsedList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(parsedList);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist and cache.
     * It then restores the scroll position. Auto-play runs only if the service is stopped, or
     * paused on some other playlist, so it never interrupts this playlist's playback. The
     * auto-play index is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast39684));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                final boolean playlistIsAvailableForSync = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsAvailableForSync))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoRefreshPending) {
                    // With no index and no pending auto-refresh there is nothing to play, so the
                    // return skips the clearing step below.
                    return;
                }
                final boolean playlistIsAvailableForSync = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsAvailableForSync))
                {
                    playTrack(0);
                }
            }
            autoRefreshPending = false;
        }
    }

    /**
     * Starts from SEQUENTIAL. The fallback to the playlist's mode and then the service's mode
     * applies only when that starting value is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the "listIndex" stored by saveListPosition in this activity's own preferences, or
     * to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index. It is called from onPause and before a
     * manual refresh, so the list can return to the same place after the playlist is rebuilt.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist matches. It gates the
     * service broadcasts and the service-side previous and next actions.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Write-settings consent is asked for only from Android M onward. Older versions always report
     * true.
     */
    private boolean canWriteSettings() {
        final boolean result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                ? true
                : Settings.System.canWrite(this);
        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone service, so only an explicit PHONE_TYPE_NONE
        // returns false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise refreshAnimating is set
     * so onCreateOptionsMenu expands it once the menu is built.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Opens the episode screen for the tapped row with CLEAR_TOP. The playlist travels through the
     * manager's static slot and the row through "TRACK_INDEX". The launch is handed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast39684_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast39684_PlaylistManager.setCurrentPlaylist(playlist);
        final IntentLauncher launcher = new IntentLauncher(this, intent);

        AdLoader.showInterstitial(this, launcher);
    }

    @Override
    protected final void onPositionChanged(int selection, int flags) {
        if (selection != -1) {
            selectedPosition = selection;
        }
    }

    /**
     * Builds row actions from the cache state. A remote downloadable item with no local file gets
     * download, cancel, stream, pause, stop and rewind choices. Any other item gets play, pause,
     * stop, rewind and delete choices. Without a bound cache service, only the header and Share
     * are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selection) {
        if (playlist != null && playlist.isValidIndex(selection)) {
            AudioItem item = playlist.getItem(selection);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isPlayingThisTrack;

                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !cacheService.hasLocalFile(item.uri))
                {
                    if (downloadEnabled) {
                        boolean downloadable;

                        if (cacheService != null) {
                            CacheStatus cs = cacheService.getStatus(item.uri);
                            // Download entries appear unless the item is queued, downloading,
                            // downloaded or playing. With status NONE or STOPPED both entries
                            // appear. While STREAMING, only plain Download appears.
                            downloadable =
                                    (cs != CacheStatus.QUEUED) &&
                                            (cs != CacheStatus.DOWNLOADING) &&
                                            (cs != CacheStatus.DOWNLOADED) &&
                                            (cs != CacheStatus.PLAYING);
                        } else {
                            downloadable = false;
                        }
                        if (downloadable) {
                            if (cacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                menu.add(G_DOWNLOAD_AND_PLAY, selection, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(G_DOWNLOAD, selection, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading;

                    if (cacheService != null) {
                        isDownloading = (cacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING);
                    } else {
                        isDownloading = false;
                    }
                    if (isDownloading) {
                        menu.add(G_CANCEL, selection, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable;

                    if (cacheService != null) {
                        CacheStatus cs = cacheService.getStatus(item.uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing, so a queued item can still be streamed.
                        streamable =
                                (cs != CacheStatus.STREAMING) &&
                                        (cs != CacheStatus.DOWNLOADING) &&
                                        (cs != CacheStatus.DOWNLOADED) &&
                                        (cs != CacheStatus.PLAYING);
                    } else {
                        streamable = false;
                    }
                    if (streamable) {
                        menu.add(G_STREAM, selection, 0, R.string.audio_context_menu_stream);
                    }
                    // "This track" means the service holds this playlist and the selected index is
                    // current. Pause needs actual playback; Stop also applies while paused.
                    isPlayingThisTrack = (audioService != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(selection);
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(G_PAUSE, selection, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(G_STOP, selection, 0, R.string.audio_context_menu_stop);
                        // Rewind is offered only when the player is past position 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(G_REWIND, selection, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(G_REWIND, selection, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isPlayingThisTrack = (audioService != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(selection);
                    // This branch reads the playlist's stored playback state, copied from the
                    // service by syncPlaylist, instead of asking the service.
                    final AudioService.PlaybackState pbs = playlist.playbackState;

                    // Play is offered unless this exact row is playing. A paused current track
                    // therefore offers Play, Stop and, past 0, Rewind.
                    if (!isPlayingThisTrack || pbs != AudioService.PlaybackState.Playing) {
                        menu.add(G_PLAY, selection, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        if (pbs == AudioService.PlaybackState.Playing || pbs == AudioService.PlaybackState.Preparing) {
                            menu.add(G_PAUSE, selection, 0, R.string.audio_context_menu_pause);
                        }
                        if (pbs != AudioService.PlaybackState.Stopped) {
                            menu.add(G_STOP, selection, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(G_REWIND, selection, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(G_REWIND, selection, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null) {
                        // Delete appears only when the cache service has a local file for the URI.
                        boolean isDeleteable = cacheService.hasLocalFile(item.uri);

                        if (isDeleteable) {
                            menu.add(G_DELETE, selection, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(G_SHARE, selection, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * The list of activity classes comes from a string-array resource.
     */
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
        return getString(R.string.Podcast39684_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The gate decides from this context and the "none" key.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Runs the base class's ad loading first, then places a banner in the contentAdLayout
        // container.
        super.loadAds();

        LinearLayout containerView = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, containerView);
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is parked, the flow moves on to the storage permission step. Otherwise the parked request is
     * dropped. The base class always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestData != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestData);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestData = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play hands the playlist to the service and plays its current index, or 0
     * without a playlist. Pause and stop go straight to the service. Previous and next go through
     * the service only when it plays this playlist. Otherwise they move the local playlist's index
     * and redraw the list. Repeat cycles the mode and toasts the new one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The index sent here is the playlist's current index, which playTrack and the
                    // previous and next buttons move.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast39684");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast39684.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast39684.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String repeatModeText;

                // The mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its own toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatModeText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatModeText);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatModeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatModeText);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatModeText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatModeText);
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list position. -1 marks an entry not added by
     * onCreateItemContextMenu and is passed to the base class. The group id selects the action,
     * and handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();

        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case G_SET_RINGTONE:
                // Each set-sound action asks for write-settings consent first where required, and
                // only then for storage permission. Both steps carry the TYPE_ code and the
                // position.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TYPE_RINGTONE, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(TYPE_RINGTONE, selectedIndex);
                    }
                }
                break;

            case G_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TYPE_NOTIFICATION_SOUND, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, selectedIndex);
                    }
                }
                break;

            case G_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TYPE_ALARM_SOUND, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(TYPE_ALARM_SOUND, selectedIndex);
                    }
                }
                break;

            // Records the item and shows the waiting dialog. The fetch starts in onPrepareDialog
            // for that dialog, not here.
            case G_SHOW_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem ai =
                            playlist != null ? playlist.getItem(selectedIndex) : null;

                    if (ai != null) {
                        trackInfoItem = ai;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped. A play PendingIntent carrying
            // the episode title is built so playback can start when the download finishes. It goes
            // to the bound cache service, or, when unbound, inside a DOWNLOAD intent with the
            // autoplay flag set.
            case G_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }
                final AudioItem selectedItem = playlist.getItem(selectedIndex);

                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }
                final int requestId = RequestCodes.next();
                final PendingIntent pendingIntent =
                        buildPlayPendingIntent(this, playlist, selectedIndex, selectedItem.title, requestId);

                if (pendingIntent != null) {
                    if (cacheService != null) {
                        cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(cacheIntent);
                    }
                    Analytics.logEvent("Podcast", "Play", "Podcast39684");
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Same filtering as download-and-play. It uses the bound service when there is one, or
            // a DOWNLOAD intent with autoplay off.
            case G_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                final AudioItem selectedItem = playlist.getItem(selectedIndex);

                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.startDownload(selectedItem.uri, false);
                } else {
                    Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }

            case G_CANCEL: {
                // Cancelling needs the bound service, so nothing happens while it is unbound.
                if (playlist == null || cacheService == null) {
                    break;
                }
                final AudioItem selectedItem = playlist.getItem(selectedIndex);

                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }

            case G_STREAM:
            // Streaming and playing share the playTrack path, which resumes from any saved
            // progress.
            case G_PLAY: {
                playTrack(selectedIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast39684");
                break;
            }

            // Acts only when the service plays this playlist and the selected row is its current
            // index. Pausing any other row does nothing.
            case G_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }
                final boolean isPlayingThisPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex));

                if (isPlayingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;
            }

            case G_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }
                final boolean isPlayingThisPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex));

                if (isPlayingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;
            }

            // For the current track, the player is seeked to 0 and the saved progress is reset.
            // For any other row, only the saved progress is reset. playTrack reads that progress,
            // so the next play starts from the beginning. The list is redrawn so the row's
            // progress display updates.
            case G_REWIND: {
                if (audioService == null || playlist == null) {
                    break;
                }
                final boolean isPlayingThisPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex));
                boolean rewound = false;

                if (isPlayingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                    rewound = true;
                }

                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Shares the selected episode as plain text built by buildNowPlayingText, or shows a
            // toast when there is no playlist or item.
            case G_SHARE: {
                if (!shareEnabled) {
                    break;
                }
                String errorText = null;
                final Intent sendIntent;
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(selectedIndex);

                    if (ai != null) {
                        String nowPlayingText = buildNowPlayingText(ai);

                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, lastSelectedIndex));
                        }
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        errorText = getString(R.string.error_could_not_get_selected_item);
                        sendIntent = null;
                    }
                } else {
                    errorText = getString(R.string.error_no_playlist);
                    sendIntent = null;
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                } else if (errorText != null) {
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Deletes the cached file through the bound service, or with a DELETE intent when
            // unbound. AudioCacheServiceReceiver reports the result through the DELETED broadcast.
            case G_DELETE: {
                if (playlist == null) {
                    break;
                }
                final AudioItem selectedItem = playlist.getItem(selectedIndex);

                if (selectedItem == null) {
                    break;
                }
                if (cacheService == null) {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                } else {
                    cacheService.deleteItem(selectedItem.uri);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores track-info and refresh state from the saved bundle, and reads the
     * auto-play request. If the playlist manager is idle, an expandable playlist is loaded from
     * its file. A non-expandable one is built from resources on the spot and shown. If the manager
     * is busy, its broadcast will deliver the list, and only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39684_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isNowPlayingShown = false;

        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;

            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A parcelled lookup item means a track-info fetch was in progress when the screen was
            // destroyed.
            if (trackInfoItem != null) {
                isNowPlayingShown = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoRefreshPending = false;

        if (!Podcast39684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39684_track_types,
                    R.array.Podcast39684_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Loads with a maximum age of 0 while a track-info dialog is being restored, and
                // of 86,400,000 ms (one day) otherwise.
                loadPlaylist(showingTrackInfo || isNowPlayingShown
                        ? 0
                        : DEFAULT_LIST_VALID_DURATION_MILLISECS);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Podcast39684" +
                        "/podcast_playlist_407387_214224_39684";
                expander = expander.fromResources(this,
                        R.array.Podcast39684_track_files,
                        R.array.Podcast39684_track_titles,
                        R.array.Podcast39684_track_descriptions,
                        R.array.Podcast39684_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684_Episode";
                // Built synchronously, so refreshList can create the adapter before onCreate
                // returns.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start with the manager busy, the expandable flag is computed here. On
            // recreation, the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39684_track_types,
                        R.array.Podcast39684_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast39684_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout containerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, containerView);
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The waiting dialog's cancel listener stops the running lookup and clears its item. The info
     * dialog is inflated once and kept in trackInfoView. Its OK button and cancel both clear
     * showingTrackInfo, so onPrepareDialog and onSaveInstanceState treat it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_WAIT_FOR_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. A cancel that arrives after
                        // showTrackInfo has cleared the task leaves the dialog state alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Podcast39684.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast39684.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is kept as an always-visible action or removed, depending
     * on shareMenuShown. Refresh is kept only when refreshNeeded, and a refresh that started
     * before the menu existed begins animating here. The base class's createOptionsMenu supplies
     * the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items return false so the base class can handle them. Repeat items apply the mode
     * without a toast, and only when a playlist exists. The other cases are share, preferences,
     * stop, refresh and "go to current track". The base handler is consulted only when nothing
     * here handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                result = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                result = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // Prefers the service's now-playing text, unless it is the "no track" string,
                // followed by the current item's URI. For example, "Sermon A" and URI u give the
                // listening_to text for "Sermon A", a space, then u. Without an active service,
                // the text comes from the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String meDescription = audioService.getNowPlayingText();
                    if (meDescription != null && meDescription.length() > 0) {
                        final String noTrackPlaying = getString(R.string.no_track);

                        if (!meDescription.equals(noTrackPlaying)) {
                            nowPlayingText = getString(R.string.listening_to, meDescription);
                        }
                    }
                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, lastSelectedIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.refresh: {
                // Saves the scroll position first, so the list can return to it after the playlist
                // is rebuilt.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39684");
                break;
            }

            case R.id.goto_current_track: {
                // Only reachable when the service plays this playlist and it has a current index.
                // onPrepareOptionsMenu hides the item otherwise, and the toast covers a stale
                // menu.
                boolean isCurrentTrackAvailable = (playlist != null) &&
                        (audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = isCurrentTrackAvailable ? playlist.getCurrentIndex() : -1;
                boolean handled = isCurrentTrackAvailable && (playlistIndex != -1);

                if (handled) {
                    final Intent intent = new Intent(this, Podcast39684_Episode.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlistIndex);
                    Podcast39684_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and ends the retaining-instance window.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields. For each row, an empty value hides its
     * heading, divider line and text, and a value shows all three. The description row also
     * restores the saved scroll offset. For the waiting dialog, the lookup task that matches the
     * item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skips filling when the dialog is not meant to be shown or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String value = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    textView.setText(value);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, once the description text
                            // has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast39684.this.trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Picks a lookup by item kind. A live stream is fetched with Downloader unless its URL
            // equals lastBadHtml, in which case an empty info dialog follows. An asset is opened
            // from the app's assets and read by AssetInfoTask. Anything else is fetched by URL
            // with RemoteInfoTask. Every listener leads to showTrackInfo.
            case DIALOG_WAIT_FOR_TRACK_INFO: {
                final AudioItem ai = trackInfoItem;

                if (ai != null) {
                    String itemUrl = ai.uri;

                    if (ai.type.isLiveStream()) {
                        if (isNewHtml(itemUrl)) {
                            trackInfoItem = ai;
                            final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(ai, info);
                                }
                            };
                            final Downloader task = new Downloader(streamListener);

                            trackInfoTask = task;
                            task.execute(itemUrl);
                        } else {
                            showTrackInfo(ai, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = ai;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(ai, info);
                            }
                        };

                        if (ai.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;
                            try {
                                final String assetParent = playlist != null ? playlist.folder : null;
                                // With folder "Pod" and item URI "a.mp3" the asset path is
                                // "Pod/a.mp3". With no folder or an empty one it is just "a.mp3".
                                final String hasAssetParent = assetParent != null && !"".equals(assetParent) ? assetParent + "/" : "";
                                final String assetPath = hasAssetParent + itemUrl;
                                final AssetManager assets = getAssets();
                                final AssetFileDescriptor afd = assets.openFd(assetPath);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Podcast39684.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                            applyTrackInfo(ai, TrackInfo2.empty());
                                            Podcast39684.this.trackInfoScrollY = 0;
                                            Podcast39684.this.showingTrackInfo = true;
                                            Podcast39684.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(itemUrl);
                        }
                    }
                } else {
                    // With no item to look up, for example after recreation without a parcelled
                    // item, the waiting dialog is dismissed on the next main-loop pass.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index. The method returns whatever the base class returns.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        boolean superCalled = false;

        MenuItem menuItem = menu.findItem(R.id.goto_current_track);

        if (menuItem != null) {
            boolean isCurrentTrackAvailable =
                    (playlist != null) &&
                            (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
            int playlistIndex = isCurrentTrackAvailable ? playlist.getCurrentIndex() : -1;
            boolean enableGotoCurrentTrack =
                    isCurrentTrackAvailable && (playlistIndex != -1);

            menuItem.setVisible(enableGotoCurrentTrack);
        }
        superCalled = super.onPrepareOptionsMenu(menu);
        result = result || superCalled;
        return result;
    }

    /**
     * The request codes are the TYPE_ values passed in requestStoragePermission. A granted answer
     * sets the sound for the parked position. The parked request is cleared afterwards in every
     * case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingRequestData, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingRequestData, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingRequestData, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestData = -1;
    }

    /**
     * When the screen returns from the background with an expandable playlist, ads are reset and
     * the manager's saved status is read. EXPANDED triggers a fresh expansion, and SAVED reloads
     * the file with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus ps = Podcast39684_PlaylistManager.readStatus(this);

            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_LIST_VALID_DURATION_MILLISECS);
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

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state and the refresh and playlist flags under the keys onCreate
     * reads. The scroll offset is taken from the live view only while the info dialog is showing.
     * Otherwise the key is left out and onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action unless a connection exists or is pending. It
     * starts and binds the cache service, or, if already bound, selects and merges its two index
     * files again. It registers the cache, audio, ringtone and playlist-manager local receivers
     * once each. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && (cacheService != null)) {
                // The order matches the connection callback: select the shared cache, then merge
                // this podcast's cache into it.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39684_cache.dat");
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist if it is expandable and the manager is not already saving or expanding.
     * It then cancels the cache task and unbinds the audio service. The adapter's cache is
     * detached before the cache is saved and unbound, so rows never query a released service. All
     * four receivers are unregistered and nulled so onStart registers them afresh, and cached
     * views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast39684_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache(null);
        }
        // The save request is made while the cache service reference is still held. The reference
        // is nulled just after.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Background reconciliation of cache entries against files on disk and against the player. It
     * returns a Boolean saying whether any entry changed, and onPostExecute redraws the list only
     * in that case. It reads the activity's playlist and services directly and checks isCancelled
     * on every item.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The service field is read once, so onStop nulling it does not affect this run.
            AudioCacheService cacheService = Podcast39684.this.cacheService;
            boolean changed = false;

            if ((playlist == null) || (cacheService == null)) {
            } else {
                // When external storage is unavailable, every available entry counts as missing
                // and is marked unavailable.
                boolean keepCached = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as the
                    // current item, so isSameAs fails for every row.
                    AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem ai = playlist.getItem(i);

                        if (ai == null) {
                            continue;
                        }
                        final String url = ai.uri;
                        final boolean isCurrentItem = ai.isSameAs(currentItem);
                        final CacheItem cacheItem;

                        if (cacheService.isCached(url)) {
                            cacheItem = cacheService.getItem(url);
                            // An available entry whose file is gone becomes unavailable. An
                            // unavailable DOWNLOADED entry becomes available again if its file
                            // exists, and is reset to NONE if not.
                            if (cacheItem.available) {
                                boolean localFileExists = keepCached && isCachedLocally(cacheItem.fileName);

                                if (!localFileExists) {
                                    cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else {
                                final CacheStatus cs = cacheItem.status;

                                if (cs == CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = keepCached && isCachedLocally(cacheItem.fileName);

                                    if (localFileExists) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // Reads the status from the item fetched before the changes above.
                            final CacheStatus cs = cacheItem.status;

                            // Queued downloadable entries are restarted when downloads are
                            // allowed. An entry marked PLAYING or STREAMING that is not the
                            // service's current item of this playlist is reset to STOPPED.
                            if (autoDownload && (cs == CacheStatus.QUEUED)) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    cacheService.startDownload(ai.uri, false);
                                }
                            } else if ((cs == CacheStatus.PLAYING) || (cs == CacheStatus.STREAMING)) {
                                if (!playlistsMatch || !isCurrentItem) {
                                    cacheService.setStatus(url, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Only the service's current item in this playlist gets live status:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (!playlistsMatch || !isCurrentItem) {
                            continue;
                        }
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(url, CacheStatus.STREAMING);
                            } else {
                                cacheService.setStatus(url, CacheStatus.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(url, CacheStatus.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service, only the file-availability pass runs and no
                    // playback status is touched.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem ai = playlist.getItem(i);

                        if (ai == null) {
                            continue;
                        }
                        String url = ai.uri;

                        if (cacheService.isCached(url)) {
                            final CacheItem cacheItem = cacheService.getItem(url);
                            boolean keepFile;

                            if (cacheItem.available) {
                                keepFile = keepCached && isCachedLocally(cacheItem.fileName);
                                if (!keepFile) {
                                    cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else {
                                final CacheStatus cs = cacheItem.status;

                                if (cs == CacheStatus.DOWNLOADED) {
                                    keepFile = keepCached && isCachedLocally(cacheItem.fileName);
                                    if (keepFile) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheStatus.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            boolean refresh = (Boolean) result;

            if (!isCancelled() && refresh && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            } else {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's list with repeat
     * off and the current shuffle mode, sync it into the service, redraw, and push it to the
     * service when the service had none or held the same playlist. LOADED also saves the list
     * again. NOT_LOADED falls back to expanding from resources. EXPANDED and an ERROR with status
     * ERROR_EXPANDING stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist field is replaced, so the comparison is made
                // against the list shown until now.
                boolean syncPlaylists =
                        ((Podcast39684.this.audioService != null) &&
                                ((Podcast39684.this.audioService.getPlaylist() == null) ||
                                        (Podcast39684.this.audioService.getPlaylist().isSamePlaylist(Podcast39684.this.playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast39684.this.getShuffleMode();
                Playlist parsedList = Podcast39684_PlaylistManager.getCurrentPlaylist();

                if (parsedList == null) {
                    return;
                }
                Podcast39684.this.playlist = parsedList;
                Podcast39684.this.playlist.repeatMode = repeatMode;
                Podcast39684.this.playlist.shuffleMode = shuffleMode;
                Podcast39684.this.syncPlaylist(Podcast39684.this.playlist);
                Podcast39684.this.refreshList();
                savePlaylist();
                if (syncPlaylists) {
                    Podcast39684.this.audioService.setPlaylist(Podcast39684.this.playlist);
                    Podcast39684.this.audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncPlaylists =
                        ((Podcast39684.this.audioService != null) &&
                                ((Podcast39684.this.audioService.getPlaylist() == null) ||
                                        (Podcast39684.this.audioService.getPlaylist().isSamePlaylist(Podcast39684.this.playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast39684.this.getShuffleMode();
                Playlist parsedList = Podcast39684_PlaylistManager.getCurrentPlaylist();

                if (parsedList != null) {
                    Podcast39684.this.playlist = parsedList;
                    Podcast39684.this.playlist.repeatMode = repeatMode;
                    Podcast39684.this.playlist.shuffleMode = shuffleMode;
                    Podcast39684.this.syncPlaylist(Podcast39684.this.playlist);
                    Podcast39684.this.refreshList();
                    if (syncPlaylists) {
                        Podcast39684.this.audioService.setPlaylist(Podcast39684.this.playlist);
                        Podcast39684.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                Podcast39684.this.stopRefreshing();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                ;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39684.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusText == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException for a status name outside
                // PlaylistStatus, so the extra must carry an enum constant's name.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                switch (status) {
                    case ERROR_EXPANDING:
                        Podcast39684.this.stopRefreshing();
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. STATUS_CHANGE redraws the list. DELETED shows a toast when the
     * URI belongs to this playlist. LOADED for either cache index file reruns the reconciliation
     * task and redraws. ERROR toasts the message when it is not empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (url != null && url.length() > 0 && playlist != null) {
                    int playlistIndex = playlist.indexOfUri(url);
                    // True when the deleted URI appears anywhere in this playlist, not only at its
                    // current index.
                    boolean wasCurrentFile = playlistIndex != -1;

                    if (wasCurrentFile) {
                        Toast.makeText(Podcast39684.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (fileName != null) {
                    // Only the two index files selected and merged in onStart and the connection
                    // callback trigger a refresh.
                    if (fileName.equals("audio_cache.dat") ||
                            (fileName.equals("Podcast39684_cache.dat")))
                    {
                        startCacheRefresh();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast39684.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts only while the service plays this playlist, and ignores all
     * others. A state change redraws the rows. A position change moves the seek bar and time label
     * when the seek bar exists. An error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }
}
