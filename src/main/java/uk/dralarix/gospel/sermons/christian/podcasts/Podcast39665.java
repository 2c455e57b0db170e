/*
 * Runs a podcast episode screen. It shows a playlist in a RecyclerView, binds to an audio playback
 * service and an audio cache service, and turns list taps, options-menu choices and context-menu
 * choices into calls or intents for those services. The playlist is built at once from resource
 * arrays, or, when it is expandable, loaded or expanded by Podcast39665_PlaylistManager, which
 * hands the result back through its static current playlist and a local broadcast. onStart binds
 * both services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the service fields can be null outside that window. Track info for one item is
 * fetched in the background behind a progress dialog and then shown in a second dialog, and its
 * fields survive rotation through the saved instance state.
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

/**
 * The activity is its own click, context-menu and cache listener for the list adapter; refreshList
 * passes it three times to the PlaylistAdapter constructor, so row events come back to onItemClick
 * and onCreateItemContextMenu here.
 */
public class Podcast39665 extends AndromoActivity implements
        View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    //
    // INSTANCE FIELDS
    //
    // savedInstanceState fields
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState only while that dialog shows, restored with a default of 0 in onCreate,
     * and reset to 0 by showTrackInfo for each new item.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog (id 2). showTrackInfo fills these fields,
     * onPrepareDialog reads them, and they are saved and restored with the instance state so the
     * dialog can be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line stream status text (online state, listeners, bitrate) built by showTrackInfo; it
     * is empty when no status could be read.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. Context group 6 sets it before showDialog(3).
     * showTrackInfo, the progress dialog's cancel listener, an asset open failure and onDestroy
     * clear it, and it is stored as a parcelable so a rotation keeps the request.
     */
    AudioItem pendingItem;
    /**
     * Background lookup running for pendingItem. It is cancelled by the progress dialog's cancel
     * listener and by onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live-stream status page that failed with a page or download error; isNewHtml
     * refuses to fetch it again. It is volatile, so a write from any thread is seen by later
     * reads, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text put in the title view by setStatusText; onCreate re-applies it after a restart.
     */
    private String statusText;
    /**
     * Set when startProgress runs before the refresh menu item exists. onCreateOptionsMenu then
     * starts the progress indicator once the item is found, and stopRefreshing clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources describe a playlist that must be loaded or expanded through the
     * playlist manager rather than built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Index passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int shareIndex = -1;

    // other fields
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist shown in the list. It is replaced by the manager's loaded or expanded list, or by
     * the service's own instance when the two match on connect, so changes made through the
     * service show here too.
     */
    private Playlist playlist;
    /**
     * Bound playback service, taken from the binder in onServiceConnected and nulled in onDestroy;
     * each use checks for null because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Bound cache service, set on connect and nulled in onStop. It is read from CacheSyncTask's
     * background thread through the outer reference, so that task copies it into a local first.
     */
    private AudioCacheService audioCacheService;
    private CacheSnapshot cacheProvider;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Most recently started sync task. Each connect or cache LOADED broadcast starts a new one and
     * overwrites this field, and only the one held here is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcast;
    /**
     * These views are found lazily and cleared in onStop, so code that uses them checks for null
     * first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Content view of the track info dialog, kept from onCreateDialog so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; it is null when the
     * item was removed or the menu is not built yet.
     */
    private MenuItem refreshItem;

    /**
     * Set when the activity is retaining a non-configuration instance and reset in onPause.
     */
    private boolean retaining;
    /**
     * Last non-negative index reported through onPositionChanged.
     */
    private int currentIndex;
    /**
     * Sound request waiting on a permission: 1 is ringtone, 2 notification, 3 alarm, paired with
     * the list index in pendingItemId. Both are -1 when nothing is pending, and every outcome path
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * One Toast reused by setRepeatMode, so repeated repeat-mode changes replace its text instead
     * of queuing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads are allowed.
     */
    private static AndromoActivity.AdGate settings = new AndromoActivity.AdGate();

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * audioBinding is set before bindService, so a second onStart does not bind again while the
     * first connection is pending; audioBound is set in onServiceConnected. onStop resets both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Same pair for the cache service; when cacheBound is already true, onStart only reselects and
     * merges the cache files.
     */
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    /**
     * Gate context-menu groups 1, 2 and 3 (set as ringtone, notification or alarm) in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry (group 4) in the item context menu and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the share option is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Current phase of the blinking time label, flipped on each blinkTask run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed it; the
     * track info runnables are posted here to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Static flag that gates the download options in the context menu for every instance.
     */
    private static boolean downloadAllowed = true;
    /**
     * Screen rotation read in onCreate from the default display; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Request to play track 0 once both the playlist and the service exist; refreshList and
     * onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 if none. Whichever of
     * onServiceConnected or refreshList first has both playlist and service plays it once and then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback mode read from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    //
    // METHODS
    //

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39665_activity_title);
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
    protected final boolean shouldShowAds() {
        // Ad display is decided by the static AdGate, with "none" as the key it checks.
        return settings.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class loads its ads, a banner is placed in the contentAdLayout container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With showShareAction the share item is forced onto the action bar with a share icon;
        // otherwise it is removed so only the context menu can share.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists. Remembering it lets
        // startProgress expand it, and a progress request made before the menu existed is honoured
        // now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            // Clearing the reference makes startProgress fall back to setting progressWhenReady
            // and stopRefreshing skip the collapse.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Final menu setup is delegated to the base class's createOptionsMenu with the same
        // inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when the service's playlist matches this one and it
        // has a current index (not -1); it is hidden while either object is missing.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = playlist != null && audioService != null;
            if (visible) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (!sameList || position == -1) {
                    visible = false;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set to false for ids this screen does not handle, so the last line passes them to the
        // base class; an intent chosen in the switch is started once after it.
        boolean result = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                result = true;
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Opens the episode screen for the service's current track. The intent carries only
            // the index, so the playlist itself is published through the manager's static current
            // playlist. The break inside the if skips the "no current track" toast.
            case R.id.goto_current_track:
                result = true;
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (sameList && position != -1) {
                        intent = new Intent(this, Podcast39665_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast39665_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text is chosen in order: the now-playing text plus the track URI while the
            // service is active; otherwise a description of this playlist's current item;
            // otherwise the app name. For example, now-playing "Sermon 1" and URI u give the
            // listening_to text for "Sermon 1", a space, then u.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title, so an idle service
                    // contributes only its item's URI.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is stored before expansion, and refreshList restores it when
                // the expanded list arrives.
                saveScroll();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39665");
                break;
            // Both shuffle entries return false so the base class's onOptionsItemSelected handles
            // them.
            case R.id.shuffle_mode_on: {
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                result = false;
                break;
            }
            // Each repeat entry updates service, playlist and saved preference through
            // setRepeatMode with no toast; it is unhandled when no playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // Stop is sent as a service intent using the bound service's own stop action and
            // class; the item counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
        }
        if (intent != null) {
            startActivity(intent);
        }
        // The base class sees the item only when this switch did not handle it.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text as "title (artist, album, date) uri", leaving out empty parts and their
     * commas; the date string goes through DateParser and is formatted as an abbreviated date. For
     * example, title "Grace" with album "Psalms" and no artist or date gives "Grace (Psalms) "
     * followed by the URI. With no title only the URI is used, and the result is always wrapped in
     * the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // present, so a title alone gives "title uri".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            long time = DateParser.parse(year).getTime();
                            itemTitle += ", " + DateUtils.formatDateTime(this, time,
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            long time = DateParser.parse(year).getTime();
                            itemTitle += ", " + DateUtils.formatDateTime(this, time,
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        long time = DateParser.parse(year).getTime();
                        itemTitle += DateUtils.formatDateTime(this, time,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    itemTitle += ")";
                }
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += item.uri;
                result = itemTitle;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // set the action bar title
        setActivityTitle(R.string.Podcast39665_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on row contents, so fixed size lets RecyclerView skip
        // full relayouts when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore saved instance state
        if (savedInstanceState != null) {
            // Keys mirror onSaveInstanceState; missing strings come back as null and the scroll
            // offset as 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved error or status text is put back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read the auto-play options from the launch intent
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // A launch intent can request a track to start playing; the value waits in
            // autoPlayTrack until the service is bound.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // set up the playlist for the RecyclerView
        if (!Podcast39665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39665_track_types, R.array.Podcast39665_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved list may be reused for up to 1000 * 60 * 60 * 24 = 86,400,000 ms (one
                // day); while the track info dialog shows or a lookup is pending the age limit is
                // 0.
                long maxAgeMillis = showingTrackInfo || pendingItem != null ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built from the four resource arrays on the main
                // thread and shown at once, with manual source, repeat off and the episode screen
                // as item class.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast39665/podcast_playlist_407387_214224_39665";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast39665_track_files,
                        R.array.Podcast39665_track_titles,
                        R.array.Podcast39665_track_descriptions,
                        R.array.Podcast39665_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A fresh start still has to know whether the list is expandable, for the menu and for
            // onStop's save; after a restart those flags came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39665_track_types, R.array.Podcast39665_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh progress, and the EXPANDED or ERROR broadcast
            // stops it.
            if (Podcast39665_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is read from the default display, if the window manager returns
        // one.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the pending track info request and the last bad html
        if (pendingItem != null) {
            // The pending item is written only when set; onCreate reads a missing key back as
            // null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // save track information
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is shown and its view
        // exists; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // other things
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to this screen an expandable list is fetched again according to the manager's
        // stored status. EXPANDED triggers a new expansion, SAVED reloads the saved file if it is
        // at most DateUtils.DAY_IN_MILLIS old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast39665_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback mode is re-read on each start so preference changes made elsewhere apply.
        playerMode = PodcastPreferences.getPlayMode(this);
        // bind (and possibly start) to the audio service
        if (!audioBound && !audioBinding) {
            // The playback service is bound with its START action and player type 2, and
            // BIND_AUTO_CREATE creates it if needed; the reference arrives in audioConnection.
            audioBinding = true;
            Intent startingIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startingIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startingIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bind (and possibly start) to the audio cache service
        if (!cacheBound && !cacheBinding) {
            // The cache service is started before binding, so it stays running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound, and the application context
            // is used for the intent.
            cacheBinding = true;
            Intent startingIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startingIntent);
            bindService(startingIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache is still bound, the shared "audio_cache.dat" is reselected and this
            // podcast's own cache file is merged into it, the same steps cacheConnection runs on
            // connect.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39665_cache.dat");
        }
        // register cache service receiver
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // register audio service receiver
        if (audioReceiver == null) {
            // set up the filter for the broadcast receiver
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the broadcast receiver for the custom local broadcast
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        // register set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // register the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved on every pause so restoreScroll can return to it after a reload
        // or restart.
        saveScroll();
        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Podcast39665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel the cache sync task
        if (cacheSyncTask != null) {
            // Cancelling interrupts the sync loop at its next isCancelled check and suppresses its
            // onPostExecute redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // detach the audio service
        if (audioBound) {
            // Only the audio binding is dropped; audioService stays set until onDestroy.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // detach the audio cache service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // clear the audio cache service broadcast receiver
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // clear the audio service broadcast receiver
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // clear the set ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // clear the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear view references
        titleView = null;
        seekBar = null;

        // stop the refresh progress indicator
        stopRefreshing();
    }

    @Override
    protected final void onPositionChanged(int index, int extra) {
        // Index -1 means no position, so the last known index is kept.
        if (index != -1) {
            currentIndex = index;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. If
        // the permission was granted there, the saved sound request continues with the storage
        // permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestWritePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are those used by requestWritePermission and map to ringtone,
        // notification and alarm; only a granted first result sets the sound. The pending request
        // is cleared afterwards in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running track info lookup is cancelled so it does not call back into this destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service with player type 2 and starts it at
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast39665");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, with nothing
                // played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF and
                // shows the matching toast; with no playlist it starts from OFF, so the first tap
                // gives ONE_TRACK.
                message = null;
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(repeatMode, message);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissal clears showingTrackInfo, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and onPrepareDialog starts
                        // a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set, so a dialog restored
                // without data stays as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    // always show the title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title row is always shown, with a placeholder when the title is null
                        // or empty.
                        String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading, line;
                    // show the artist but hide it and its heading and line if there is no artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // show the album but hide it and its heading and line if there is no album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // show the year but hide it and its heading and line if there is no year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // show the shoutcast info but hide it and its heading and line if
                    // there is no shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // show the description but hide it and its heading and line if
                    // there is no description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable rather
                                // than at once, so it runs after the new description text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // The progress dialog starts the lookup for pendingItem each time it is prepared;
                // the local copy keeps the item reachable for the callbacks even if the field is
                // cleared later.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // A live stream gets its status page downloaded unless its URI is the last one
                    // that failed; a known-bad URI goes straight to the info dialog with empty
                    // status.
                    if (pendingItem.type.isLiveStream()) {
                        String html = pendingItem.uri;
                        if (isNewHtml(html)) {
                            this.pendingItem = pendingItem;
                            RemoteInfoListener remoteListener = new RemoteInfoListener(this, pendingItem);
                            Downloader downloader = new Downloader(remoteListener);
                            pendingTask = downloader;
                            downloader.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        TrackInfoListener delegate = new TrackInfoListener(this, pendingItem);
                        // Assets are read through a file descriptor at "folder/uri" when the
                        // playlist has a non-empty folder, otherwise at the bare URI; for example
                        // folder "f" and URI "a.mp3" give "f/a.mp3".
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(delegate);
                            pendingTask = assetTask;
                            try {
                                String uri = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch(IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailedRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            // Other items are read from their remote URI by RemoteInfoTask, which
                            // reports to the same TrackInfoListener.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(delegate);
                            pendingTask = remoteTask;
                            remoteTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed and an "unable to get track
                    // info" toast is shown.
                    if (handler != null) {
                        handler.post(new EmptyTrackRunnable(this));
                    }
                }
                break;
        }
    }

    private boolean isNewHtml(String html) {
        // False for a null URI or one equal to the last failed status page; otherwise the page is
        // worth fetching.
        return html != null && !html.equals(lastBadHtml);
    }

    // true if the cached file at the service's local path for this name exists
    private boolean localFileExists(String fileName) {
        // The field is copied once, so all checks use the same instance even if the field changes
        // meanwhile.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // All play and cache entries need the cache service bound; without it only share can
            // appear.
            if (audioCacheService != null) {
                boolean canPlay = true;
                // This branch handles items that need no download: a null item, one that is not
                // downloadable, a local file, or one already cached locally.
                if (item == null || !item.isDownloadable() || item.isLocalFile() || audioCacheService.hasLocalFile(item.uri)) {
                    // just add play, pause, stop, rewind and delete
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        canPlay = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the playing current track; pause appears
                    // while playing or preparing, and stop whenever the state is not Stopped.
                    if (!canPlay || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (canPlay) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a local cached file exists.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadAllowed) {
                        // add download and play, if we can
                        CacheItem.CacheStatus status;
                        // Download options are offered only when the item is not queued,
                        // downloading, downloaded or playing; "download and play" is also hidden
                        // while the item streams.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // add cancel download, if we're downloading
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    // add stream, if we're not downloading or already cached
                    CacheItem.CacheStatus status;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        canPlay = false;
                    }
                    // Here pause and stop follow the service's own playing or paused flags rather
                    // than the playlist's stored state.
                    if (canPlay && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Share is added regardless of the cache service.
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list index chosen in onCreateItemContextMenu; -1 marks an item
        // not built there, which goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 4:
                if (shareEnabled) {
                    String shareText = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = describeItem(audioItem);
                            // describeItem's result is shared; the app-name text is used only if
                            // that result is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each download-and-play gets a fresh request code, so its PendingIntent
                        // is distinct from earlier ones and is not merged with them. The intent
                        // plays this playlist at index once the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = pendingPlayIntent(this, playlist, index, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the download is requested by a
                                // DOWNLOAD intent with AUTOPLAY and the PendingIntent as extras.
                                Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast39665");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download without autoplay, either through the bound service or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which starts the service at this index
            // from saved progress.
            case 14:
            case 15:
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast39665");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track; otherwise the choice is ignored.
                    boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canPause) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // Rewinding the current track seeks the service to 0 and resets its saved
                    // progress. Any other track only has its saved progress reset to 0, so it
                    // starts from the beginning next time.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when unbound; the cache service then sends DELETED, which shows a
                        // toast here.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Sound groups 2, 1 and 3 use their group id as the request code. If settings can
            // already be written, the flow goes straight to the storage permission; otherwise it
            // first asks for write-settings access, and onActivityResult resumes it.
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The chosen item becomes the pending lookup, and showing progress dialog
                        // 3 starts the fetch in onPrepareDialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the text for the saved state and shows it in the title view, looking that view up
     * again if onStop or playTrack cleared it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps the request and row index, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is
     * missing, a rationale dialog or a direct request follows and onRequestPermissionsResult
     * finishes the job; if it is already granted, the sound is set at once and the pending request
     * cleared.
     */
    private void requestWritePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's positive button requests the permission under the
                                // stored request code, so the result maps back to the right sound
                                // type.
                                ActivityCompat.requestPermissions(Podcast39665.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int type = 0;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingItemId, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingItemId, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingItemId, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; that screen returns with request code 50 to onActivityResult, and declining or
     * cancelling clears the request.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. A toast appears only for a non-empty message, so
     * menu-driven changes pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL, so this returns SEQUENTIAL on every call.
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
     * Sets an episode as ringtone, notification or alarm sound through SetRingtoneService. It
     * refuses and shows a toast when external storage is not mounted, there is no playlist, the
     * index is invalid, or the item is a live stream, and it refuses ringtones on devices without
     * telephony. Results come back to SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = soundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks index as current, then, if the adapter has an item there and the service is bound,
     * gives the service this playlist and sends PLAY with TRACK_INDEX. A saved progress of 0 or
     * more goes in as SEEK_TO; for example 0 sends SEEK_TO 0, while -1 sends none.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so the next status update finds the title view again.
            titleView = null;
            // If the service is not bound, the play intent is also used to bind, so this activity
            // gets the service reference.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws for any other value;
     * callers here pass only the three RingtoneManager types.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Wraps playIntent in a service PendingIntent with no flags; the caller's request code keeps
     * separate downloads apart.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String trackTitle, int requestCode) {
        int flags = 0;
        return PendingIntent.getService(context, requestCode, playIntent(context, playlist, index, trackTitle), flags);
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type 2, the playlist id when
     * there is a playlist, the playlist manager's action prefix and a non-empty title. It also
     * carries a PendingIntent, under its own fresh request code, for the manager's load of
     * "Podcast39665_playlist.json".
     */
    private static Intent playIntent(Context context, Playlist playlist, int index, String trackTitle) {
        int typeIndex = 2;
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", typeIndex);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39665_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast39665_PlaylistManager.createLoadIntent(context, "Podcast39665_playlist.json");
        int rc = RequestCodes.next();
        PendingIntent pending = PendingIntent.getService(context, rc, loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pending);
        return intent;
    }

    /**
     * Asks the playlist manager to expand the list from the four resource arrays and save it as
     * "Podcast39665_playlist.json". A playlist with this screen's path, modes and item class is
     * first published as the manager's current playlist. Progress starts here, and
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or on an ERROR with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39665_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39665/podcast_playlist_407387_214224_39665";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665_Episode";
        Playlist playlist = expander.build();
        Podcast39665_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39665_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39665_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39665_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39665_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39665_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on first use; later calls swap in the current playlist and, when bound,
     * the cache service. The saved scroll is restored, and a pending auto-play is consumed once
     * both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39665));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is active, or when it is paused on a
                // different playlist; in other cases the request is dropped, though it is still
                // cleared.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // hands the new playlist to the audio service, keeping its current track where possible
    private void attachPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // When the service's list does not match this screen's list but is the same
                // playlist as newList, the service's current track is carried over to newList. A
                // different playlist leaves the service unchanged and returns early.
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int oldIndex = oldList.getCurrentIndex();
                    // The old index is kept only if newList has the same item there. Otherwise the
                    // current item is searched in newList by identity, then by URI; for example a
                    // track that moved from index 3 to 5 is found at 5 by indexOf.
                    if (oldIndex == -1 || !AudioItem.areSame(newList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newList.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(oldIndex)) {
                        newList.setCurrentIndex(oldIndex);
                    }
                }
                // The new list inherits the service's playback state before it replaces the old
                // one in the service.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    private void restoreScroll() {
        // Scrolls to the index saved under "listIndex" by saveScroll, or to the top when none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's playback state name and current index.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Expands the refresh item's action view as a progress indicator; if the menu does not exist
     * yet, progressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if present and cancels any deferred start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
     * PLAYLIST_LOADED installs it, and PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.action.LOAD",
                null, this, Podcast39665_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39665_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist to save is handed over through the manager's static current playlist, so it
     * must be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.action.SAVE",
                null, this, Podcast39665_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39665_playlist.json");
        Podcast39665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as a row no longer bound, are ignored.
        if (itemIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39665_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        // The episode screen gets the playlist through the manager's static field and the index
        // through the intent; it opens after any interstitial ad through IntentLauncher.
        Podcast39665_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist matching this one, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                ;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside taps go to the cancel listener.
        builder.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
        AlertDialog dialog = builder.setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Clears the lookup state, then on the handler removes the progress dialog and fills the info
     * fields. With stream info the title gains two line separators and the song title, and the
     * status text lists online state, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are emptied, the scroll is reset, and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // Both null and the shared empty instance mean no stream info, so only the
                    // item title and description appear.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackTitle = item.title;
                    } else {
                        description = System.getProperty("line.separator");
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + description + description + info.getSongTitle()
                                : item.title;
                        description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + description +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + description +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + description +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + description +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackShoutcast = description;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    //
    // INNER CLASSES
    //

    //
    // AUDIO SERVICE CONNECTION
    //

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder's serviceRef. If the service has no
            // playlist or an empty one, it gets this one; if its list matches, this screen adopts
            // the service's instance so current index and state stay shared with it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList == null || oldList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.matches(oldList)) {
                    playlist = oldList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldList);
                    }
                }
                // Once playback state is known, a sync task updates cache statuses for every row.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A launch-time auto-play request is served here, once, after the playlist is
                // handed to the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Menu rebuilt so "go to current track" reflects the now-known service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service selects the shared cache file and merges this podcast's
            // file. The adapter then reads statuses from it, and a sync task reconciles them with
            // files on disk and playback.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39665_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist oldList = audioService.getPlaylist();
                if (playlist.matches(oldList)) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter stops reading from the lost service; cacheBinding stays set, so onStart
            // does not rebind before onStop resets it.
            cacheBound = false;
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    //
    // SET RINGTONE RECEIVER
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone result actions are matched, and neither does anything here.
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // PLAYLIST MANAGER RECEIVER
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match with the service is computed before the playlist field is replaced,
                // since afterwards the comparison would be against the new list.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast39665_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the shown one with repeat OFF and this screen's
                    // shuffle mode. It is then passed to the service keeping its current track,
                    // shown, and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list falls back to a full expansion.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without the save, since the expand request set
                // SAVE_AFTER_EXPANDING; the refresh progress stops here.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast39665_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshing();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING stops the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // AUDIO SERVICE RECEIVER
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist matches this screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // A state change only redraws the rows, which read playback state from the
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The reported position drives the seek bar and the time label, whose view is
                    // looked up once when missing; nothing happens while seekBar is null.
                    int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A playback error message replaces the title text.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    //
    // CACHE SERVICE RECEIVER
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws every row.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast39665.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's cache file trigger a new
                // sync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39665_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Non-empty cache errors are shown as a long toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39665.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //
    // CACHE SYNC TASK
    //

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread and reconciles each playlist item's cache entry with the
            // files on disk and with the playback service. It returns true when any entry changed
            // so onPostExecute redraws. The fields are copied to locals at the start, though the
            // loops read the outer playlist field again.
            AudioCacheService audioCacheService = Podcast39665.this.audioCacheService;
            boolean changed = false;
            Playlist playlist = Podcast39665.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable, no cached file counts as present, so
                // available entries become unavailable.
                boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = Podcast39665.this.playlist.matches(audioService.getPlaylist());
                    // Off this playlist the current item is AudioItem.empty(), and the
                    // samePlaylist checks below keep entries from being taken as the playing
                    // track.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast39665.this.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = Podcast39665.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // An available entry whose file is gone is marked unavailable; a
                                // DOWNLOADED entry that is not available becomes available again
                                // if its file exists, or falls back to NONE.
                                if (item.available) {
                                    boolean localFileExists = keepDownloads && localFileExists(item.fileName);
                                    if (!localFileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = keepDownloads && localFileExists(item.fileName);
                                    if (localFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus previousStatus = item.status;
                                // With automatic download allowed, queued downloadable non-live
                                // items are started now. Otherwise a PLAYING or STREAMING entry
                                // that is not the service's current item is set to STOPPED.
                                if (autoDownload && previousStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else {
                                    boolean wasActive = previousStatus == CacheItem.CacheStatus.PLAYING || previousStatus == CacheItem.CacheStatus.STREAMING;
                                    if (wasActive && (!samePlaylist || !sameItem)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, so the row shows live playback status.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback statuses are left as
                    // they are.
                    int size = Podcast39665.this.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = Podcast39665.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.available) {
                                    boolean localFileExists = keepDownloads && localFileExists(item.fileName);
                                    if (!localFileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = keepDownloads && localFileExists(item.fileName);
                                    if (localFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw, and a run that changed nothing does not notify
            // the adapter.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //
    // RUNNABLES and TIMERS
    //

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible; nothing happens
            // while the label is not found.
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service position into the seek bar and time label and reposts itself after
            // 1000 ms while the service plays; once playback stops the loop ends. A position of -1
            // is set on the bar as is and shows "0:00".
            if (audioService == null || seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(progress));
                }
            } else {
                seekBar.setProgress(progress);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Gets a live stream's status page for the track info dialog. A page that could not be had or
     * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so it is not asked for again.
     */
    static final class RemoteInfoListener implements Downloader.DownloadListener2 {

        private final Podcast39665 outer;
        private final AudioItem item;

        RemoteInfoListener(Podcast39665 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Only page and download errors mark the URI as bad; other error codes leave
            // lastBadHtml unchanged.
            if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
                outer.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // Status-page info goes to the same showTrackInfo path used for file tags.
            outer.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class TrackInfoListener implements TrackInfoTask.Listener {

        private final Podcast39665 outer;
        private final AudioItem item;

        TrackInfoListener(Podcast39665 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // The item is kept from construction, so the dialog describes the item that was
            // requested even if pendingItem changes.
            outer.showTrackInfo(item, trackInfo);
        }
    }

    static final class TrackInfoFailedRunnable implements Runnable {

        private final Podcast39665 outer;
        private final AudioItem item;

        TrackInfoFailedRunnable(Podcast39665 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Posted after an asset fails to open; empty info makes the dialog show only the title
            // and description.
            outer.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when there is no item to look up: removes the progress dialog and says so.
     */
    static final class EmptyTrackRunnable implements Runnable {

        private final Podcast39665 outer;

        EmptyTrackRunnable(Podcast39665 screen) {
            outer = screen;
        }

        @Override
        public final void run() {
            // Removing rather than dismissing dialog 3 means the next showDialog(3) creates it
            // again and starts a fresh lookup.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
