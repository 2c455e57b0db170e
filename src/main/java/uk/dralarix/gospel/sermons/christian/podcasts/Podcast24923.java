/*
 * Drives one podcast's episode screen. It shows a playlist in a RecyclerView, plays tracks through
 * a bound AudioService and tracks downloads through a bound AudioCacheService. The playlist is
 * built straight from resource arrays, or, when expandable, comes from the
 * Podcast24923_PlaylistManager service. The manager's load, expand and save results return as
 * local broadcasts to PlaylistManagerReceiver, and the playlist itself passes between the two
 * through the manager's static current playlist. onStart binds both services and registers the
 * receivers, and onStop saves, cancels the cache refresh, unbinds and unregisters, so the service
 * fields are usable only between those calls. Setting a track as a ringtone, notification or alarm
 * goes through write-settings and storage permission steps, carried across screens by
 * permissionRequestCode and pendingTrackIndex, before SetRingtoneService starts.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast24923 extends AndromoActivity implements
        View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {


    /**
     * Passed to AppUtils.getAppName when share text has nothing better and falls back to the app
     * name, both in the context-menu share and in the options-menu share.
     */
    int currentIndex = -1;

    /**
     * These codes serve two roles: they are the request codes handed to the runtime permission
     * request, and they are stored in permissionRequestCode so that checkStoragePermission and
     * onRequestPermissionsResult can map them back to a RingtoneManager sound type. Code 1 maps to
     * ringtone, 2 to notification and 3 to alarm.
     */
    private static final int REQUEST_TRACK_FILE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_FILE_PERMISSION = 2;
    private static final int REQUEST_ALARM_FILE_PERMISSION = 3;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The
     * getting-info progress dialog is shown first, and fetchTrackInfo replaces it with the track
     * info dialog once a lookup reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to continue the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * These values are the group ids of context-menu items. The item id carries the list position,
     * and onContextItemSelected picks the action from the group id alone, so every value here must
     * stay distinct from the others.
     */
    private static final int CONTEXT_MENU_PLAY_ITEM = 15;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int CONTEXT_MENU_STREAM_ITEM = 14;
    private static final int CONTEXT_MENU_DELETE_ITEM = 19;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_MENU_ALARM_ITEM = 3;
    private static final int CONTEXT_MENU_INFO_ITEM = 6;
    private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_REWIND_ITEM = 18;

    /**
     * Sentinel kept in displayRotation until onCreate reads the real rotation from the default
     * display.
     */
    private static final int DISPLAY_ROTATION_UNKNOWN = -1;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds. This fits in an int, so the product is
     * computed without overflow before it widens to long. It is the maximum age passed when
     * loading the saved playlist file.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * Static gate on the download and download-and-play context entries. Because it is static, it
     * is shared by every instance of this screen.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * Shared gate asked by shouldShowAds whether ads may appear on this screen.
     */
    private static AndromoActivity.AdGate uiHelper = new AndromoActivity.AdGate();
    /**
     * Last text shown in the track title view. It is kept here so onSaveInstanceState can store it
     * and onCreate can put it back after recreation.
     */
    private String statusText;

    /**
     * Playback service reference taken from the binder in playerConnection. serviceBound turns
     * true only once the connection callback runs, while serviceBinding marks a bind already in
     * flight, so onStart and playTrack do not bind twice.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Cache service reference and its flags work the same way as the playback ones. onStop clears
     * cacheService itself on unbind, so code that reads it must handle null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. The null check is what prevents a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Most recent cache reconciliation task; onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;



    /**
     * Track info text survives recreation through the instance bundle. applyTrackInfo fills these
     * fields, onPrepareDialog displays them, and trackInfoScrollY restores the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is saved as a parcelable, and onCreate treats a
     * restored value as a sign that track info is in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI in hasNewErrorHtml, and stored in the bundle under the key
     * LastBad7Html.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * building the playlist directly. It decides whether onCreate loads, onRestart reloads and
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service and playlist are both ready.
     * refreshList and the service connection clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Looked up in onCreate. Several methods call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, captured in onCreateOptionsMenu. refreshSpinning records that a spinner
     * was requested before that item existed. needRefresh decides whether the refresh entry stays
     * in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True while the track info dialog is on screen. It is saved so the dialog is filled again
     * after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown here. When the playback service already holds the same playlist, this field
     * is replaced by the service's instance, so the current index and playback state are shared
     * between them.
     */
    private Playlist playlist;
    private CacheSnapshot currentSelection;
    /**
     * Playback widgets are looked up lazily on first use. onStop drops the title and seek bar
     * references, so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int lastSeekIndex;

    /**
     * Together these carry a ringtone-type request across the permission dialog and the settings
     * screen. A value of -1 means no request is pending, and each path that ends the request
     * resets both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * A single toast is reused, so repeated repeat-mode taps replace its text instead of stacking
     * new toasts.
     */
    private Toast toast = null;

    private int unsetPosition = 0x20000000 ^ 0xFFFFFFFF;
    private int unsetOffset = 0x20000000 ^ 0xFFFFFFFF;
    private boolean serviceBindingUnused = false;
    /**
     * Gates the ringtone, notification and alarm actions in onContextItemSelected. Each is false
     * here, so those actions do nothing unless the flag changes.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareContextEnabled controls the share entry in the context menu and its handler.
     * shareMenuVisible keeps or removes the share item in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;

    /**
     * Created during construction on the UI thread. Lookup callbacks post dialog changes through
     * it so they run on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = DISPLAY_ROTATION_UNKNOWN;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 for none.
     * Whichever of refreshList or the service connection runs with both playlist and service
     * present consumes it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // When the player connects, the binder is cast to ServiceBinder and its referenced service
        // is taken. If the service has an empty or missing playlist, it is given ours. If it
        // already holds the same list, we adopt the service's copy so both views agree on index
        // and state. A pending autoplay request then runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder returned for AudioService is a ServiceBinder. Any other binder
            // type would throw a ClassCastException here.
            Podcast24923.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Podcast24923.this.serviceBound = true;
            if (Podcast24923.this.playlist != null && Podcast24923.this.audioService != null) {
                Playlist servicePlaylist = Podcast24923.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast24923.this.audioService.setPlaylist(Podcast24923.this.playlist);
                    // Player type 2 is the same value put in the PLAYER_TYPE extra of every play
                    // intent this screen builds.
                    Podcast24923.this.audioService.playerType = 2;
                    Podcast24923.this.audioService.setActive(true);
                }

                else if (Podcast24923.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // The adapter is pointed at the service's instance as well. Otherwise the rows
                    // would keep showing the replaced local copy.
                    Podcast24923.this.playlist = servicePlaylist;
                    Podcast24923.this.audioService.playerType = 2;
                    Podcast24923.this.audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast24923.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
                // Refreshing after the service is known lets CacheRefreshTask mark the currently
                // playing item instead of stopping its status.
                Podcast24923.this.startCacheRefresh();

                // An explicit track from the intent takes priority over autoPlayPending, which
                // plays track 0. Both are cleared, so a later reconnect does not start playback
                // again.
                if (Podcast24923.this.autoPlayTrack >= 0) {
                    Podcast24923.this.playTrack(Podcast24923.this.autoPlayTrack);
                    Podcast24923.this.autoPlayTrack = -1;
                    Podcast24923.this.autoPlayPending = false;
                } else if (Podcast24923.this.autoPlayPending) {
                    Podcast24923.this.playTrack(0);
                    Podcast24923.this.autoPlayPending = false;
                }
            }


            // Menu is rebuilt so onPrepareOptionsMenu can recompute whether the
            // go-to-current-track item is visible.
            Podcast24923.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its old reference until onDestroy
            // sets it to null.
            Podcast24923.this.serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast24923.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast24923.this.cacheBound = true;
            Podcast24923.this.cacheService.selectCache("audio_cache.dat");
            Podcast24923.this.cacheService.loadAndMerge("Podcast24923_cache.dat");

            // If the player is already playing this list, it is marked active again now that cache
            // state is available.
            if(Podcast24923.this.audioService != null && Podcast24923.this.playlist != null){
                if (Podcast24923.this.playlist.isSamePlaylist(Podcast24923.this.audioService.getPlaylist())) {
                    Podcast24923.this.audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24923.this.recyclerView.getAdapter();
            if (adapter != null) {
                // Rows read download and progress state from the cache, so the adapter needs the
                // service before it can show them.
                adapter.setCache(Podcast24923.this.cacheService);
            }
            Podcast24923.this.startCacheRefresh();

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is cleared on disconnect so rows stop reading from a service
            // that has gone.
            Podcast24923.this.cacheBound = false;
            Podcast24923.this.currentSelection = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24923.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the label has been looked up. Each run applies the current
            // blinkOn value and then flips it, so two runs make one full on-off cycle.
            if (Podcast24923.this.currentTimeView != null) {
                if (Podcast24923.this.blinkOn) {
                    Podcast24923.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast24923.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast24923.this.blinkOn = !Podcast24923.this.blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast24923.this.audioService != null && Podcast24923.this.seekBar != null) {
                int position = Podcast24923.this.audioService.getPosition();
                if (position != -1) {
                    Podcast24923.this.seekBar.setProgress(position);
                    Podcast24923.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Podcast24923.this.seekBar.setProgress(position);
                    Podcast24923.this.setCurrentTimeText("0:00");
                }
                if (Podcast24923.this.audioService.isPlaying()) {
                    Podcast24923.this.seekBar.postDelayed(Podcast24923.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Collapsing the action view ends the spinner. Clearing refreshSpinning keeps
     * onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void savePlaylist() {
        // The playlist is not put in the intent. It is published through the manager's static
        // setCurrentPlaylist before the SAVE action starts, so that call must come before
        // startService.
        Intent savePlaylistIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.action.SAVE", null,
                this, Podcast24923_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24923_playlist.json");
        Podcast24923_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * The caller supplies a fresh request code, from RequestCodes.next() in the download-and-play
     * path. PendingIntents whose request code and intent match are otherwise reused regardless of
     * extras, so a new code keeps the track index and title of each pending intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }



    /**
     * Builds a play command for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, and the manager's action prefix. It also adds the title when it
     * is non-empty, and a nested pending intent that starts the manager loading the saved playlist
     * file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String trackTitle) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
                    playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24923_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        Intent playlistManagerIntent = Podcast24923_PlaylistManager.createLoadIntent(context,
                "Podcast24923_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                playlistManagerIntent, 0);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }


    /**
     * Builds the share text for one item. Title, album, artist and date are joined as title
     * (album, artist, date), with missing parts dropped, followed by a space and the URI, and the
     * whole wrapped in the listening_to string. For example, title Grace with only artist Choir
     * and URI a.mp3 gives "Grace (Choir) a.mp3". With no title the URI alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            // The date text goes through DateParser and is formatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            description = description + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            description = description + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        description = description
                                + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description = description + ")";
                }
                // A space separates the description from the URI that follows it.
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, subject to the given maximum age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.action.LOAD", null, this,
                Podcast24923_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24923_playlist.json");
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        this.startService(intent);
    }



    /**
     * One listener serves both buttons and tells them apart by the button id. The separate cancel
     * listener covers back-press and outside taps, so callers can clear their pending state on
     * every exit.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCaller,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCaller)
                .setNegativeButton(android.R.string.cancel, buttonCaller).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Completion path for every lookup task. The task and pending item are cleared at once, then
     * the dialog swap is posted to the UI handler: the progress dialog is removed, the text is
     * applied, the scroll is reset to the top, and the info dialog is shown.
     */
    private void fetchTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24923.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Podcast24923.this.applyTrackInfo(item, trackInfo);
                    Podcast24923.this.trackInfoScrollY = 0;
                    Podcast24923.this.showingTrackInfo = true;
                    Podcast24923.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast24923.this.hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, and persists its enum name under
     * REPEAT_MODE in a private preferences file. commit writes synchronously. The message, if any,
     * replaces the text of the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null){
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }

    }


    /**
     * With no lookup result, only the item's title is shown and the streaming section stays empty.
     * Otherwise the looked-up song title is appended after two line breaks, and the streaming
     * block lists online status, listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are set empty in both cases, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 lookedUpInfo) {
        if (lookedUpInfo == null || lookedUpInfo == TrackInfo2.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {


            String lineBreak = System.getProperty("line.separator");

            this.trackInfoTitle = audioItem.title;
            if (lookedUpInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = this.trackInfoTitle + lineBreak + lineBreak
                        + lookedUpInfo.getSongTitle();
            }

            String streamingInfo = getString(lookedUpInfo.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                        + lineBreak
                        + getString(R.string.metadata_current_listeners,
                        lookedUpInfo.currentListeners, lookedUpInfo.uniqueListeners)
                        + lineBreak
                        + getString(R.string.metadata_peak_listeners, lookedUpInfo.peakListeners)
                        + lineBreak
                        + getString(R.string.metadata_max_listeners, lookedUpInfo.maxListeners)
                        + lineBreak
                        + getString(R.string.metadata_bitrate, lookedUpInfo.bitrate);

            this.trackInfoShoutcast = streamingInfo;
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * True when the URI is non-null and differs from lastErrorHtml. For live streams,
     * onPrepareDialog uses this to choose between a Downloader lookup and empty info.
     */
    private boolean hasNewErrorHtml(String trackUri) {
        if(trackUri != null && !trackUri.equals(this.lastErrorHtml)){
            return true;
        }

        return false;

    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and the
     * file at the service's path exists on disk.
     */
    private boolean isFileCached(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text is stored before the view lookup so it can still be saved and restored when the
     * layout has no track_title view.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null){
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }


    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service's list matches
     * neither the old nor the new one, the method returns and the service is left alone. When it
     * is the same list, the service's current item is found again in the new list, first by index,
     * then by item, then by URI. For example, if an episode is inserted at the top, the item at
     * service index 3 is found at index 4. Playback state is copied across before installing the
     * list.
     */
    private void adoptServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list matches the current local list, the index search is
                // skipped, but the state copy and install below still run.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index),
                                    this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }

    }

    /**
     * Records the request, then either asks for storage permission or, if it is already granted,
     * dispatches straight to setAsSound. When the platform suggests a rationale, a confirm dialog
     * comes first. A denial or cancel there clears the pending state, and otherwise the result
     * arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    this.showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Podcast24923.this,
                                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                    Podcast24923.this.permissionRequestCode);
                                            return;
                                        }
                                        case DialogInterface.BUTTON_NEGATIVE: {
                                            Podcast24923.this.permissionRequestCode = -1;
                                            Podcast24923.this.pendingTrackIndex = -1;
                                            return;
                                        }
                                        default: {
                                            Podcast24923.this.permissionRequestCode = -1;
                                            Podcast24923.this.pendingTrackIndex = -1;
                                            return;
                                        }
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface cancelledDialog) {
                                    Podcast24923.this.permissionRequestCode = -1;
                                    Podcast24923.this.pendingTrackIndex = -1;
                                }
                            });
                }
                else {
                    ActivityCompat.requestPermissions(this,
                          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                          permissionRequestCode);
                }

            }

            else {
                switch (permissionRequestCode) {
                    case REQUEST_TRACK_FILE_PERMISSION: {
                        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                    case REQUEST_NOTIFICATION_FILE_PERMISSION: {
                        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                    case REQUEST_ALARM_FILE_PERMISSION: {
                        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The request is complete at this point, so the pending fields are reset to their
                // none value.
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
           }

    }

    /**
     * An AsyncTask instance can execute only once, so a new one is made for each refresh. The
     * field keeps the latest task for onStop to cancel.
     */
    private void startCacheRefresh() {
            this.cacheRefreshTask = new CacheRefreshTask();
            if (this.cacheRefreshTask != null) {
                this.cacheRefreshTask.execute();
            }

    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the request, then offers to open the system screen where the user grants this
     * package permission to modify settings. onActivityResult, under WRITE_SETTINGS_REQUEST,
     * continues to the storage check if the permission was granted.
     */
    private void requestWriteSettings(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(
               getString(R.string.write_settings_permission_request),
               new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                Podcast24923.this.startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST);
                                return;
                           }
                           case DialogInterface.BUTTON_NEGATIVE: {
                               Podcast24923.this.permissionRequestCode = -1;
                               Podcast24923.this.pendingTrackIndex = -1;
                               return;
                           }
                           default: {
                               Podcast24923.this.permissionRequestCode = -1;
                               Podcast24923.this.pendingTrackIndex = -1;
                               return;
                           }
                       }
                   }
               },
               new DialogInterface.OnCancelListener() {
                   @Override
                   public final void onCancel(DialogInterface cancelledDialog) {
                       Podcast24923.this.permissionRequestCode = -1;
                       Podcast24923.this.pendingTrackIndex = -1;
                   }
               });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item exists, it is not a live stream, and, for a ringtone, that the device has telephony.
     * Each failed check shows its own toast. If all pass, SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        AudioItem selectedItem = null;
        if (isStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream,
                              this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }

                    else if (!this.hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                    }

                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }

                else {
                    Toast.makeText(
                         this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

       else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                    this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sets the playlist's current index before anything else, so with no service only the
     * highlight moves. The item is read from the adapter at the same index. With a service, a play
     * intent is sent with the index and any saved progress as a seek offset, and the service is
     * bound if not yet bound.
     */
    private void playTrack( int trackIndex) {
        AudioItem selectedItem = null;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if(adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                // A negative value from getProgress means no saved position, so no seek extra is
                // added.
                int progress = cacheService.getProgress(selectedItem.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            this.startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            this.trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

    }

     /**
      * Returns a display name for the three RingtoneManager types. Any other value throws
      * IllegalArgumentException, so callers pass only those constants.
      */
     private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
            }
        }
    }

    /**
     * Publishes a playlist skeleton with path, manual source, shuffle mode, repeat off and the
     * episode item class. It then asks the manager to fill it from the four track resource arrays
     * and save the result. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24923_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24923/podcast_playlist_407387_214224_24923";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923_Episode";
        Podcast24923_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24923_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24923_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24923_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24923_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24923_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, and on later calls gives it the current playlist and
     * cache. The scroll position is then restored, and any pending autoplay is decided. With a
     * playlist and service present, the autoplay request is consumed whether or not it plays.
     */
    private void refreshList() {

        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
           this.recyclerView.setAdapter(new PlaylistAdapter(this,
                   this, this, this.playlist, this.cacheService,
                   R.layout.podcast_list_row_podcast24923));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if(this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
        }
        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            boolean requestPlayback = false;
            // The decision works as follows. If the service is stopped, the track plays. If it is
            // paused, the track plays only when the service holds a different playlist. If it is
            // playing, nothing plays. For example, if the service is paused on this same list, the
            // paused track is left as it is.
            if (this.autoPlayTrack >= 0) {
                requestPlayback = this.playlist
                        .isSamePlaylist(this.audioService.getPlaylist());
               if (!this.audioService.isStopped()) {
                    if (this.audioService.isPaused()) {
                        if (!requestPlayback) {
                            requestPlayback = true;
                        } else {
                            requestPlayback = false;
                        }
                    }

                    else {
                        requestPlayback = false;
                    }
                } else {
                    requestPlayback = true;
                }
                if (requestPlayback) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending request this returns early, and autoPlayPending is not
                // touched.
                if (!this.autoPlayPending) {
                    return;
                }
                requestPlayback = this.playlist
                        .isSamePlaylist(this.audioService.getPlaylist());
               if (!this.audioService.isStopped()) {
                    if (!this.audioService.isPaused()) {
                        requestPlayback = false;
                    }

                    else if (!requestPlayback) {
                        requestPlayback = true;
                    }
                    else {
                        requestPlayback = false;
                    }
                }

               else {
                    requestPlayback = true;
                }
                if (requestPlayback) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }

    }

    /**
     * Supplies the shuffle mode for built, loaded and expanded playlists. It starts from
     * sequential order, and the playlist and service fallbacks apply only when that starting value
     * is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the list index that saveScrollPosition stored in this activity's own preferences,
     * or to the top if none was stored.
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
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int lastIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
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
     * True only when both services and the playlist exist and the service holds this same
     * playlist. Broadcast handling and the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }


    /**
     * Before Android M there was no runtime grant for writing system settings, so older versions
     * count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
           Settings.System.canWrite(this);
    }


    /**
     * A missing telephony manager is treated as having telephony; only an explicit phone type of
     * none blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
              this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the string value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }


    /**
     * With a menu item present, the spinner starts now. Without one, only the wish is recorded,
     * and onCreateOptionsMenu starts the spinner once the refresh item exists.
     */
    private void startRefreshSpinner() {
        boolean progress = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progress = false;
        } else {
            progress = true;
        }
        this.refreshSpinning = progress;
    }

    @Override
    public final void onItemClick(int position) {
        Intent intent;

        if (position < 0) {
            return;
        }
        intent = new Intent(this, Podcast24923_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24923_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int position, int offset) {
       if(position != -1) {
           lastSeekIndex = position;
       }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selected = this.playlist.getItem(position);
        if (selected != null) {
            menu.setHeaderTitle(selected.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.cacheService != null) {
            boolean isCurrent = true;
            if (selected != null && selected.isRemote() && !selected.isLocalFile()
                    && !this.cacheService.isCached(selected.uri)) {
                // Download entries appear only while the item is not queued, downloading,
                // downloaded or playing. Download-and-play is also left out while the item is
                // streaming.
                if (downloadActionsEnabled) {
                    CacheItem.CacheStatus status;
                    if (this.cacheService != null
                            && (status = this.cacheService.getStatus(selected.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        if (this.cacheService.getStatus(selected.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD_ITEM, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                if (this.cacheService != null
                        && this.cacheService.getStatus(selected.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus;
                if (this.cacheService != null
                        && (streamStatus = this.cacheService.getStatus(selected.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING) {
                    menu.add(CONTEXT_MENU_STREAM_ITEM, position, 0,
                            R.string.audio_context_menu_stream);
                }
                // An item is current only when the service holds this playlist and the position is
                // that playlist's current index.
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        || !this.playlist.isCurrentIndex(position)) {
                    isCurrent = false;
                }
                if (isCurrent && this.audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE_ITEM, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP_ITEM, position, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getProgress(selected.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        || !this.playlist.isCurrentIndex(position)) {
                    isCurrent = false;
                }
                AudioService.PlaybackState playbackState = this.playlist.playbackState;
                // Play is offered unless this exact item is current and playing, so a paused
                // current item still gets Play.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY_ITEM, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE_ITEM, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP_ITEM, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getProgress(selected.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                }

                if (selected != null && this.cacheService.isCached(selected.uri)) {
                    menu.add(CONTEXT_MENU_DELETE_ITEM, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (this.shareContextEnabled) {
            menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {

        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // List of activity classes read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24923_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed only when the shared AdGate permits them for the key none.
        return uiHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {

        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // After the base ads load, a banner is placed into contentAdLayout.
        super.loadAds();
        AdLoader.loadBanner(this,
        (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (Podcast24923.this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 &&
                        this.pendingTrackIndex != -1) {
                    this.checkStoragePermission(
                          this.permissionRequestCode,
                          this.pendingTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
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
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null,
                              Podcast24923.this, audioService.getClass());
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(i);
                Analytics.logEvent("Podcast", "Play", "Podcast24923");
            }
        } else if (id == R.id.pause) {
            if (Podcast24923.this.audioService != null) {
                Podcast24923.this.startService(new Intent(Podcast24923.this.audioService.getPauseAction(), null, Podcast24923.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (Podcast24923.this.audioService != null) {
                Podcast24923.this.startService(new Intent(Podcast24923.this.audioService.getStopAction(), null, Podcast24923.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (Podcast24923.this.isPlayingThisPlaylist()) {
                Podcast24923.this.startService(new Intent(audioService.getPreviousAction(), null, Podcast24923.this, audioService.getClass()));
            } else {
                if (Podcast24923.this.playlist != null) {
                    Podcast24923.this.playlist.previous();
                    RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast24923.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (Podcast24923.this.isPlayingThisPlaylist()) {
                Podcast24923.this.startService(new Intent(audioService.getNextAction(), null, Podcast24923.this, audioService.getClass()));
            } else {
                if (Podcast24923.this.playlist != null) {
                    Podcast24923.this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast24923.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    Podcast24923.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Podcast24923.this.getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    Podcast24923.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Podcast24923.this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    Podcast24923.this.setRepeatMode(Playlist.RepeatMode.OFF, Podcast24923.this.getString(R.string.repeat_is_off));
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selected;
        Intent intent;
        Intent downloadIntent;
        Intent stopIntent;
        boolean passToPlayer;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_INFO_ITEM) {
            if (this.playlist != null) {
                selected = this.playlist.getItem(pos);
                if (selected != null) {
                    // Setting pendingItem before showDialog matters, because onPrepareDialog reads
                    // it to start the lookup.
                    this.pendingItem = selected;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE_ITEM: {
                // Before the sound request can proceed, the write-settings grant is needed first,
                // then storage permission. Each step can pause for the user.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(
                                REQUEST_TRACK_FILE_PERMISSION, pos);
                    }

                    else {
                        this.requestWriteSettings(REQUEST_TRACK_FILE_PERMISSION, pos);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_NOTIFICATION_ITEM: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(
                                REQUEST_NOTIFICATION_FILE_PERMISSION, pos);
                    }

                    else {
                        this.requestWriteSettings(REQUEST_NOTIFICATION_FILE_PERMISSION, pos);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ALARM_ITEM: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                       this.checkStoragePermission(REQUEST_ALARM_FILE_PERMISSION, pos);
                    }
                    else {
                       this.requestWriteSettings(REQUEST_ALARM_FILE_PERMISSION, pos);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_SHARE_ITEM: {
                if (this.shareContextEnabled) {
                    intent = null;
                    String text;
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(pos);
                        if (selected != null) {
                            text = describeTrack(selected);
                            // If the description comes out empty, the app name is used in its
                            // place.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.currentIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM: {
                if (this.playlist != null) {
                    selected = this.playlist.getItem(pos);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // A fresh request code keeps this pending play intent from being merged
                        // with one made for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent =
                              createPlayPendingIntent(
                              Podcast24923.this, this.playlist,
                              pos, selected.title, requestCode);
                        if (playPendingIntent != null) {
                            // With a bound cache service, the download is started directly.
                            // Otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the pending play intent to the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownloadWithAutoplay(selected.uri, false, true, playPendingIntent);
                            } else {
                                downloadIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24923");
                        }

                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD_ITEM: {
                if (this.playlist != null) {
                    selected = this.playlist.getItem(pos);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(selected.uri, false);
                        }

                        else {
                            downloadIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM: {
                if (this.playlist != null && this.cacheService != null) {
                    selected = this.playlist.getItem(pos);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            // Stream and play take the same path; playTrack's intent carries any saved progress
            // for the track.
            case CONTEXT_MENU_STREAM_ITEM:
            case CONTEXT_MENU_PLAY_ITEM: {
                this.playTrack(pos);
                Analytics.logEvent("Podcast", "Play", "Podcast24923");
                return true;
            }
            case CONTEXT_MENU_PAUSE_ITEM: {
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop are sent only when the chosen row is the service's current
                    // track in this same playlist.
                    passToPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos);
                    if (passToPlayer) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        stopIntent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_STOP_ITEM: {
                if (this.audioService != null && this.playlist != null) {
                    passToPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos);
                    if (passToPlayer) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        stopIntent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_REWIND_ITEM: {
                // If the row is the current track, playback seeks to 0 and its saved progress is
                // zeroed. For any other row, only the saved progress is zeroed. Rows are refreshed
                // when either case applies.
                if (this.audioService != null && this.playlist != null) {
                    passToPlayer = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                        }
                        passToPlayer = true;
                    }

                    else if (this.cacheService != null) {
                       this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                       passToPlayer = true;
                    }
                    if (passToPlayer) {
                       RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DELETE_ITEM: {
                // Deletion goes straight to a bound cache service, or otherwise through a DELETE
                // intent. The DELETED broadcast that follows shows a toast.
                if (this.playlist != null) {
                    selected = this.playlist.getItem(pos);
                    if (selected != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24923_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Despite its name, this flag is true when track info was showing or being fetched when
        // the state was saved.
        boolean lastCompletelyVisibleIndex = false;

        if (savedInstanceState != null) {
            lastCompletelyVisibleIndex = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = lastCompletelyVisibleIndex;

            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                lastCompletelyVisibleIndex = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        if (!Podcast24923_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                  R.array.Podcast24923_track_types,
                  R.array.Podcast24923_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = !this.showingTrackInfo && !lastCompletelyVisibleIndex
                      ? ONE_DAY
                      : 0;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24923/podcast_playlist_407387_214224_24923";
                expander = expander.fromResources(this, R.array.Podcast24923_track_files,
                      R.array.Podcast24923_track_titles,
                      R.array.Podcast24923_track_descriptions,
                      R.array.Podcast24923_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName =
                      "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923_Episode";
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                      R.array.Podcast24923_track_types,
                     R.array.Podcast24923_track_files);
                // On a fresh start while the manager is busy, the refresh entry follows whether
                // the resources are expandable.
                this.needRefresh = this.playlistExpandable;
            }
            if (Podcast24923_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this,
        (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the current rotation in place of the unknown sentinel.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast24923.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast24923.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast24923.this.trackInfoTask != null) {
                            Podcast24923.this.trackInfoTask.cancel(true);
                            Podcast24923.this.trackInfoTask = null;
                            Podcast24923.this.pendingItem = null;
                            Podcast24923.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                   }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                boolean isPlaying = false;
                int currentTrackIndex = -1;
                if (this.playlist != null && this.audioService != null) {
                    isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    currentTrackIndex = this.playlist.getCurrentIndex();
                }
                if (isPlaying && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast24923_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast24923_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24923");
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this,
                      PodcastPreferences.class);
                this.startActivity(intent);
                break;
            }
            case R.id.share: {
                String shareText = "";
                // When the service is active, the share text is its now-playing title plus the
                // current URI, skipping a title equal to no_track. Otherwise it describes the
                // playlist's current item. Empty text falls back to the app name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                          !title.equals(this.getString(R.string.no_track))) {
                       shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                       if (shareText.length() > 0) {
                           shareText = shareText + " ";
                       }
                       shareText = shareText + audioItem.uri;
                    }
                }
                else {
                    if (this.playlist != null) {
                        int currentTrack = this.playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            shareText = this
                                  .describeTrack(this.playlist.getCurrentItem());
                        }
                    }
                }

               if (shareText.length() == 0) {
                   shareText = getString(
                       R.string.listening_to,
                       AppUtils.getAppName(this, currentIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService
                          .getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)
                  this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null &&
                      this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                }
                else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = this.trackInfoView
                  .findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView
                  .findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView
                    .findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null &&
                    this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View albumHeading = this.trackInfoView
                    .findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView
                    .findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView
                    .findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null &&
                    this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            else {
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)
                    this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null &&
                    this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View shoutcastHeading = this.trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView
                    .findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)
                    this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null &&
                    this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            else {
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
            View descriptionHeading = this.trackInfoView
                    .findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView
                    .findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView
                    .findViewById(R.id.description_text);
            if (this.trackInfoDescription != null &&
                    this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)
                            this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // otherwise the saved offset could exceed the content height and be
                        // clamped.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast24923.this.trackInfoScrollY);
                            }
                        });
                    }
                }

            }
            else {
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

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pending = this.pendingItem;
            // With nothing pending, the removal is posted instead of done while the dialog is
            // still being prepared.
            if (pending == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast24923.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Non-live items are read from an asset descriptor or fetched remotely. Live streams
            // are fetched by Downloader only when hasNewErrorHtml allows; otherwise empty info is
            // shown.
            if (!pending.type.isLiveStream()) {
                this.pendingItem = pending;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(TrackInfo2 trackInfo) {
                        Podcast24923.this.fetchTrackInfo(pending, trackInfo);
                    }
                };
                if (pending.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = pending.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset path. For example,
                        // folder audio with URI a.mp3 opens audio/a.mp3.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // If the asset cannot be opened, the task and pending item are cleared and
                        // the progress dialog is removed, so the user is not left waiting.
                        AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                        assetInfoTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast24923.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

               RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
               this.trackInfoTask = remoteInfoTask;
               remoteInfoTask.execute(pending.uri);
               return;
            }
            if (this.hasNewErrorHtml(pending.uri)) {
                this.pendingItem = pending;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(TrackInfo2 trackInfo) {
                        Podcast24923.this.fetchTrackInfo(pending, trackInfo);
                    }
                };
                Downloader downloader = new Downloader(listener);
                this.trackInfoTask = downloader;
                downloader.execute(pending.uri);
                return;
            }
            fetchTrackInfo(pending, TrackInfo2.empty());
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            int currentTrackIndex = -1;
            boolean isPlaying = false;
            if (this.playlist != null && this.audioService != null) {
                isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                currentTrackIndex = this.playlist.getCurrentIndex();
            }
            if (isPlaying && currentTrackIndex != -1) {
                item.setVisible(true);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TRACK_FILE_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   this.setAsSound(this.pendingTrackIndex,
                           RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_FILE_PERMISSION: {
                if (grantResults.length > 0 &&
                       grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                       this.setAsSound(this.pendingTrackIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_FILE_PERMISSION: {
                if (grantResults.length > 0 &&
                      grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     this.setAsSound(this.pendingTrackIndex,
                               RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24923_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(ONE_DAY);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent(
                  "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent serviceIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
            this.startService(serviceIntent);
            this.bindService(serviceIntent, cacheConnection,
               Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast24923_cache.dat");

        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                   "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
              "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast24923.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

       if (this.audioReceiver == null) {
           IntentFilter filter = new IntentFilter(
                 "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
           filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
           filter.addAction(
                  "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
           filter.addAction(
                  "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
           filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
           filter.addCategory("android.intent.category.DEFAULT");
           this.audioReceiver = new Podcast24923.AudioServiceReceiver();
           if (this.audioReceiver != null) {
               this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
           }
       }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                  "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast24923.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Podcast24923_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;

        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
       if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
       AudioCacheService.requestSaveCache(this,this.cacheService);

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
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
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings cache records into line with files on disk and with the player's state, off the UI
     * thread, then refreshes rows if anything changed. It reads the activity's playlist and
     * service fields directly from the background thread.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Copied to a local variable so an unbind during the loop cannot set it to null
            // midway.
            AudioCacheService cacheService = Podcast24923.this.cacheService;
            AudioItem audioItem;
            CacheItem cacheItem;
            String trackUri;
            boolean retVal = false;
            if (playlist != null && cacheService != null) {
                boolean hasPermission = StorageUtils.isExternalStorageAvailable();
                boolean allowAutoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Items are compared with the service's current item only when it is playing
                    // this playlist; otherwise they are compared with AudioItem.empty().
                    AudioItem currentlyPlaying = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            trackUri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentlyPlaying);
                            if (cacheService.isCached(trackUri)) {
                                cacheItem = cacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    // An available record whose file is missing, or whose storage
                                    // is unavailable, is marked unavailable. A downloaded but
                                    // unavailable record becomes available again if its file
                                    // exists, and is otherwise reset to NONE.
                                    if (!(hasPermission && isFileCached(cacheItem.fileName))) {
                                        cacheService.setAvailable(trackUri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasPermission && isFileCached(cacheItem.fileName)) {
                                        cacheService.setAvailable(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    retVal = true;
                                }
                                CacheItem.CacheStatus currentStatus = cacheItem.status;
                                // Queued items are downloaded only when downloads are allowed and
                                // the item is remote and not live. A PLAYING or STREAMING status
                                // on any item other than the one now playing is turned into
                                // STOPPED.
                                if (allowAutoDownload && currentStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((currentStatus == CacheItem.CacheStatus.PLAYING ||
                                        currentStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    cacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                    retVal = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When it is neither, the status is
                            // left unchanged.
                            if (isPlaying && isCurrentItem) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(trackUri, cacheStatus);
                                retVal = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the disk reconciliation above runs.
                    int n = playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            trackUri = audioItem.uri;
                            if (cacheService.isCached(trackUri)) {
                                cacheItem = cacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    if (hasPermission && isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasPermission && isFileCached(cacheItem.fileName)) {
                                        cacheService.setAvailable(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                retVal = true;
                            }
                        }
                    }
                }
            }
            return retVal;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. Rows are refreshed only if the task
            // was not cancelled and something changed.
            Boolean refreshNeeded = (Boolean) result;
            if (!this.isCancelled() && refreshNeeded && Podcast24923.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. Loaded and expanded lists replace the local playlist with
         * repeat off and the current shuffle mode, are adopted by the service, and refresh the
         * list. A loaded list is also saved. Autoplay installs the list in the service when it had
         * none or the same one. Not loaded triggers an expansion, and an expanding error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean autoPlay = false;
                if (Podcast24923.this.audioService != null) {
                    Playlist servicePlaylist = Podcast24923.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Podcast24923.this.playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast24923.this.getShuffleMode();
                Playlist newPlaylist = Podcast24923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast24923.this.playlist = newPlaylist;
                    Podcast24923.this.playlist.repeatMode = repeatMode;
                    Podcast24923.this.playlist.shuffleMode = shuffleMode;
                    Podcast24923.this.adoptServicePlaylist(Podcast24923.this.playlist);
                    // refreshList also consumes any pending autoplay, now that the new playlist is
                    // in place.
                    Podcast24923.this.refreshList();
                    Podcast24923.this.savePlaylist();
                    if (autoPlay) {
                        Podcast24923.this.audioService.setPlaylist(Podcast24923.this.playlist);
                        Podcast24923.this.audioService.playerType = 2;
                    }
                    Podcast24923.this.supportInvalidateOptionsMenu();
                }

            } else if (
                   "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast24923.this.expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = false;

                if (Podcast24923.this.audioService != null) {
                    Playlist servicePlaylist = Podcast24923.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Podcast24923.this.playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = Podcast24923.this.getShuffleMode();
                Playlist newPlaylist = Podcast24923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast24923.this.playlist = newPlaylist;
                    Podcast24923.this.playlist.repeatMode = repeatMode;
                    Podcast24923.this.playlist.shuffleMode = shuffleMode;

                    Podcast24923.this.adoptServicePlaylist(Podcast24923.this.playlist);
                    Podcast24923.this.refreshList();
                    if (autoPlay) {
                        Podcast24923.this.audioService.setPlaylist(Podcast24923.this.playlist);
                        Podcast24923.this.audioService.playerType = 2;
                    }
                    Podcast24923.this.supportInvalidateOptionsMenu();
                }

                Podcast24923.this.stopRefreshSpinner();
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                           "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // enum constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Podcast24923.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A status change refreshes the rows. A deletion shows a toast when the URI belongs to
         * this playlist. A LOADED broadcast for the shared cache file or this podcast's cache file
         * starts a cache refresh and redraws the list. A cache error with text shows it in a
         * toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
           String downloadId;

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"
                   .equals(action)) {
                RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED"
                    .equals(action) ||
               "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                   .equals(action)) {
                       downloadId = intent.getStringExtra(
                               "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                       if (downloadId != null && downloadId.length() > 0 &&
                               Podcast24923.this.playlist != null) {
                            Podcast24923.this.playlist.indexOfUri(downloadId);
                       }

                       return;
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                downloadId = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadId != null && downloadId.length() > 0 &&
                               Podcast24923.this.playlist != null) {
                     int trackIndex = Podcast24923.this.playlist.indexOfUri(downloadId);
                     if (trackIndex != -1) {
                         Toast.makeText(Podcast24923.this,
                          R.string.downloaded_file_deleted,
                     Toast.LENGTH_LONG).show();
                     }
                 }

               return;
            }
            else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                    downloadId = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                    if (downloadId != null) {
                        if (!downloadId.equals("audio_cache.dat")) {
                            if (downloadId.equals("Podcast24923_cache.dat")) {
                                startCacheRefresh();
                                RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }

                        else {
                            startCacheRefresh();
                            RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return;
                }

                else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
                        .equals(action)) {
                    return;
                }

                else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR"
                        .equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast24923.this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist. A state change
         * redraws rows, a position change moves the seek bar and time label, and an error with
         * text replaces the status line. Other registered actions fall through without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Podcast24923.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast24923.this.recyclerView.getAdapter();
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
             }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
               if (Podcast24923.this.seekBar != null) {
                   int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                   Podcast24923.this.seekBar.setProgress(position);
                   Podcast24923.this.setCurrentTimeText(TimeFormatter.format(position));
               }
            }

           else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                   Podcast24923.this.setStatusText(errorMessage);
               }
            }
        }
    }
}
