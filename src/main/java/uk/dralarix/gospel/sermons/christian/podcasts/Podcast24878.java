/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * ringtone setting and track-info dialogs for it. The activity binds to AudioService for playback
 * and AudioCacheService for downloads. It sends the playlist manager service intents to load,
 * expand or save the list, and hears back through four local broadcast receivers that are
 * registered in onStart and unregistered in onStop. The playlist field is the shared state:
 * onCreate builds it from resource arrays or asks the manager to load it, each PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast replaces it, and it is reconciled with the service's own list before
 * being handed over. Service connection callbacks then run any requested autoplay and start
 * CacheStatusTask, which brings each row's cache state in line with the player and the files on
 * disk.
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
 * The activity is its own click, context-menu and adapter listener; refreshAdapter passes this
 * three times to the PlaylistAdapter constructor, so row taps and row menus come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Podcast24878 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * -1 here is passed to AppUtils.getTitle for the fallback share text.
     */
    int listOwnerId = -1;

    // Context menu groups that also serve as permission request codes
    private static final int CONTEXT_MENU_REQUEST_SET_RINGTONE = 1;
    /**
     * The three request-set values double as permission request codes, so
     * onRequestPermissionsResult switches on the same 1, 2 and 3 to pick the ringtone type.
     */
    private static final int CONTEXT_MENU_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_REQUEST_SET_ALARM_SOUND = 3;

    // Context menu
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * onContextItemSelected dispatches on the menu item's group id, and the item id carries the
     * track index. The share group is the literal 4 and the track-info group the literal 6, so any
     * new group constant must avoid 1 to 4, 6 and 11 to 19.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches it to resume the permission chain.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Track pending permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound type and which row a permission
     * flow is for; -1 in both means no flow is pending, and every outcome of the flow resets them
     * to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Ids for the showDialog and onCreateDialog API. DIALOG_TRACK_INFO shares the value 2 with the
     * notification-sound constant, but dialog ids and menu groups are separate namespaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one value holds for every instance; when false the context menu leaves out
     * Download and Download-and-play.
     */
    private static boolean downloadEnabled = true;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, together with the adapter's cache reference.
     */
    private CacheSnapshot pendingAdapterItem;

    private int lastHeaderColor;
    /**
     * Row index from the AutoPlayTrack intent extra. Whichever of onServiceConnected or
     * refreshAdapter gets to it first consumes it and resets it to -1, so a launch plays its track
     * at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart; the intents and the service field set
     * elsewhere in this class use the literal player type 2 instead of this value.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * True when the playlist must be produced by the manager service rather than built straight
     * from resources. It decides load versus build in onCreate, saving in onStop and reloading in
     * onRestart, and it is kept across configuration changes in the saved state.
     */
    private boolean playlistExpandable;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBound is true once the connection callback ran; serviceBinding marks a bind already
     * requested, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * cacheServiceStarted marks that onStart already started and bound the cache service; onStop
     * clears both flags together when it unbinds.
     */
    private boolean cacheServiceStarted;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Newest cache status task, kept only so onStop can cancel it.
     */
    private CacheStatusTask cacheStatusTask;

    // Controls
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    // UI flags
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshSpinning remembers that
     * the spinner was requested before that menu item existed, so onCreateOptionsMenu can start it
     * later.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    /**
     * Set when the first track should play once both the service and a playlist are present; it is
     * reset to false on every autoplay path.
     */
    private boolean autoPlayPending;
    boolean showingTrackInfo;

    // Track info
    private View trackInfoView;
    /**
     * The track-info fields are filled by setTrackInfo, read by onPrepareDialog and written to the
     * saved state, so an open info dialog shows the same text and scroll offset after a
     * configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Retained data
    TrackInfoTask pendingTask;
    /**
     * Link that the live-stream lookup compares against; onPrepareDialog skips a lookup when the
     * track's link equals it. Saved and restored under the key LastBad7Html, which must stay
     * identical in both places.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info lookup is in progress; it is saved as a parcelable so onCreate can tell that
     * the progress dialog was showing.
     */
    AudioItem pendingAudioItem;

    // Recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * All four receivers go through this in-process broadcast manager, so they only see broadcasts
     * sent through the same manager inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int normalColor = -536870913;
    private int selectedColor = -536870913;

    private Toast toast = null;

    /**
     * Static, so every instance asks the same gate in shouldShowAds.
     */
    private static AndromoActivity.AdGate checker = new AndromoActivity.AdGate();

    private MenuItem refreshMenuItem;

    /**
     * Rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * The ringtone, notification and alarm branches of onContextItemSelected do nothing while
     * their flag is false, and these three flags start false.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Kept so onSaveInstanceState can store it and onCreate can put the same text back in the
     * title view.
     */
    private String statusText;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted through it from
     * showTrackInfo run on the UI thread whatever thread a lookup listener calls from.
     */
    private final Handler handler = new Handler();

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it asks
     * the service for the file path and checks that the file exists. Static with the activity
     * passed in, so CacheStatusTask can call it from its background thread with a cache item's
     * file name.
     */
    static boolean isCachedFile(Podcast24878 activity, String fromUri) {
        AudioCacheService audioCacheService = activity.audioCacheService;
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && (new File(audioCacheService.getFilePath(fromUri))).exists();
    }

    /**
     * Connection for AudioService; it syncs the playlist with the player, then runs any pending
     * autoplay and a cache status pass.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() can give null, which is why
            // the playlist sync below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                // If the service has no playlist, hand it the local copy
                Playlist pl = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by the local one. When the
                // service already holds the same playlist, the activity adopts the service's
                // object instead. When it holds a different list, nothing changes and that list
                // keeps playing.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);

                } else {
                    if (playlist.isSamePlaylist(pl)) {
                        // Using the service's object means both sides share one current index and
                        // playback state, so the rows show what the player is doing.
                        playlist = pl;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // Runs after the playlist is settled so the task compares rows against the
                // service's current item.
                startCacheStatusTask();

                // An explicit index beats the pending flag. For example AutoPlayTrack=3 in the
                // launch intent plays row 3 once and clears both autoplay markers.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is selected first and the app-specific file loaded after it;
            // both names come back in LOADED broadcasts, where either one starts a new status
            // task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Load the shared and the app-specific cache data
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast24878_cache.dat");

            // The player is reactivated only when it is playing this same list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Giving the adapter the cache lets rows show download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Start a cache status task -- this keeps the cache list up to date
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Detaching the cache from the adapter keeps rows from reading a service that is gone.
            cacheServiceBound = false;
            pendingAdapterItem = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so the time view alternates between shown
     * and hidden on successive ticks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time view
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and reposts itself every 1000 ms only while the service
     * reports playing; once playback stops the chain ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // A position of -1 is shown as 0:00 rather than being formatted.
            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));

            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Posting through the seek bar ties the next tick to that view's message queue.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Reconciles an incoming playlist with the one the service holds and then hands it over. If
     * the service list matches activity.playlist, or the service has no list, the incoming list is
     * handed over without index changes. If the service list is the same playlist but not equal,
     * the incoming list's current index is moved to the service's current item. If the service is
     * on a different playlist the method returns and hands nothing over.
     */
    static void updateAndSetPlaylistFromPlayer(Podcast24878 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            // The service's list is compared with activity.playlist; the receivers assign the new
            // list to activity.playlist before calling this, so this checks the service's list
            // against the incoming one.
            Playlist test = activity.audioService.getPlaylist();

            if (test != null) {
                Playlist.prepare();

                // If the received playlist is identical to the one being
                // held by the audio service, don't tell it to update anything.
                if (!test.matches((Object) activity.playlist)) {
                    if (test.isSamePlaylist(playlist)) {
                        int currentIndex = test.getCurrentIndex();

                        // Is the same current track selected in the received playlist?
                        if (currentIndex == -1
                                || !AudioItem.areSame(playlist.getItem(currentIndex),
                                activity.audioService.getCurrentItem())) {
                            AudioItem current = activity.audioService.getCurrentItem();
                            if (current != null) {
                                currentIndex = playlist.indexOf(current);

                                // Falls back to matching by URI when object equality finds
                                // nothing, for items rebuilt from a fresh feed.
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(current.uri);
                                }

                            } else {
                                currentIndex = -1;
                            }
                        }

                        // If the player has changed tracks, make the received
                        // track list match the player.
                        if (playlist.isValidIndex(currentIndex)) {
                            // An index of -1, or one out of range, leaves the incoming list's
                            // selection alone.
                            playlist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Copying the player's state into the list lets the context menu read
                // playbackState without asking the service.
                playlist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 2;
        }
    }

    /**
     * Wraps the play intent as a service PendingIntent. PendingIntents match on action, component
     * and request code but not extras, so callers pass a fresh requestCode to keep one track's
     * autoplay intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist pl,
                                                 int trackPosition, String sourceTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, pl, trackPosition, sourceTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a list, the manager's action prefix and an optional title. A title that is
     * null or empty is left out.
     */
    private static Intent createPlayIntent(Context context, Playlist pl, int trackPosition, String sourceTitle) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackPosition);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (pl != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", pl.id);
        }
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24878_PlaylistManager.getActionPrefix());

        if (sourceTitle != null && !sourceTitle.isEmpty()) {
            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE",
                    sourceTitle);
        }

        // Populate intent for playlist load, so the service can recreate the playlist
        Intent loadIntent = Podcast24878_PlaylistManager.createLoadIntent(context, "Podcast24878_playlist.json");
        // Nested PendingIntent that asks the playlist manager to load the saved JSON list, so the
        // service can rebuild the playlist itself; RequestCodes.next gives it its own request
        // code.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                pendingIntent);

        return intent;
    }

    /**
     * Builds the share text for one item. Example: title Ep1, album A, artist B, no date, URI u
     * gives Ep1 (A, B) u, which is then put into the listening_to string. With no title the URI
     * alone is used; with neither, an empty string goes into the template.
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;

                String album = item.album;
                String artist = item.artist;
                String pubDate = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean havePubDate = pubDate != null && pubDate.length() > 0;

                // The parenthesis is only added when at least one of album, artist or date is
                // present, and commas go only between present parts.
                if (haveAlbum || haveArtist || havePubDate) {
                    trackTitle += " (";

                    if (haveAlbum) {
                        trackTitle += album;

                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (havePubDate) {
                            // Dates are shown as abbreviated, date-only text in the device's
                            // locale through DateUtils.
                            Date date = DateParser.parse(pubDate);
                            trackTitle += ", "
                                    + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (haveArtist) {
                        trackTitle += artist;

                        if (havePubDate) {
                            Date date = DateParser.parse(pubDate);
                            trackTitle += ", "
                                    + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (havePubDate) {
                        Date date = DateParser.parse(pubDate);
                        trackTitle += DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }

                    trackTitle += ")";
                }

                // This branch starts from a non-empty title, so the length test always passes and
                // a space always separates the text from the URI.
                if (trackTitle.length() > 0) {
                    trackTitle += ' ';
                }

                trackTitle += item.uri;

            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAgeMillis bounds how old the saved
     * copy may be; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.action.LOAD",
                null, Podcast24878.this, Podcast24878_PlaylistManager.class);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24878_playlist.json");
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Opens the episode screen for a tapped row after an interstitial ad. A negative index, such
     * as a row with no adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking a new
        // one.
        Intent intent = new Intent(this,
                Podcast24878_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen gets only an index in its intent, so the list itself is published
        // through the manager's static setter first.
        Podcast24878_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch happens after the interstitial, through the IntentLauncher callback.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        // -1 means no header colour, so lastHeaderColor keeps the last one.
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }
    }

    /**
     * Builds a row's menu; each item uses its action as group id and the row index as item id,
     * which onContextItemSelected reads back. A remote, downloadable item with no local file gets
     * download and stream choices; any other item gets play controls and delete. No playback or
     * download items appear while the cache service is unbound, and only the share item depends on
     * shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // An index out of range gives no menu items at all, not even a header.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentTrack = true;

                // This branch covers remote items not yet on the device; local files, assets and
                // already-downloaded items take the else branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !audioCacheService.hasLocalFile(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus downloadState;
                        // Download is offered only when the status is none of QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, for example NONE or STOPPED.
                        boolean downloadable = audioCacheService != null
                                && (downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && downloadState != CacheItem.CacheStatus.DOWNLOADING
                                && downloadState != CacheItem.CacheStatus.DOWNLOADED
                                && downloadState != CacheItem.CacheStatus.PLAYING;

                        if (downloadable) {
                            // Download-and-play is additionally left out while the item is
                            // streaming.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, itemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_MENU_DOWNLOAD, itemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Only an active download gets a cancel item; a queued one does not.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        // If downloading, provide a cancel option
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, itemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;

                    if (streamable) {
                        menu.add(CONTEXT_MENU_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as the current track only when the service plays this same list
                    // and the row is that list's current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(itemIndex)) {
                        isCurrentTrack = false;
                    }

                    // isCurrentTrack can only still be true when audioService is non-null, because
                    // of the short-circuit above, so these calls cannot reach a null service.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a playing or paused current track; rewind only once the
                    // service reports a position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, itemIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    // Same current-track test as in the remote branch.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(itemIndex)) {
                        isCurrentTrack = false;
                    }

                    // The state comes from the list, which updateAndSetPlaylistFromPlayer copies
                    // from the service, not from a live query.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrentTrack
                            || playbackState != AudioService.PlaybackState.Playing) {
                        // Play is offered for every row except the current track while it plays.
                        menu.add(CONTEXT_MENU_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                        }

                        // Pause shows for Playing or Preparing; stop shows for any state except
                        // Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache reports a local file for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE_CACHED_TRACK, itemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Don't add share items if not enabled
            if (shareEnabled) {
                // Share uses group 4, which onContextItemSelected handles under case 4.
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast24878_activity_title);
    }

    /**
     * Ads are allowed or refused by the shared static gate, asked with the value none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return checker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into the same layout onCreate also fills.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Handles the return from the system write-settings screen. If settings may now be written and
     * a request is pending, it continues to the storage step with the saved code and row;
     * otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retry
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // requestStoragePermission stores the pair again, so passing the fields back
                    // in keeps them unchanged.
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by sending service actions as started-service intents, so nothing
     * is sent while the service is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int btnId = view.getId();
            // Play hands the local list to the service before sending PLAY, so the service plays
            // this list's current index, or index 0 when there is no list.
            if (btnId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // The index sent is the list's current selection, not a tapped row.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast",
                            "Play", "Podcast24878");
                }

            } else if (btnId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (btnId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (btnId == R.id.prev) {
                // Only move the player's track if it corresponds to the playlist
                if (isPlayingPlaylist()) {
                    // When the service plays this list it moves the track itself and the rows
                    // update from its broadcasts.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // When the service plays something else, only the local selection moves, and
                    // the list is redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter playlistAdapter = this.recyclerView
                            .getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (btnId == R.id.next) {
                // Only advance the player's track if it corresponds to the playlist
                if (isPlayingPlaylist()) {
                    // Same split as previous: the service advances its own list, otherwise only
                    // the local selection moves.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // MANUAL marks the advance as user-driven for the playlist's own handling.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter playlistAdapter = this.recyclerView
                            .getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (btnId == R.id.indicator_shuffle) {
            } else if (btnId == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;

                // Each tap moves one step along OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list and stores it. Options-menu callers
     * pass a null message, so no toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Record the setting
        {
            // The mode is stored in a named preferences file shared by name, not in this
            // activity's private preferences.
            SharedPreferences prefs = getSharedPreferences(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // The enum name is stored, for example ALL_TRACKS, and commit writes it
                    // synchronously.
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }

        // Show Toast if possible
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast object is reused, so rapid taps replace the text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for a non-null link that differs from lastBadHtml; null gives false. It only compares
     * and never updates lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs the action chosen in a row menu built by onCreateItemContextMenu; the item id is the
     * row index and the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        // Discard automatic items
        if (menuItemIndex == -1) {
            // Items without a row index, id -1, belong to the base activity.
            return super.onContextItemSelected(item);
        }

        // Unknown groups fall through to the base class in the default branch; handled groups
        // return true.
        int contextMenuId = item.getGroupId();

        switch (contextMenuId) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);

                    // Live streams can't be downloaded, so they are skipped even if marked
                    // downloadable.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code per tap keeps earlier autoplay PendingIntents for
                        // other tracks from being replaced.
                        int requestCode = RequestCodes.next();
                        String title = trackItem.title;
                        PendingIntent autoplayIntent = createPlayPendingIntent(this,
                                playlist, menuItemIndex, title, requestCode);
                        if (autoplayIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes to it as a DOWNLOAD intent with the URI, autoplay
                            // true and the PendingIntent, started through the application context.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(trackItem.uri,
                                        false, true, autoplayIntent);

                            } else {
                                // Both paths log the same Play event once an autoplay intent
                                // exists.
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            Analytics.logEvent("Podcast",
                                    "Play", "Podcast24878");

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Plain download: the same direct-call or intent split, with autoplay false and no
            // PendingIntent.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);

                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // Direct download passes false as the second argument, the same value
                        // CacheStatusTask uses when it restarts queued downloads.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri, false);

                        } else {
                            Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Setting a sound takes two grants: first permission to write system settings, then
            // storage permission. When settings can already be written, the storage step runs at
            // once.
            case CONTEXT_MENU_REQUEST_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Below API 23 canWriteSettings returns true, so the flow goes straight to
                    // storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_REQUEST_SET_RINGTONE, menuItemIndex);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_REQUEST_SET_RINGTONE, menuItemIndex);
                    }
                }

                break;
            }

            case CONTEXT_MENU_REQUEST_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }

                break;
            }

            case CONTEXT_MENU_REQUEST_SET_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_REQUEST_SET_ALARM_SOUND, menuItemIndex);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_REQUEST_SET_ALARM_SOUND, menuItemIndex);
                    }
                }

                break;
            }

            // Share builds text from the selected track, falls back to the app name when that text
            // is empty, and opens the system share chooser with plain text.
            case 4: {
                if (shareEnabled) {
                    String userMessage = null;
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist
                                .getItem(menuItemIndex);

                        if (trackItem != null) {
                            // buildListeningText puts the item text into the listening_to string.
                            userMessage = buildListeningText(trackItem);

                            // If no text was set . . .
                            if (userMessage.length() == 0) {
                                userMessage = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, listOwnerId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, userMessage);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Stream and play both go through playTrack, which sends PLAY with the saved progress.
            case CONTEXT_MENU_STREAM: {
                playTrack(menuItemIndex);

                Analytics.logEvent("Podcast",
                        "Play", "Podcast24878");

                break;
            }

            case CONTEXT_MENU_PLAY: {
                playTrack(menuItemIndex);

                // Record stats
                Analytics.logEvent("Podcast",
                        "Play", "Podcast24878");
                break;
            }

            // Pause and stop act only when the row is the service's current track in this same
            // list; the service is reactivated with player type 2 before the action is sent.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isMediaPlayer = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isMediaPlayer
                            && playlist.isCurrentIndex(menuItemIndex);

                    // isPlaying here means the row is the service's current track, whatever the
                    // playback state.
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isMediaPlayer = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isMediaPlayer
                            && playlist.isCurrentIndex(menuItemIndex);

                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Rewinding the current track seeks the player to 0 and clears saved progress; for any
            // other row only the saved progress is cleared. Both cases redraw the list.
            case CONTEXT_MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean isMediaPlayer = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isMediaPlayer
                            && playlist.isCurrentIndex(menuItemIndex);

                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The cache's saved progress is reset too, so a later playTrack does not
                        // send the old SEEK_TO value.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }

                    } else if (audioCacheService != null) {
                        // isPlaying is set here only so the redraw below runs after a progress
                        // reset.
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        isPlaying = true;
                    }

                    // A redraw happens only when something changed; with no cache service and a
                    // row that is not current, nothing happens.
                    if (isPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Cancel needs a bound cache service; there is no intent route as there is for
            // download and delete.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);

                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;
            }

            // Deleting through either path ends in a DELETED broadcast, and the cache receiver
            // then shows a toast when the URI is in this list.
            case CONTEXT_MENU_DELETE_CACHED_TRACK: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);

                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);

                        } else {
                            // With the service unbound, a DELETE intent carries the URI for the
                            // service to handle.
                            Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Track info: the item is stored and the progress dialog shown; onPrepareDialog for
            // that dialog starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);

                    if (trackItem != null) {
                        // Stored in a field so the lookup started in onPrepareDialog, and a
                        // restore after rotation, can find the item.
                        pendingAudioItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Clears the pending lookup and shows the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 result) {
        // Pending state is cleared before posting, so a cancel of the progress dialog afterwards
        // finds no task to cancel.
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // offset starts at the top for new info.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields from a lookup result. Artist, album and year are always cleared
     * here, so onPrepareDialog hides those sections after a fresh lookup.
     */
    private void setTrackInfo(AudioItem trackItem, TrackInfo2 result) {
        String status;

        // The empty result is compared by reference with TrackInfo2.empty(); a null or empty
        // result keeps only the item title and leaves the status section blank and hidden.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            // Example: item title Morning Show and a song title Hymn 12 give Morning Show, a blank
            // line, then Hymn 12; an empty song title keeps just Morning Show.
            trackInfoTitle = result.getSongTitle().length() > 0 ? trackItem.title + newline
                    + newline + result.getSongTitle() : trackItem.title;

            // The status text is five lines: online or offline, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            status = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);

        } else {
            trackInfoTitle = trackItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // The description comes from the playlist item, not from the lookup result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Turns a player position into display text; -1 is never passed here, as callers show 0:00 for
     * it.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Finds the time view lazily the first time it is needed, then reuses it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * AsyncTask instances run only once, so each call creates a new task; the field keeps the
     * newest for onStop to cancel.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and finds the title view again when
     * playTrack or onStop set it to null.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Shuffle mode given to every playlist built or loaded here; it starts at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition in this activity's private preferences; with
     * nothing stored it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Called from refreshAdapter, so the position is restored each time the list contents
            // are replaced.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Second step of setting a sound. If storage permission is missing it asks, showing a
     * rationale dialog first when the system says one is due; the answer arrives in
     * onRequestPermissionsResult under the same code. If permission is already held it sets the
     * sound now and clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Save for later
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The pair is stored before checking, so the rationale dialog and the result callback can
        // find it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system says the user denied the permission
            // before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set just above, so the request
                                        // uses this flow's code.
                                        ActivityCompat.requestPermissions(
                                                Podcast24878.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, or any other button, abandons the flow.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No rationale needed: ask straight away with the stored code.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
            }

        } else {
            // Request codes map to sound types: 1 to ringtone, 2 to notification, 3 to alarm; any
            // other code sets nothing.
            switch (requestCode) {
                case CONTEXT_MENU_REQUEST_SET_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_REQUEST_SET_NOTIFICATION_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_REQUEST_SET_ALARM_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // Clearing here ends the flow whether or not a type matched.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound when system settings can't be written: a confirm dialog leads
     * to the system write-settings screen for this package, and its return is handled in
     * onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Request settings access
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opened for a result with code 50, so onActivityResult can tell
                                // this return from others.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the user to this app's own entry on the
                                // settings screen.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(
                                        intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True only while the bound service holds this same playlist; the buttons and the audio
     * receiver both use it to decide whether to act.
     */
    private boolean isPlayingPlaylist() {
        // Is this list being played by the audio service?
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to save the playlist to its JSON file. The list goes through the static
     * setter and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.action.SAVE", null, this,
                Podcast24878_PlaylistManager.class);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24878_playlist.json");
        // The setter runs before the service is started, so the manager has the list by the time
        // the SAVE intent is handled.
        Podcast24878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list view, restores the scroll position, then runs any
     * pending autoplay when a service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist and, when bound, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24878));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Restored after the data changes, so the saved row exists in the new list.
        restoreScrollPosition();

        // Autoplay waits for both a list and a service; without them the markers stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isMediaPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different list.
                // A service paused on this same list is left alone, yet the index is still
                // consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isMediaPlayer) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no index and nothing pending there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean isMediaPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMediaPlayer) {
                    playTrack(0);
                }
            }
            // Reached on both autoplay paths, so a pending request is tried once per refresh.
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row plus the list's playback state and current index in this
     * activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts, so a half-scrolled top row is not restored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example an empty list or one row taller than the screen, is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Player state and current track are stored only when there is a list.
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
     * True below API 23, where no grant is needed; from API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On >= M, system setting changes require permission
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts.
     */
    private String typeLabel(int which) {
        int stringRes;

        switch (which) {
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            default:
                // Any other type throws; setRingtone only calls it with the three RingtoneManager
                // types.
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(stringRes);
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; an
     * unavailable TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            // Used only to refuse setting a ringtone, so notification and alarm sounds still work
            // on such devices.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * External storage counts only when fully mounted; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Starts the refresh spinner. When the menu item doesn't exist yet the flag stays true, and
     * onCreateOptionsMenu calls this again once it does.
     */
    private void startRefreshProgress() {
        refreshSpinning = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once applied, so onCreateOptionsMenu doesn't restart it.
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Checks in order: mounted storage, a list, a valid row, not a live stream, and a phone for
     * ringtones. The first failure shows a toast and stops; otherwise SetRingtoneService gets the
     * item, the list's folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checked first, so a missing card is reported even when there is no list.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                    : null;

            if (item != null) {
                // Live streams have no file to use as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    typeLabel(type)), Toast.LENGTH_LONG).show();
                    return;

                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only ringtones need telephony; this toast explains the refusal.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Launch the service
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The folder travels with the item so the service can locate the file.
                intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                        type);

                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Plays a row: marks it current, hands the list to the service and sends PLAY with the row
     * index and any saved progress. Without a bound service only the local selection changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The selection is set first so the list handed to the service already points at this
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        // The track comes from the adapter, so the adapter must exist before autoplay can run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter
                .getItem(trackIndex) : null;

        // Both a track and a bound service are needed; otherwise no intent is sent.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast24878.this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // Saved progress lets playback resume; a stored 0 still adds SEEK_TO 0, while a
                // negative value adds nothing.
                int seekPosition = audioCacheService.getProgress(track.uri);

                // Any value of 0 or above is sent, so the service decides what a zero seek means.
                if (seekPosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                            seekPosition);
                }
            }

            startService(intent);

            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;

            // If the connection isn't up yet, the same intent binds, and onServiceConnected then
            // syncs the list.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the player and the files on disk.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        /**
         * Runs on a background thread and returns true when any cache entry changed, which makes
         * onPostExecute redraw. With a service bound it also re-queues downloads, stops stale
         * playing marks and marks the selected row; without one it only checks that files are
         * present.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // A local copy keeps this run on one reference even if onStop clears the field
            // meanwhile.
            AudioCacheService audioCacheService = Podcast24878.this.audioCacheService;
            boolean refresh = false;

            if (playlist != null && audioCacheService != null) {
                // Both storage checks are read once per run, not per row.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service plays another list, no row is treated as selected.
                    boolean isPlayingPlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    // The empty item stands in when the service plays another list; isSelected is
                    // also guarded by isPlayingPlaylist below.
                    AudioItem selectedItem = isPlayingPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();

                    // The cancelled check stops the loop early when onStop cancels the task.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = playlist.getItem(n);

                        if (item != null) {
                            String fromUri = item.uri;

                            // Matching is by isSameAs, so a rebuilt item for the same track still
                            // counts as selected.
                            boolean isSelected = item.isSameAs(selectedItem);

                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getItem(fromUri);

                                // An entry marked available whose file is gone, or whose storage
                                // is unmounted, is marked unavailable.
                                if (cacheItem.available) {
                                    // The file name is checked through isCachedFile, which also
                                    // returns false once the cache service reference is gone.
                                    if (!(storageMounted && isCachedFile(Podcast24878.this, cacheItem.fileName))) {
                                        // File missing
                                        audioCacheService.setAvailable(fromUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry marked unavailable is made available
                                    // again if its file is back; otherwise it is reset to NONE so
                                    // it can be downloaded again.
                                    if (storageMounted && isCachedFile(Podcast24878.this, cacheItem.fileName)) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }

                                    // Either outcome changed the entry, so a redraw is needed.
                                    refresh = true;
                                }

                                // The status is read from the cache item fetched above, before the
                                // changes this pass made.
                                CacheItem.CacheStatus state = cacheItem.status;

                                // Queued downloads restart only when StorageUtils allows
                                // downloads, and only for downloadable items that are not live
                                // streams.
                                if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                    // Re-trigger queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }

                                } else if ((state == CacheItem.CacheStatus.PLAYING
                                        || state == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingPlaylist || !isSelected)) {
                                    // Not selected by the player -- should be stopped
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    refresh = true;
                                }
                            }

                            // Update selection state
                            if (isPlayingPlaylist && isSelected) {
                                // The selected row takes the player's state: STREAMING or PLAYING
                                // while playing, PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(fromUri,
                                            audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                                                    : CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    // Any other player state leaves the row alone and skips the
                                    // refresh mark.
                                    continue;
                                }

                                refresh = true;
                            }
                        }
                    }

                } else {
                    // Without a service there is no selection, so only file availability is
                    // checked.
                    int count = playlist.size();

                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = playlist.getItem(n);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getItem(fromUri);

                                // A present file needs no change and is skipped without marking a
                                // refresh.
                                if (cacheItem.available) {
                                    if (storageMounted && isCachedFile(Podcast24878.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(fromUri, false);

                                } else {
                                    // Entries not marked available and not DOWNLOADED have nothing
                                    // to reconcile.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageMounted && isCachedFile(Podcast24878.this, cacheItem.fileName)) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                // Reached only after one of the changes above, so refresh means
                                // something changed.
                                refresh = true;
                            }
                        }
                    }
                }
            }

            // Returned to onPostExecute on the main thread.
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for an uncancelled run that changed something, and only while the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never redraws, even if its run finished.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles broadcasts from AudioService; each one is ignored unless the service plays this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when the service is playing this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            // State changes just redraw, since rows read state from the list and the cache.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text; they stop once onStop
                // drops the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Only ERROR needs handling here; TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED
                // change nothing in this activity.
                String message = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives status broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheService broadcasts for status changes, finished or already-cached
         * downloads, deletions, cache loads and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change redraws the rows.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // The index is looked up for a finished download, but the result is not used.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                boolean isActiveItem = false;

                String fromUri = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A deleted file matters only when its URI is in this list, and then a toast
                // reports it.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    isActiveItem = playlist.indexOfUri(fromUri) != -1;
                }

                // Other playlists' deletions pass silently.
                if (isActiveItem) {
                    Toast.makeText(
                            Podcast24878.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the two cache files this activity loads count, the shared one and the
                // app-specific one.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24878_cache.dat"))) {
                    // Start a cache status task -- this keeps the cache data up to date
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Cancellations are ignored; an error with a non-empty message is shown as a
                // toast.
                String message = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24878.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the Podcast24878_PlaylistManager service when the
     * playlist has been loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers: a loaded or expanded list replaces the local one, a
         * failed load starts an expand, and an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old local list. True when the service has no list or holds the same one.
                boolean isNowPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // Repeat mode is reset to OFF on every load, whatever was chosen before.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded list through its static getter, not through the
                // intent.
                Playlist newPlaylist = Podcast24878_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new list's selection with the player before the rows are built
                    // from it.
                    updateAndSetPlaylistFromPlayer(Podcast24878.this, playlist);

                    // Rebuilding the rows also restores the scroll position and runs any pending
                    // autoplay.
                    refreshAdapter();
                    // Loaded lists are saved again here; expanded lists are not, since the expand
                    // request asked the manager to save.
                    savePlaylist();

                    // When this list was playing, or the service had none, the refreshed list goes
                    // to the service.
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is built again through the manager.
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same order as the loaded case: computed against the old list before replacing
                // it.
                boolean isNowPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast24878_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same alignment with the player as for a loaded list.
                    updateAndSetPlaylistFromPlayer(Podcast24878.this, playlist);

                    refreshAdapter();

                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no new list came back.
                stopRefreshProgress();

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Saved broadcasts are ignored; for ERROR the status extra names a PlaylistStatus.
                String stateName = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a name outside the enum.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(stateName);

                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets up the list view, restores the saved dialog and menu state, reads the autoplay request,
     * then gets a playlist: from resources straight away, through the manager, or by waiting on a
     * manager that is already busy.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24878_activity_title);

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // There may have been a configuration change while the track info dialog
        // was being shown -- pick it up if possible
        boolean gettingTrackInfo = false;

        // A saved state means a configuration change or a process restart, so dialog and menu
        // state come back.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            // Key must stay LastBad7Html, the same as in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");

            // A restored item means the progress dialog was open, and that changes the max age
            // below.
            pendingAudioItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingAudioItem != null;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restores a spinner that was pending when the state was saved.
            refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Is an automatic request?
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Read but not used.
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start never assumes autoplay of the first track.
        autoPlayPending = false;

        // When the manager is idle this activity starts the load or builds the list itself; when
        // it is busy its broadcast will bring the list.
        if (!Podcast24878_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the resource arrays of track types and files.
            playlistExpandable = Playlist.isExpandable(
                    Podcast24878.this, R.array.Podcast24878_track_types,
                    R.array.Podcast24878_track_files);

            // Expandable lists need the refresh action, and the list comes from the manager.
            if (playlistExpandable) {
                needRefreshAction = true;

                // If not returning from a configuration change,
                // refresh if the playlist is > 1 day old
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0
                        : 24 * 60 * 60 * 1000;
                // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms accepts a saved list up to one day
                // old; 0 is passed instead when a track-info dialog is being restored.
                loadPlaylist(maxAgeMillis);

            } else {
                // Populate tracks immediately from local data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast24878.this);
                // The path groups this podcast's data; expandPlaylist sets the same path.
                expander.path = "Podcast24878/podcast_playlist_407387_214224_24878";

                Playlist.PlaylistExpander tracks = expander.fromResources(Podcast24878.this,
                        R.array.Podcast24878_track_files,
                        R.array.Podcast24878_track_titles,
                        R.array.Podcast24878_track_descriptions,
                        R.array.Podcast24878_track_types);
                // The built list gets the same source, modes and episode class as expandPlaylist
                // sets, so both routes give alike lists.
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878_Episode";
                // Built synchronously, so the rows can be filled at once without waiting for a
                // broadcast.
                playlist = tracks.build();

                refreshAdapter();
            }

        } else {
            // On a first start the expandability is computed; after a configuration change the
            // saved value is kept.
            if (state == null) {
                // First view
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Podcast24878.this,
                        R.array.Podcast24878_track_types,
                        R.array.Podcast24878_track_files);
            }

            // Service is expanding the playlist
            if (Podcast24878_PlaylistManager.isExpanding(this)) {
                // If the manager is already expanding, the spinner shows until its broadcast
                // arrives.
                startRefreshProgress();
            }
        }

        // Volume keys change the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same layout is also filled by loadAds.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Records the current screen rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        if (disp != null) {
            displayRotation = disp.getRotation();
        }
    }

    /**
     * Creates the two dialogs once; onPrepareDialog fills them each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Build the layout
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // The view inflated here is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later rotation doesn't
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate, because lookups report no progress.
                ProgressDialog progressDlg = new ProgressDialog(this);

                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);

                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling during a lookup stops the task and forgets the item; without
                        // a task the cancel just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDlg;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share as an action, keeps the refresh item only for lists that need it, and starts a
     * spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is off the item is removed from the inflated menu.
        if (shareMenuEnabled) {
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

        // Set up the refresh action if required
        if (needRefreshAction) {
            // Kept so startRefreshProgress and stopRefreshProgress can expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now.
            if (refreshSpinning) {
                startRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's menu setup runs after the items are adjusted.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any track-info lookup so its listener doesn't post dialogs for a finished activity.
     */
    @Override
    public void onDestroy() {
        // Cancel passes true, which interrupts a running task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            // Opens the episode screen for the player's current track in this list; otherwise
            // shows a no-current-track toast.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isMediaPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    // Same condition onPrepareOptionsMenu uses to show this item.
                    if (isMediaPlayer && trackIndex != -1) {
                        Intent intent = new Intent(
                                Podcast24878.this, Podcast24878_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast24878_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        // Breaking here skips the toast below.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.preferences: {
                Intent preferencesActivity = new Intent(
                        Podcast24878.this, PodcastPreferences.class);
                startActivity(preferencesActivity);
                break;
            }

            // The scroll position is saved first so refreshAdapter returns to it after the new
            // list arrives.
            case R.id.refresh: {
                // The results come back through PlaylistManagerReceiver.
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast",
                        "Refresh", "Podcast24878");
                break;
            }

            // Each repeat item needs a list; without one the item goes to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }

            // Share text prefers the service's now-playing text plus the URI, then the list's
            // current item, then the app name. Example: now-playing Ep 1 and URI u give the
            // listening_to text for Ep 1, a space, and u.
            case R.id.share: {
                String userMessage = "";

                // Only an active service is trusted for now-playing text.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        userMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (userMessage.length() > 0) {
                            userMessage += " ";
                        }
                        userMessage += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no active service, the list's selection supplies the text.
                    userMessage = buildListeningText(playlist.getCurrentItem());
                }

                // If no share text has been generated . . .
                if (userMessage.length() == 0) {
                    // Fallback so the share text is never empty.
                    userMessage = getString(R.string.listening_to,
                            AppUtils.getAppName(this, listOwnerId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, userMessage);
                startActivity(sendIntent);
                break;
            }

            // Shuffle items are not handled here and go to the base class.
            case R.id.shuffle_mode_off: {
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                consumed = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast24878.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                consumed = false;
        }

        // The base class is asked only for items this switch did not handle.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it afterwards; the
     * answer arrives as PLAYLIST_EXPANDED or ERROR. The spinner starts at once.
     */
    private void expandPlaylist() {
        // Ask the manager to expand the playlist; it reports back via PlaylistManagerReceiver
        Intent expandIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24878_PlaylistManager.class);

        // The list settings are set on a playlist built from the expander alone, not from the
        // resource arrays; the intent carries the array ids for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24878/podcast_playlist_407387_214224_24878";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878_Episode";
        // Published before the service is started, so the manager can read the settings when it
        // handles the intent.
        Podcast24878_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24878_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24878_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24878_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24878_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24878_playlist.json");
        // The manager saves after expanding, which is why the expanded-broadcast path does not
        // call savePlaylist.
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    /**
     * Shows the go-to-current-track item only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);

        if (currentItem != null) {
            boolean canShow = false;

            if (playlist != null && audioService != null) {
                boolean isMediaPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                // Same test as the item's handler, so the item only shows when it can act.
                if (isMediaPlayer && trackIndex != -1) {
                    canShow = true;
                }
            }

            currentItem.setVisible(canShow);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position on every pause so a later refreshAdapter restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs after the base call but before the activity leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Finishes a storage permission request. An empty grant array, such as after an interrupted
     * request, sets nothing; the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_REQUEST_SET_RINGTONE: {
                // Uses pendingTrackIndex, since the permission callback carries no row.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Also reached after the base class handles other codes, which clears the ringtone state
        // then too.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * state: EXPANDED rebuilds it, SAVED reloads it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Lists built from resources need no refresh.
        if (playlistExpandable) {
            AdLoader.reset();

            // Only EXPANDED and SAVED trigger work; other states leave the list as it is.
            PlaylistStatus status = Podcast24878_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // A saved list up to DAY_IN_MILLIS old is accepted.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Fills a dialog each time it is shown: the info dialog from the stored fields, the progress
     * dialog by starting the right lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        // The info dialog is filled only while showingTrackInfo is set, so a stale dialog keeps
        // its old content.
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections below, title aside, shows its heading, line and text only
            // when its value is non-empty, and is GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistSeparatorView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Artist, album and year are blanked by setTrackInfo, so after a lookup they stay
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumSeparatorView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearSeparatorView = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastSeparatorView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                // This section shows the status lines built by setTrackInfo for stream lookups.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionSeparatorView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                // The scroll offset is restored only when a description is shown.
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView
                                .setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView
                                .setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // After everything is set up, scroll to
                        // last scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        // Posted so scrolling happens after layout, when the content height is
                        // known.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView
                                .setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup: stream info for live streams, asset info for bundled files,
            // remote info for anything else. Each lookup reports to showTrackInfo.
            final AudioItem trackItem = pendingAudioItem;

            if (trackItem != null) {
                // A live stream whose link equals lastBadHtml skips the network and shows empty
                // info at once.
                if (trackItem.type.isLiveStream()) {
                    // Live stream: fetch stream metadata unless this link already failed
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingAudioItem = trackItem;

                        StreamInfoTask streamTask = new StreamInfoTask(
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 result) {
                                        showTrackInfo(trackItem, result);
                                    }
                                });
                        pendingTask = streamTask;
                        streamTask.execute(trackItem.uri);
                        return;
                    }

                    // With empty info only the title and description are shown.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                // Stored again so a rotation during the lookup can restore it.
                pendingAudioItem = trackItem;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 result) {
                        showTrackInfo(trackItem, result);
                    }
                };

                // Assets are read through a file descriptor from the app's asset manager.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {
                        String fromUri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and URI a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;

                        // openFd throws IOException for a missing or compressed asset, which the
                        // catch below handles.
                        assetTask.execute(getAssets().openFd(path));
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();

                        // The pending state is cleared on failure, and empty info is shown instead
                        // of an error.
                        pendingTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(trackItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is looked up by its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(trackItem.uri);
                return;
            }

            // With no pending item, for example after the dialog was cancelled, the progress
            // dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, refresh and status state under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a lookup, so a null restore means no lookup was running.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        // Key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The current scroll offset is saved only while the info dialog is open; otherwise the
        // stored field is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // A spinner still pending is restored after the change.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four broadcast receivers; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a preference change takes effect on return.
        playerType = PodcastPreferences
                .getPlayMode(this);

        // Both flags must be false, so a bind already in progress isn't repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            // START binds with player type 2, the same value used in every play intent.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The first start binds the cache service; when it is already bound, its cache files are
        // reloaded instead.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);

            // Started as well as bound, so the service keeps running after onStop unbinds it.
            startService(intent);
            // BIND_IMPORTANT raises the service's priority while this activity is bound.
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);

        } else if (cacheServiceBound && audioCacheService != null) {
            // Same order as in the connection callback: select the shared cache, then load the app
            // file.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast24878_cache.dat");
        }

        // Set up receiver for audio cache broadcasts
        if (audioCacheServiceReceiver == null) {
            // Each receiver is created only while its field is null; onStop unregisters it and
            // sets the field to null, so each start registers exactly one.
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            // The receiver is never null right after new, so this always registers.
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        filter);
            }
        }

        // Set up receiver for player status broadcasts
        if (audioServiceReceiver == null) {
            // Every action the audio receiver handles must be in this filter or it won't arrive.
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        // Set up receiver for ringtone set status broadcasts
        if (setRingtoneReceiver == null) {
            // Registered for ringtone results; the handler has no body.
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        // Set up receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts.
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
    }

    /**
     * Saves the list if the manager isn't already saving or expanding, then cancels cache work,
     * unbinds both services, unregisters the receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If the playlist manager has not saved the playlist, save it here.
        if (playlistExpandable && !Podcast24878_PlaylistManager.isSavingOrExpanding(this)) {
            // Only expandable lists are saved; resource-built lists are rebuilt each start.
            savePlaylist();
        }

        // Cancelled so it doesn't mark states for a stopped screen; its onPostExecute then skips
        // the redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Clearing serviceBinding too lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Make sure the adapter is not pointing at the cache service
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The cache is removed from the adapter before the service reference is dropped below.
        if (playlistAdapter != null) {
            playlistAdapter.setCache((CacheSnapshot) null);
        }

        // The cache is asked to save while the reference is still set, before unbinding.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregistering here pairs with registering in onStart; the fields are set to null so the
        // next start registers again.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Break references
        trackTitleView = null;
        // The seek bar is dropped, so position broadcasts and the progress updater skip it until
        // it is found again.
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared when the screen stops.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
