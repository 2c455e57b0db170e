/*
 * Runs the episode list screen for one podcast: it shows a playlist in a RecyclerView, drives
 * playback through a bound AudioService, and tracks downloads and saved positions through a bound
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves state, unbinds and unregisters them, so every service call must tolerate a null or
 * stale reference between those points. The playlist comes either straight from resource arrays or
 * from the playlist manager service, which answers with broadcasts that replace the shared
 * playlist field and rebuild the adapter. Context menu groups, permission request codes and dialog
 * ids 2 and 3 are plain integers, and each one is matched by value between the code that creates
 * it and the callback that handles it. CacheSyncTask brings the cache records into line with the
 * files on disk and with what the audio service is playing.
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

/**
 * Acts as its own click listener, item listener, context menu listener and adapter listener, so
 * setupAdapter passes this activity into the adapter three times and the adapter calls back into
 * the methods below.
 */
public class Podcast24812 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Stays -1 unless set elsewhere; it is only passed to AppUtils.getAppName to build the
     * fallback share text used when no track text is available.
     */
    int appId = -1;
    private View dialogView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it, onCreate restores it, showTrackInfo resets it to 0, and onPrepareDialog applies it after
     * layout.
     */
    int scrollY;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * build. It decides whether onCreate loads from the manager, whether onStop saves, and whether
     * onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, the first track plays once the audio service
     * is bound and the list is ready; it is cleared after one use so the first track plays at most
     * once.
     */
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes that item when this is false.
     */
    private boolean needRefresh;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu checks it and replays the request once the item has been inflated.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    /**
     * trackTitle through trackDescription hold the text for the track info dialog (id 2).
     * onPrepareDialog shows each section only when its string is non-empty, and
     * onSaveInstanceState and onCreate carry all of them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while dialog 2 is meant to be on screen; the OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It wins
     * over autoPlayFirst and is reset to -1 once it has been used.
     */
    private int autoPlayTrack;
    /**
     * Item whose details dialog 3 is fetching. It is parcelled as "GettingTrackInfo" so a fetch in
     * progress survives recreation, and onCreate counts it as a dialog being restored.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose info fetch failed with code -3 or -1. isNewHtml compares
     * against it so that stream is shown with empty info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as-sound request through the
     * write-settings screen and the storage permission prompt; -1 in either means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Static, so it applies to every instance; when false, the download entries are left out of
     * the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One gate shared by all instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private Toast toast;
    private TextView trackTitleText;
    private String statusText;
    private int dialogFlagsA;
    private int dialogFlagsB;
    /**
     * audioBound is true between onServiceConnected and onStop or a disconnect, while
     * audioBindRequested marks a bind still in flight so that onStart does not issue a second one.
     * cacheBound and cacheBindRequested below do the same for the cache service.
     */
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * canSetRingtone, canSetNotification and canSetAlarm gate context menu groups 1, 2 and 3 in
     * onContextItemSelected; while one is false, its group is consumed and does nothing.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    /**
     * shareEnabled controls the share entry (group 4) in item context menus and its handling;
     * showShareAction controls the share item in the options menu.
     */
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean blinkVisible;
    /**
     * On each tick the runnable flips the visibility of the current-time text, so the text blinks
     * between visible and invisible.
     */
    private BlinkTimer blinker;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the thread
     * that built the activity, which for an activity is the main thread.
     */
    private final Handler handler;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Podcast24812.SetRingtoneReceiver ringtoneReceiver;
    private Podcast24812.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Podcast24812.CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Updates the seek bar and time text from the audio service and posts itself again one second
     * later while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * Last value passed to onPositionChanged other than -1.
     */
    private int lastChangedValue;

    /**
     * Sets field defaults and builds the callbacks the lifecycle methods use later: the blink
     * runnable, both service connections and the progress updater. Each of them captures this
     * activity.
     */
    public Podcast24812() {
        this.playMode = PlayMode.STREAM;
        this.toast = null;
        this.dialogFlagsA = -536870913;
        this.dialogFlagsB = -536870913;
        this.audioBound = false;
        this.audioBindRequested = false;
        this.canSetRingtone = false;
        this.canSetNotification = false;
        this.canSetAlarm = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast24812.this.currentTimeText != null) {
                    // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the text's
                    // space in the layout so nearby views do not shift while it blinks.
                    int visibility = Podcast24812.this.blinkVisible ? 0 : 4;
                    Podcast24812.this.currentTimeText.setVisibility(visibility);
                    Podcast24812.this.blinkVisible = !Podcast24812.this.blinkVisible;
                }
            }
        });
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service, and get() dereferences it to reach
                // the running instance.
                Podcast24812.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Podcast24812.this.audioBound = true;
                // Decides whose playlist wins. If the service already holds a non-empty playlist
                // that matches ours, the service's copy is adopted so its current index and state
                // are shown. If the service has none or an empty one, ours is handed over. If the
                // service is busy with a different playlist, it is left untouched.
                if (Podcast24812.this.playlist != null && Podcast24812.this.audioService != null) {
                    Playlist servicePlaylist = Podcast24812.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast24812.this.playlist.matches(servicePlaylist)) {
                            Podcast24812.this.playlist = servicePlaylist;
                            Podcast24812.this.audioService.playerType = 2;
                            Podcast24812.this.audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24812.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Podcast24812.this.audioService.setPlaylist(Podcast24812.this.playlist);
                        Podcast24812.this.audioService.playerType = 2;
                        Podcast24812.this.audioService.setActive(true);
                    }

                    // Started after the binding because the sync compares cache records with the
                    // service's current item and playback state.
                    Podcast24812.this.startCacheSync();
                    // An explicit track takes precedence over playing the first one, and both
                    // requests are cleared so a later reconnection does not replay them. For
                    // example, launching with AutoPlayTrack 3 calls playTrack(3) and then sets
                    // autoPlayTrack back to -1.
                    if (Podcast24812.this.autoPlayTrack >= 0) {
                        Podcast24812.this.playTrack(Podcast24812.this.autoPlayTrack);
                        Podcast24812.this.autoPlayTrack = -1;
                        Podcast24812.this.autoPlayFirst = false;
                    } else if (Podcast24812.this.autoPlayFirst) {
                        Podcast24812.this.playTrack(0);
                        Podcast24812.this.autoPlayFirst = false;
                    }
                }

                // The goto-current-track item depends on the service's playlist, so the menu is
                // prepared again.
                Podcast24812.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared here; the audioService reference stays until onDestroy.
                Podcast24812.this.audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Podcast24812.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Podcast24812.this.cacheBound = true;
                // The shared cache file is selected first and this podcast's own cache file is
                // then merged into it; the LOADED broadcast for either file name triggers another
                // sync in AudioCacheServiceReceiver.
                Podcast24812.this.cacheService.selectCache("audio_cache.dat");
                Podcast24812.this.cacheService.loadAndMerge("Podcast24812_cache.dat");
                // If the service is already playing our playlist, it is marked active again now
                // that both services are available.
                if (Podcast24812.this.audioService != null && Podcast24812.this.playlist != null
                        && Podcast24812.this.playlist.matches(Podcast24812.this.audioService.getPlaylist())) {
                    Podcast24812.this.audioService.setActive(true);
                }

                // The adapter gets the cache so rows can show download status and saved progress.
                PlaylistAdapter adapter = (PlaylistAdapter) Podcast24812.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(Podcast24812.this.cacheService);
                }

                Podcast24812.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // After a disconnect, the cache snapshot and the adapter's cache reference are
                // dropped so no row reads from a service that is gone.
                Podcast24812.this.cacheBound = false;
                Podcast24812.this.cacheSnapshot = null;
                PlaylistAdapter adapter = (PlaylistAdapter) Podcast24812.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(null);
                }
            }
        };
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Nothing happens until both the service and the seek bar exist.
                if (Podcast24812.this.audioService != null && Podcast24812.this.seekBar != null) {
                    int position = Podcast24812.this.audioService.getPosition();
                    // A position of -1 from the service means there is no position, so the time
                    // text is reset to "0:00".
                    if (position != -1) {
                        Podcast24812.this.seekBar.setProgress(position);
                        Podcast24812.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Podcast24812.this.seekBar.setProgress(position);
                        Podcast24812.this.setCurrentTime("0:00");
                    }

                    // The updater reposts only while playing, so pausing or stopping ends the loop
                    // on its next run.
                    if (Podcast24812.this.audioService.isPlaying()) {
                        Podcast24812.this.seekBar.postDelayed(Podcast24812.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Collapses the refresh item's action view, which ends the progress display, and clears the
     * deferred flag so a menu rebuilt later does not start progress again.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist rather than the
     * intent, so it must be set before startService; the intent only names the JSON file to write.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.action.SAVE", null, this, Podcast24812_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24812_playlist.json");
        Podcast24812_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Each call needs its own request code. With flags 0, intents that differ only in extras
     * resolve to the same PendingIntent, so a shared code would hand back an older track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix, and a title only when it is non-empty. It
     * also nests a PendingIntent that starts the manager loading the saved playlist file, using
     * another fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24812_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24812_PlaylistManager.createLoadIntent(context, "Podcast24812_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share sentence for one item. With a title, any artist, album and date go in
     * parentheses joined by ", " and the URI follows; without a title, the URI alone is used. For
     * example, title "Hope" with album "Vol 1" and a date but no artist gives "Hope (Vol 1, <short
     * date>) <uri>". A null item yields "" inside the listening_to template.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parenthesised part is added only when at least one of artist, album or date
                // is present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasDate) {
                            // DateParser converts the stored date text to a Date, and
                            // formatDateTime shows only the date in abbreviated form.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = title + ")";
                }

                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * The maximum age goes to the manager with the file name. onCreate passes one day, or 0 while
     * a track info dialog is being restored, and onRestart passes one day. The result comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.action.LOAD", null, this, Podcast24812_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24812_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back-press and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called when a stream's metadata arrives. The task and pending item are cleared at once, and
     * the dialog swap is posted to the handler so it runs on the handler's thread. There the
     * progress dialog 3 is removed, the fields are filled, and dialog 2 is shown scrolled to the
     * top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24812.this.removeDialog(3);
                    Podcast24812.this.setTrackInfo(item, info);
                    Podcast24812.this.scrollY = 0;
                    Podcast24812.this.showingTrackInfo = true;
                    Podcast24812.this.showDialog(2);
                    Podcast24812.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode in three places: the service if bound, the in-memory playlist, and the
     * REPEAT_MODE preference stored by enum name. commit writes synchronously. A null or empty
     * message skips the toast, as the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast is created and then reused, so repeated taps replace its text instead of
            // queueing several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stream metadata fills the title and the status block. A song title goes two line breaks
     * below the item title, and the status block has five lines: online state, listeners, peak,
     * maximum and bitrate. Artist, album and year are cleared, so those sections stay hidden for
     * streams.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // info is compared by reference with the value TrackInfo2.empty() returns; in that case,
        // or for null, only the item title is shown and the status block is empty.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }

            this.trackShoutcast = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }

        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * True only for a non-null address that differs from the last failed one; a null URI gives
     * false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The file name is resolved to a path by the cache service. The check is false when the cache
     * service is unbound or the name is null or empty, so callers treat those cases as a missing
     * file.
     */
    private boolean localFileExists(String fileName) {
        AudioCacheService service = this.cacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Second step of set-as-sound, after the write-settings check. The request is recorded first
     * because the rationale dialog and onRequestPermissionsResult finish it asynchronously. A
     * result other than 0 (PERMISSION_GRANTED) for storage writing leads either to a rationale
     * dialog or straight to the system prompt; when permission is already held, the sound is set
     * at once.
     */
    private void requestPermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are the dialog's negative and positive buttons. Only positive
                        // goes on to the system prompt, reusing the stored request code so
                        // onRequestPermissionsResult can tell which sound type was wanted.
                        switch (which) {
                            case -2:
                                Podcast24812.this.pendingRequestCode = -1;
                                Podcast24812.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast24812.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24812.this.pendingRequestCode);
                                return;
                            default:
                                Podcast24812.this.pendingRequestCode = -1;
                                Podcast24812.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast24812.this.pendingRequestCode = -1;
                        Podcast24812.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingRequestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
            // accepts. For example, code 3 from the alarm menu entry calls setAsSound(trackIndex,
            // 4).
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it. The view is looked up
     * lazily because playTrack and onStop null the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Gives the audio service a newly loaded playlist while keeping its current track. When the
     * service's playlist does not match but isSamePlaylist says it has the same source, the
     * current item is found in the new list: first at the service's index, then by item, then by
     * URI. For example, if the service is on index 4 and that item now sits at 5, index 5 is
     * chosen. A different source returns early and leaves the service alone.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list holds the same item at
                    // that position; otherwise the item is searched for, and with no current item
                    // the index becomes -1 and is then skipped by isValidIndex.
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the rows and the context menu, which read
                // playlist.playbackState, agree with the service.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Plays one row. The index is stored on the playlist first, and the item is read through the
     * adapter. Nothing happens unless the audio service is bound, which is why autoplay waits for
     * onServiceConnected. A saved position of 0 or more from the cache goes along as SEEK_TO so
     * playback resumes where it stopped.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                int seekTo = this.cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }

            this.startService(intent);
            // Dropped so the next status update looks the view up again.
            this.trackTitleText = null;
            // The same PLAY intent is used to bind, so the connection callback can adopt the
            // playlist if the earlier binding had been lost.
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid and map to ringtone, notification and alarm; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Looks the view up lazily and keeps it until onStop clears the cached reference.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Each call starts a new task and replaces the stored reference; onStop cancels only the task
     * stored last.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new Podcast24812.CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The static setter
     * publishes a template that carries the path, source, modes and episode class, and the intent
     * carries the array ids, the file name and a request to save after expanding. Progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestExpandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24812_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24812/podcast_playlist_407387_214224_24812";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812_Episode";
        Podcast24812_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24812_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24812_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24812_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24812_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24812_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist and cache. It
     * then restores the saved scroll position and performs any pending autoplay.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast24812));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on some other playlist; a pause on our own playlist is left
                // alone. The request is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no explicit track and no first-track request, there is nothing to play and
                // autoPlayFirst stays false.
                if (!this.autoPlayFirst) {
                    return;
                }

                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * Shuffle mode given to every playlist that this activity builds or that arrives from the
     * manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the "listIndex" stored by saveScrollState in this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) saved as 0, along with
     * the playlist's playback state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void saveScrollState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped; the receivers and the previous and next buttons use it to decide whether the
     * service owns navigation.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (M), changing system sounds needs the separate write-settings grant; earlier
     * versions need no such grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Phone type 0 is PHONE_TYPE_NONE, which
     * setAsSound uses to refuse ringtones on devices without a phone radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so read-only or removed storage counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item is not inflated yet, the request is remembered in progressWhenReady for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast24812_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast24812_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    @Override
    protected final void onPositionChanged(int value, int other) {
        // -1 is skipped so the field keeps the last real value.
        if (value != -1) {
            this.lastChangedValue = value;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.hasLocalFile(item.uri)) {
                    // Example: for a remote item with cache status NONE that is not current, this
                    // adds download-and-play (11), download (12) and stream (14), plus rewind (18)
                    // if a saved position above 0 exists.
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        boolean canDownload;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        if (this.cacheService != null && (status = this.cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }

                        if (canDownload) {
                            // Download-and-play is hidden while the item is streaming, but a plain
                            // download is still offered.
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = this.cacheService != null && this.cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    boolean canStream;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (this.cacheService != null && (streamStatus = this.cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service holds our playlist and this row is its current
                    // index; pause, stop and the service-based rewind depend on it.
                    boolean isCurrent = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is shown for a current item that is playing or paused. Rewind appears
                    // when the live position is above 0, or, for other items, when the cache has a
                    // saved position above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                    // For local items, the state comes from the playlist's copy of the playback
                    // state, which syncPlaylist keeps up to date, rather than from the service.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered unless this very row is playing, so a paused or stopped
                    // current item can be resumed.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports a downloaded local file for this
                    // URI.
                    if (item != null && this.cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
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
        return this.getString(R.string.Podcast24812_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static gate, with the key "none", whether ads are allowed.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads a banner into the content ad container after the base class has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, track 0 is requested. The player type is set both on the
                    // service field and in the intent.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24812");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
            } else if (id == R.id.indicator_repeat) {
                // The modes cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast each time; a missing playlist counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no row position, so such items go straight to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // metadata fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        boolean trackPlay = false;
        switch (groupId) {
            case 1:
                // Set-as-sound needs two grants in order: write-settings first, through
                // requestWriteSettings and onActivityResult, then storage writing through
                // requestPermissionAndSet.
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSet(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.canSetNotification) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSet(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSet(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildListeningText(audioItem);
                            // If the built text is empty, the app name is used inside the
                            // listening_to template.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Live streams have no end, so download entries never act on them.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play intent from matching any other
                        // track's pending intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With the cache bound, the download is started directly; otherwise
                            // the same request goes as a DOWNLOAD intent that also starts the
                            // service. Either way the play intent is attached to run once the
                            // download completes.
                            if (this.cacheService != null) {
                                this.cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache, the request travels as a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Stream (14) and play (15) both go through playTrack; the cache status recorded by
            // CacheSyncTask marks the difference afterwards.
            case 15:
                this.playTrack(itemId);
                trackPlay = true;
                break;
            case 16:
                // Pause and stop act only on the current row of the playlist the service holds, so
                // a stale menu for another row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // For the current item, both the player and the saved cache position go back
                    // to 0. For any other item, only the saved position is cleared, which the next
                    // playTrack would otherwise pass as SEEK_TO. The rows are redrawn only if
                    // something was reset.
                    boolean rewound = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        rewound = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache, deletion is sent as a DELETE intent; the DELETED
                        // broadcast later shows a toast if the URI belongs to this playlist.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackPlay) {
            Analytics.logEvent("Podcast", "Play", "Podcast24812");
        }

        return true;
    }

    /**
     * First step of set-as-sound when the write-settings grant is missing. The request is
     * recorded, and on OK the system screen opens for this package with request code 50, which
     * onActivityResult resumes.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast24812.this.pendingRequestCode = -1;
                        Podcast24812.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast24812.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast24812.this.pendingRequestCode = -1;
                        Podcast24812.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast24812.this.pendingRequestCode = -1;
                Podcast24812.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Last step of set-as-sound, once both grants are held. It checks in order: storage mounted, a
     * playlist, a valid index, not a live stream, and, for type 1 (ringtone), a phone radio. The
     * item, the playlist folder and the type are then handed to SetRingtoneService, and each
     * failure shows a toast that names the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24812_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringDialog;
        if (bundle != null) {
            restoringDialog = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringDialog;
            // The keys read here must match those written in onSaveInstanceState; "LastBad7Html"
            // is spelled the same in both.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as a dialog being restored, which changes the
            // load age below.
            if (this.pendingItem != null) {
                restoringDialog = true;
            }

            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.scrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The notification flag is read, but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        if (!Podcast24812_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24812_track_types, R.array.Podcast24812_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The normal start allows a saved playlist up to one day old; while a dialog is
                // being restored, 0 is passed instead.
                this.requestLoadPlaylist(!this.showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24812/podcast_playlist_407387_214224_24812";
                // A fixed playlist is built synchronously from the four resource arrays, so the
                // adapter exists right away and no broadcast is awaited.
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24812_track_files, R.array.Podcast24812_track_titles, R.array.Podcast24812_track_descriptions, R.array.Podcast24812_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812_Episode";
                this.playlist = tracks.build();
                this.setupAdapter();
            }
        } else {
            // Recreation after a state save already restored these flags from the bundle, so they
            // are recomputed only on a fresh start.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24812_track_types, R.array.Podcast24812_track_files);
            }

            if (Podcast24812_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                this.dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Podcast24812.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Podcast24812.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the wait stops the fetch and forgets the item, so a recreated
                        // activity does not start it again.
                        if (Podcast24812.this.trackInfoTask != null) {
                            Podcast24812.this.trackInfoTask.cancel(true);
                            Podcast24812.this.trackInfoTask = null;
                            Podcast24812.this.pendingItem = null;
                            Podcast24812.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            // The item reference is what showRefreshProgress and hideRefreshProgress expand and
            // collapse.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    // If there is no matching playlist or no current index, a toast says there is
                    // no current track.
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast24812_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24812_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because setupAdapter restores it after the
                // expanded list replaces the old one.
                this.saveScrollState();
                this.requestExpandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24812");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // With an active service, the share text is its now-playing text plus the current
                // item's URI, and the placeholder no_track text is ignored. Otherwise the
                // playlist's current item is used, and in the end the app name if nothing else was
                // found.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is meant to be shown and the dialog view exists.
            if (!this.showingTrackInfo || this.dialogView == null) {
                return;
            }

            TextView titleView = (TextView) this.dialogView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.dialogView.findViewById(R.id.artist_heading);
            View artistLine = this.dialogView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.dialogView.findViewById(R.id.artist_text);
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackArtist);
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

            View albumHeading = this.dialogView.findViewById(R.id.album_heading);
            View albumLine = this.dialogView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.dialogView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackAlbum);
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

            View yearHeading = this.dialogView.findViewById(R.id.year_heading);
            View yearLine = this.dialogView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.dialogView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackYear);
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

            View shoutcastHeading = this.dialogView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.dialogView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.dialogView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackShoutcast);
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

            View descriptionHeading = this.dialogView.findViewById(R.id.description_heading);
            View descriptionLine = this.dialogView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.dialogView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.dialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after the text has been laid out; an
                        // immediate scrollTo could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast24812.this.scrollY);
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
            // For id 3, the fetch depends on the item. A live stream not seen failing uses
            // Downloader, and one that failed before shows empty info at once. Assets are read
            // through a file descriptor, and any other item goes to RemoteInfoTask by URI.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        InfoListener listener = new InfoListener(this, item);
                        Downloader downloader = new Downloader(listener);
                        this.trackInfoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }

                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;
                LocalInfoListener listener = new LocalInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder is joined in front, so folder "audio" and URI "a.mp3"
                        // open the asset "audio/a.mp3"; a null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ErrorRunnable(this));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }

            // With no pending item, for example when the fetch was already forgotten, the progress
            // dialog is removed through a posted runnable that runs after this prepare call
            // returns.
            if (this.handler != null) {
                this.handler.post(new DismissRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24812_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.requestExpandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.requestLoadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.dialogView != null) {
            View scrollView = this.dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.scrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getPlayMode(this);
        // The request flag blocks a second bind while the first has not yet connected.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            // BIND_IMPORTANT asks the platform to treat the cache service as being as important as
            // this activity while bound.
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast24812_cache.dat");
        }

        IntentFilter filter;
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Podcast24812.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast24812.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast24812_PlaylistManager.isSavingOrExpanding(this)) {
            this.requestSavePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        // The adapter drops its cache reference before the service is unbound, so rows do not read
        // from a detached service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist with the one the
     * manager published, force repeat OFF and the current shuffle mode, sync the service, and
     * rebuild the adapter. NOT_LOADED starts an expansion instead, and an ERROR carrying
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service with the old
                // playlist. The service is updated only if it had no playlist or held one matching
                // ours; for example, a service playing another podcast keeps it.
                if (Podcast24812.this.audioService == null
                        || Podcast24812.this.audioService.getPlaylist() != null && !Podcast24812.this.audioService.getPlaylist().matches(Podcast24812.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast24812.this.getShuffleMode();
                Playlist loaded = Podcast24812_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast24812.this.playlist = loaded;
                    Podcast24812.this.playlist.repeatMode = repeatMode;
                    Podcast24812.this.playlist.shuffleMode = shuffleMode;
                    Podcast24812.this.syncPlaylist(Podcast24812.this.playlist);
                    Podcast24812.this.setupAdapter();
                    // A loaded playlist is written straight back to the file, whereas the
                    // expansion path already asked the manager to save after expanding.
                    Podcast24812.this.requestSavePlaylist();
                    if (updateService) {
                        Podcast24812.this.audioService.setPlaylist(Podcast24812.this.playlist);
                        Podcast24812.this.audioService.playerType = 2;
                    }

                    Podcast24812.this.supportInvalidateOptionsMenu();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast24812.this.requestExpandPlaylist();
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast24812.this.audioService == null
                        || Podcast24812.this.audioService.getPlaylist() != null && !Podcast24812.this.audioService.getPlaylist().matches(Podcast24812.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast24812.this.getShuffleMode();
                Playlist expanded = Podcast24812_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast24812.this.playlist = expanded;
                    Podcast24812.this.playlist.repeatMode = repeatMode;
                    Podcast24812.this.playlist.shuffleMode = shuffleMode;
                    Podcast24812.this.syncPlaylist(Podcast24812.this.playlist);
                    Podcast24812.this.setupAdapter();
                    if (updateService) {
                        Podcast24812.this.audioService.setPlaylist(Podcast24812.this.playlist);
                        Podcast24812.this.audioService.playerType = 2;
                    }

                    Podcast24812.this.supportInvalidateOptionsMenu();
                }

                // Progress ends after an expansion whether or not a playlist was published.
                Podcast24812.this.hideRefreshProgress();
                return;
            }

            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the exact enum constant name; an unknown name would throw
                    // IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast24812.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the cache service. STATUS_CHANGE redraws the rows. DELETED shows a toast only for
     * URIs in this playlist. LOADED for either of this screen's cache files runs a new sync and a
     * redraw. ERROR shows its message when one is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                        String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && Podcast24812.this.playlist != null && Podcast24812.this.playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast24812.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                        // Both the shared cache file and this podcast's own file can trigger the
                        // sync, matching the two files selected and merged in the service
                        // connection and onStart.
                        if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24812_cache.dat"))) {
                            Podcast24812.this.startCacheSync();
                            RecyclerView.Adapter adapter = Podcast24812.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast24812.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast24812.this.playlist != null) {
                        Podcast24812.this.playlist.indexOfUri(uri);
                    }
                }
            } else {
                RecyclerView.Adapter adapter = Podcast24812.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the audio service only while it holds our playlist, so broadcasts about other
     * playlists do not touch this list. State changes redraw the rows, position changes move the
     * seek bar and time text, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast24812.this.isPlaylistPlaying()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast24812.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast24812.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    Podcast24812.this.seekBar.setProgress(position);
                    Podcast24812.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast24812.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with what the audio service is playing. It runs off the UI thread and reads the activity's
     * fields directly, except the cache service, which it reads once at the start. onPostExecute
     * redraws the list only when a record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            AudioCacheService cacheService = Podcast24812.this.cacheService;
            boolean changed = false;
            // storageAvailable and canDownload are read once per run and applied to every item.
            if (Podcast24812.this.playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (Podcast24812.this.audioService != null) {
                    boolean isCurrentPlaylist = Podcast24812.this.playlist.matches(Podcast24812.this.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and every later use of isCurrentItem is also guarded by isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? Podcast24812.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast24812.this.playlist.size();

                    // The loop checks isCancelled on each item, so onStop's cancel stops it at the
                    // next item.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = Podcast24812.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An available record whose file has disappeared becomes
                                // unavailable. A DOWNLOADED record that is not marked available
                                // becomes available if its file exists, or goes back to NONE if it
                                // does not. For example, a download deleted outside the app ends
                                // up NONE, so the context menu offers download again.
                                if (cacheItem.available) {
                                    if (!(storageAvailable && Podcast24812.this.localFileExists(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && Podcast24812.this.localFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only while downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped current item keeps
                            // whatever status it had.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (Podcast24812.this.audioService.isPlaying()) {
                                    if (Podcast24812.this.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (Podcast24812.this.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file availability rules run, and items
                    // whose record needed no change are skipped through continue so that changed
                    // stays false for them.
                    int count = Podcast24812.this.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = Podcast24812.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && Podcast24812.this.localFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && Podcast24812.this.localFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                changed = true;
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
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only for a run that finished uncancelled and changed at least
            // one record, and only while the list still exists.
            if (!this.isCancelled() && changed && Podcast24812.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24812.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes a stream's status to showTrackInfo. On error, only codes -3 and -1 keep the address in
     * lastBadHtml, so the same stream is not fetched again.
     */
    static final class InfoListener implements Downloader.DownloadListener2 {
        final Podcast24812 podcast;
        final AudioItem item;

        InfoListener(Podcast24812 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Other error codes leave lastBadHtml as it is, so a later request for the same stream
            // fetches it again.
            if (errorCode == -3 || errorCode == -1) {
                podcast.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class LocalInfoListener implements TrackInfoTask.Listener {
        final Podcast24812 podcast;
        final AudioItem item;

        LocalInfoListener(Podcast24812 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // Progress dialog 3 is removed before dialog 2 is shown. The description comes from
            // the item, and the artist, album and year come from the file's tags.
            podcast.removeDialog(3);
            podcast.trackTitle = item.title;
            if (info != null) {
                podcast.trackArtist = info.artist;
                podcast.trackAlbum = info.album;
                podcast.trackYear = info.year;
            } else {
                podcast.trackArtist = "";
                podcast.trackAlbum = "";
                podcast.trackYear = "";
            }
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * Removes the waiting dialog and says the track info could not be had.
     */
    static final class ErrorRunnable implements Runnable {
        final Podcast24812 podcast;

        ErrorRunnable(Podcast24812 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no pending item, only the waiting dialog is dismissed.
     */
    static final class DismissRunnable implements Runnable {
        final Podcast24812 podcast;

        DismissRunnable(Podcast24812 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
        }
    }
}
