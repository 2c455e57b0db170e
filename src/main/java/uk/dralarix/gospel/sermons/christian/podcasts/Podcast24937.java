/*
 * Shows one podcast's episode list and links it to a playback service and a download-cache
 * service. onCreate builds the playlist from resource arrays or asks the playlist manager service
 * for it, and the manager's answers come back as local broadcasts. onStart binds both services and
 * registers the receivers; onStop saves, cancels, unbinds and unregisters in turn. The playlist
 * field is shared by every path: it is handed to the playback service, passed to other screens
 * through Podcast24937_PlaylistManager's static current-playlist slot, and drawn by the
 * PlaylistAdapter. Context-menu actions, ringtone requests and the track-info dialogs all carry
 * their target as a list index.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as its own click, context-menu and adapter listener, so the adapter and its rows call back
 * into this activity directly.
 */
public class Podcast24937 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static, so it applies to every instance; when false, the context menu leaves out the
	 * download entries (groups 11 and 12) for remote episodes.
	 */
	private static boolean cacheActionsEnabled = true;
	
	/**
	 * Static and shared by all instances; shouldShowAds asks it with this activity and the key
	 * "none".
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
	
	/**
	 * Last text put into the track_title view; saved under StatusText and shown again by onCreate
	 * after recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most handlers check it
	 * for null because binding is asynchronous and may not have completed yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True once the cache connection has been delivered; the Requested flag is set as soon as
	 * bindService is called, so onStart does not bind a second time while the connection is
	 * pending.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; every receiver here is registered on it, so only broadcasts sent
	 * inside this app's process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced on every startCacheTask call; onStop cancels it and sets it to null.
	 */
	private PlaylistCacheTask loadTask; // holds the reference to the current task
    /**
     * Inflated in onCreateDialog for dialog 2 and searched by id in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved across recreation and reset to 0 whenever a
     * fresh info dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts: filled by fillTrackInfo or the info callbacks, read by onPrepareDialog,
     * and saved and restored through the instance bundle so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as
     * GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Fetch task for that item; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a stream URI by hasChangedHtml; restored from and saved to the bundle under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager (load, expand, save) instead of
     * being built in place from the resource arrays.
     */
    private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the playback service exist; consumed by
	 * refreshList or onServiceConnected.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item from the options menu; null until the menu is created, and null when the
	 * menu has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
    /**
     * True while the refresh animation is waiting for refreshMenuItem to exist; saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
	/**
	 * The list on screen; after onServiceConnected adopts the service's copy this is the same
	 * object the playback service holds.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot downloadCache;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last position reported through onPositionChanged, ignoring -1 reports.
	 */
	private int playerPosition;
    /**
     * Passed to AppUtils.getAppName when the share text falls back to the app name.
     */
    int emptyStateIndex = -1;
    /**
     * Ringtone request in progress: the type (1 ringtone, 2 notification, 3 alarm) and the list
     * index, with -1 in both meaning none. They have to outlive the permission and settings round
     * trips, which return in separate callbacks.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Reused by setRepeatMode, so repeated taps change one toast's text.
	 */
	private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastProgress = -536870913;
	/**
	 * The playback-service counterparts of the cache flags; both playTrack and onStart can bind,
	 * and the Requested flag keeps them from binding twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Gate the ringtone, notification and alarm context actions (groups 1 to 3); while false those
	 * actions return true without doing anything.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
    /**
     * shareEnabled adds Share to each row's context menu and allows group 4; shareMenuVisible
     * keeps the Share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper; used to move dialog
     * updates out of fetch callbacks.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
	 * refreshList or onServiceConnected, whichever finds both a playlist and the service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service once bindService completes and decides which copy of the
	 * playlist wins.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			// The binder exposes the service through serviceRef; the null check below covers that
			// lookup giving nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			
			// Without a playlist yet there is nothing to reconcile; the playlist receivers deal
			// with the service when the list arrives.
			if ((playlist != null) && (audioService != null))
			{
				Playlist asPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same logical list carries the live
				// current index and state, so it is preferred over this activity's freshly loaded
				// copy.
				if ((asPlaylist != null) && (asPlaylist.size() != 0))
				{
					// playlists differ - see if sources agree
					if (playlist.isSamePlaylist(asPlaylist))
					{
						// they agree, reflect the media player's version in the UI
						playlist = asPlaylist;
						// Player type 2 is written wherever this activity hands a playlist to the
						// service, matching the PLAYER_TYPE extra in its intents.
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());
                        // The adapter may not exist yet; refreshList then builds it from the
                        // adopted playlist, since the field was just replaced.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(asPlaylist);
                        }
					}
				}
				else
				{
					// The service has no list or an empty one, so this activity's list becomes the
					// one it plays.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
				}
				// Run the cache reconciliation again now that the player's current item and state
				// are known.
				startCacheTask();
				
                // Example: launched with AutoPlayTrack 3 before the service bound, refreshList
                // could not play, so track 3 starts here and both requests are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
			// Rebuild the menu so onPrepareOptionsMenu shows or hides goto_current_track now that
			// the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			// Only the flag is reset; audioService keeps its last value until onDestroy.
			audioServiceBound = false;
		}
	};

    /**
     * Connection to the download cache; once it is delivered the adapter can show per-row download
     * state.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is selected first and this activity's own file is loaded and
            // merged after it; onStart repeats the same pair when already bound, and the LOADED
            // broadcast handler accepts either file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24937_cache.dat");
            // setActive(true) is called only when the service holds this same list.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }
            // Give the adapter the live cache so rows can show download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            // Reconcile cached files with the playlist now; PlaylistCacheTask does nothing without
            // the cache service.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Drop the references to the dead cache so rows stop reading it; audioCacheService
            // itself is nulled only in onStop.
            audioCacheBound = false;
            downloadCache = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }        
    });

	private Runnable progressUpdater = new Runnable()
	{
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                	if (seekPosition != -1)
                	{
                		seekBar.setProgress(seekPosition);
                		setCurrentTimeText(TimeFormatter.format(seekPosition));
                	}
                	else
                	{
                		seekBar.setProgress(seekPosition);
                		setCurrentTimeText("0:00");
                	}
                   	if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                   	return;
                }
            }
        }
	};

	/**
	 * Collapses the refresh action view and clears the waiting flag, so a later
	 * onCreateOptionsMenu does not start the animation again.
	 */
	private void stopRefreshAnimation() 
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}
	
	/**
	 * Asks the manager to write Podcast24937_playlist.json. The playlist travels through the
	 * static slot, not as an intent extra, so the slot has to be set before startService; the
	 * result returns as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.action.SAVE", null, this, Podcast24937_PlaylistManager.class);
		savePlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24937_playlist.json");
		Podcast24937_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
    /**
     * Wraps createPlayIntent as a PendingIntent for use as a download's autoplay action. The
     * caller supplies a fresh request code because the system matches PendingIntents by request
     * code and intent action, data and component, not extras, so a reused code would return one
     * with another track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String sourceTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, sourceTitle), 0);
    }

	/**
	 * Builds the service intent that plays one track of this list, tagged with player type 2, the
	 * playlist id and the manager's action prefix. It also carries a PendingIntent for the
	 * manager's load of Podcast24937_playlist.json under PLAYLIST_LOAD_INTENT.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String sourceTitle)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		// Without a playlist the intent carries no PLAYLIST_ID.
		if (playlist != null)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24937_PlaylistManager.getActionPrefix());
		// An empty title is left out rather than sent as an empty extra.
		if ((sourceTitle != null) && !sourceTitle.isEmpty())
		{
		    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", sourceTitle);
		}
        Intent loadPlaylistIntent = Podcast24937_PlaylistManager.createLoadIntent(context, "Podcast24937_playlist.json");
        // RequestCodes.next() gives this nested PendingIntent its own request code, so it is not
        // matched to an earlier one holding other extras.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
		return intent;
	}

	/**
	 * Builds share text for one item: the title with an optional parenthesised album, artist and
	 * date, then the URI, all passed into the listening_to string. Example: title Ep, artist Ann,
	 * no album or date, URI u gives Ep (Ann) u. Without a title only the URI is used, and with
	 * neither listening_to gets an empty argument.
	 */
	private String buildListeningToText(AudioItem audioItem)
    {
        String listeningTo = "";
        if (audioItem != null)
        {
            String title = audioItem.title; 
            if ((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parts are joined with commas in album, artist, date order, and each is
                // included only when non-empty.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The date text is parsed and shown as an abbreviated date formatted
                            // for the device locale.
                            Date d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast24937.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            Date d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast24937.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date d = DateParser.parse(year);
                        title += DateUtils.formatDateTime(Podcast24937.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += audioItem.uri;
                listeningTo = title;
            }
            else
            {
                String streamUri = audioItem.uri;
                if ((streamUri != null) && (streamUri.length() > 0))
                {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

	/**
	 * Asks the manager to read Podcast24937_playlist.json with maxAgeMillis as its age limit; the
	 * answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a full
	 * expand.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.action.LOAD", null, this, Podcast24937_PlaylistManager.class);
		loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24937_playlist.json");
		loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}
	
    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Finishes an info fetch: clears the pending fetch, then on the main thread swaps the progress
     * dialog (3) for the info dialog (2). fillTrackInfo has to run before showDialog because
     * onPrepareDialog reads the trackInfo fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingAudioItem = null;
        // update the views and show the dialog on the UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so the next showDialog(3) goes through
                    // onCreateDialog again and gets a new progress dialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the dialog texts from an item and optional stream info. Example: a song title X gives
     * the item title, two line separators and X; the status block lists online state, current and
     * unique listeners, peak and max listeners and bitrate. Artist, album and year are cleared so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        // Null info or the empty marker gives only the item title and no status block.
        if ((info != null) && (info != TrackInfo.empty()))
        {
            String br = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + br + br + info.getSongTitle()) : item.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts.
     */
    private boolean hasChangedHtml(String fileUrl)
    {
        return (fileUrl != null) && !fileUrl.equals(lastBadHtml);
    }

    /**
     * Reads the field once into a local because PlaylistCacheTask calls this from a background
     * thread while onStop can set the field to null. Null or empty names count as missing.
     */
    private boolean fileExists(String fileName)
    {
        AudioCacheService audioCacheService = this.audioCacheService;
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	/**
	 * Stores the request, then acts at once if storage permission is held, or shows the rationale
	 * first, or asks directly. The request code given to the system is the type, which
	 * onRequestPermissionsResult maps back to a RingtoneManager type using pendingItemId.
	 */
	private void requestFilePermission(int type, int itemId)
	{
	    pendingType = type;
	    pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			    {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) 
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the request code is the pending type; the
                                // callback method gets the result of the request
                                ActivityCompat.requestPermissions(
                                        Podcast24937.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request, so a later result cannot
                                // act on it.
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
			    }, new DialogInterface.OnCancelListener()
                {
			        @Override
			        public final void onCancel(DialogInterface dialog)
			        {
			            pendingType = -1;
			            pendingItemId = -1;
			        }
			    });
				// Return while the dialog is up; any request is then made from its OK button.
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					type);
			return;
		}
        // Permission is already held: types 1, 2 and 3 map to the RingtoneManager types and act
        // now; other values do nothing.
        switch (type)
        {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
		// Cleared here only for the immediate path; the other paths clear it in the dialog
		// handlers or in onRequestPermissionsResult.
		pendingType = -1;
		pendingItemId = -1;
	}
	
	/**
	 * The title view is looked up lazily and cached; playTrack and onStop null the cache so the
	 * next call looks it up again.
	 */
	private void setStatusText(String text)
	{
	    statusText = text;
	    if (trackTitleView == null)
	    {
	        trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null)
	    {
	        trackTitleView.setText(text);
	    }
	}

	/**
	 * Puts a newly loaded or expanded list into the playback service while keeping the player's
	 * current track. If the service holds a different logical list, the method returns without
	 * changing it. Both callers assign the field first, so playlist and newPlaylist are the same
	 * object here.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
	    if ((audioService != null) && (newPlaylist != null))
	    {
	        Playlist asPlaylist = audioService.getPlaylist();
	        if (asPlaylist != null)
	        {
	            Playlist.prepare();
	            // The current index is rebuilt only when the service's copy does not match; a
	            // matching copy already agrees.
	            if (!asPlaylist.matches(playlist))
	            {
	                // playlist differs from audio service's copy
	                if (!asPlaylist.isSamePlaylist(newPlaylist))
	                {
	                    return;
	                }
	                // ...but it is the same logical list, try to restore the current track
	                int asCurrentIndex = asPlaylist.getCurrentIndex();

	                // if we can't get the current track from the playlist,
	                // then try to find it in the media player
	                if ((asCurrentIndex == -1)
	                        || !AudioItem.areSame(newPlaylist.getItem(asCurrentIndex), audioService.getCurrentItem()))
	                {
	                    // The service's index is -1 or points at a different item in the new list,
	                    // so the item the player really holds is looked up, first with indexOf and
	                    // then by URI. Example: service index 4, but after a refresh the player's
	                    // item sits at position 6, so 6 is used.
	                    AudioItem mpCurrentItem = audioService.getCurrentItem();
	                    if (mpCurrentItem != null)
	                    {
	                        asCurrentIndex = newPlaylist.indexOf(mpCurrentItem);
	                        if (asCurrentIndex == -1)
	                        {
	                            asCurrentIndex = newPlaylist.indexOfUri(mpCurrentItem.uri);
	                        }
	                    }
	                    else
	                    {
	                        asCurrentIndex = -1;
	                    }
	                }
	                // -1, or an index outside the new list, leaves the new list's own current
	                // index as it was.
	                if (newPlaylist.isValidIndex(asCurrentIndex))
	                {
	                    newPlaylist.setCurrentIndex(asCurrentIndex);
	                }
	            }
	            // Copy the player's state so the rows and menu reflect whether it is playing.
	            newPlaylist.playbackState = audioService.getState();
	        }
	        // The service is given the new list even when it held none before.
	        audioService.setPlaylist(newPlaylist);
	        audioService.playerType = 2;
	    }
	}
	
	/**
	 * Needed before a ringtone can be set while canWriteSettings is false. OK opens the system
	 * write-settings page for this package with request code 50, and onActivityResult resumes with
	 * the stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) 
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent ps = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        ps.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(ps, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

	/**
	 * Checks in order mounted storage, a playlist, a valid index with an item, that it is not a
	 * live stream, and telephony for the ringtone type, showing a toast for the first failure.
	 * type must be one of the three RingtoneManager constants, because getRingtoneTypeName throws
	 * for anything else.
	 */
	private void setAsRingtone(int index, int type)
	{
    	if (isExternalStorageMounted())
    	{
    		if (playlist != null)
    		{
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null; 
	    		if (audioItem != null)
	    		{
		    		if (audioItem.type.isLiveStream())
		    		{
		    		    Toast ts = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						ts.show();
		    		}
		    		else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
		    		{
		    		    // Reached on devices reporting no phone type; notification and alarm
		    		    // sounds are still allowed there.
		    		    Toast ts = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        ts.show();
		    		}
		    		else
    	    		{
    	    			// The item, the playlist folder and the type go as extras; the outcome
    	    			// returns as a SetRingtoneService broadcast.
    	    			Intent svcIntent = new Intent(this, SetRingtoneService.class);
    	                svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
    	                svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	                svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
    	                startService(svcIntent);
    	    		}
	    		}
	    		else
	    		{
				    Toast ts = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    ts.show();
	    		}
    		}
    		else
    		{
			    Toast ts = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                ts.show();
    		}
    	}
    	else
    	{
		    Toast ts = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            ts.show();
    	}
	}

    /**
     * Plays one index: moves the list's current index, hands the list to the service and sends it
     * a play intent. Nothing is sent when the adapter has no item at that index or the service is
     * not connected yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        else
        {
            audioItem = null;
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // Example: a saved progress of 90000 is sent as SEEK_TO 90000; a negative value is
                // not sent.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0)
                {
                    svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(svcIntent);
            // Forget the cached title view so setStatusText looks it up again.
            trackTitleView = null;
    
            // bind the player if not done already
            if (!audioServiceBound)
            {
                // Bind with the same intent when not bound; the Requested flag stops onStart from
                // binding again meanwhile.
                audioServiceBindRequested = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);            
            }
        }
    }

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

	/**
	 * Same lazy lookup as setStatusText, for the elapsed-time view.
	 */
	private void setCurrentTimeText(String text)
	{
	    if (currentTimeView == null)
	    {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null)
	    {
	        currentTimeView.setText(text);
	    }
	}

	/**
	 * Always true, so onServiceConnected marks the service active whenever it gets this list.
	 */
	private static boolean isCacheEnabled()
	{
	    return true;
	}

	/**
	 * Applied to every list arriving from the playlist manager, replacing whatever repeat mode it
	 * carried.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
	    return Playlist.RepeatMode.OFF;
	}

	/**
	 * An AsyncTask instance can run only once, so each call makes a new task; the field keeps the
	 * newest for onStop to cancel.
	 */
	private void startCacheTask()
	{
	    loadTask = new PlaylistCacheTask();
	    if (loadTask != null)
	    {
	        loadTask.execute();
	    }
	}

	/**
	 * Rebuilds the list from the bundled resource arrays through the manager service. The skeleton
	 * (path, source, modes, episode class) goes through the static slot, the array resource ids
	 * and file name go as extras, and the result returns as PLAYLIST_EXPANDED or an ERROR
	 * broadcast with ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24937_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast24937/podcast_playlist_407387_214224_24937";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937_Episode";
		Podcast24937_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24937_track_files);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24937_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24937_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24937_track_types);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24937_playlist.json");
		// The manager is asked to save after expanding; the EXPANDED handler, unlike the LOADED
		// one, does not call savePlaylist.
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error, or onStop.
		startRefreshAnimation();
	}
	
	/**
	 * Shows the current playlist and then runs any pending auto-play. The adapter is created on
	 * the first call and updated on later ones.
	 */
	private void refreshList()
	{
	    if (recyclerView == null)
	        return;

	    if (recyclerView.getAdapter() == null)
	    {
            // The adapter gets this activity as three listeners, plus the cache service, which may
            // still be null here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24937));
	    }
		else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }
		
		// now restore the list position, and autoplay if requested
		restoreListPosition();

        // Auto-play needs both a list and the service; otherwise the request stays set for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // Playback starts only when the service is stopped, or paused on a different list,
                // so auto-play never cuts into anything playing. Example: AutoPlayTrack 2 with the
                // service paused on another podcast plays track 2; while playing, nothing starts.
                // The request is dropped either way.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!startPlaybackPending)
                {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
	}

	/**
	 * The local starts as SEQUENTIAL, so that value is returned; the fallback of playlist mode,
	 * then service mode, then SEQUENTIAL applies only when the starting value is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    if (shuffleMode == null)
	    {
	        if (playlist != null)
	        {
	            shuffleMode = playlist.shuffleMode;
	        }
	        else if (audioService != null)
	        {
	            shuffleMode = audioService.getShuffleMode();
	        }
	        else
	        {
	            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
	    }
	    return shuffleMode;
	}
	
	/**
	 * Scrolls to the index that saveListPosition stored in this activity's own preferences, or to
	 * 0 when none was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences mainGetPrefs = getPreferences(MODE_PRIVATE);
		if (mainGetPrefs != null)
		{
			int index = mainGetPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
        		layoutManager.scrollToPosition(index);
            }
		}
	}

	/**
	 * Stores the first fully visible row, 0 when no row is fully visible, together with the list's
	 * playback state name and current index. commit writes synchronously, so the values are on
	 * disk before onPause returns.
	 */
	private void saveListPosition()
	{
        if (layoutManager != null)
        {
            // to restore the position, get the first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
            if (mainPrefs != null)
            {
                SharedPreferences.Editor mainPrefsEditor = mainPrefs.edit();
                if (mainPrefsEditor != null)
                {
                    mainPrefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        mainPrefsEditor.putString("playerState", playlist.playbackState.name());
                        mainPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    mainPrefsEditor.commit();
                }
            }
        }
	}

	/**
	 * True only when the service is connected and holds the same logical list as this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * The runtime write-settings check exists from Android M on; on earlier versions this returns
     * true.
     */
    private boolean canWriteSettings()
	{
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	            ? Settings.System.canWrite(this)
	            : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a reported phone type of NONE
	 * blocks ringtones.
	 */
	private boolean hasTelephony()
    {
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * refreshAnimating ends up false when the action view was expanded now and true while still
     * waiting; that is the value saved as StartProgressWhenActionReady.
     */
    private void startRefreshAnimation()
    {
		// without a menu item yet, remember to start once the action is ready
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshAnimating = pending;
    }

    /**
     * Opens the episode screen for the tapped index with CLEAR_TOP; the list goes through the
     * manager's static slot and the launch through AdLoader.showInterstitial with an
     * IntentLauncher. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast24937_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24937_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Keeps the last real position; -1 reports are ignored.
     */
    @Override
    protected final void onPositionChanged(int position, int extra)
    {
        if (position != -1)
        {
            playerPosition = position;
        }
    }

    /**
     * Builds a row's context menu. The group id picks the action in onContextItemSelected and the
     * item id carries the list index. Remote downloadable episodes with no local file get entries
     * from their cache status; local or non-downloadable ones get play, pause, stop, rewind and
     * delete from the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache service only the share entry can be added.
            if (audioCacheService != null)
            {
                boolean isCurrent = true;
                if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri))
                {
                    if (cacheActionsEnabled)
                    {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Example: status NONE gives both download-and-play (11) and
                        // download (12); STREAMING gives download only.
                        boolean canDownload = (audioCacheService != null)
                                && ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the item is downloading.
                    if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING))
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered in the same states as download, except that QUEUED
                    // allows it and STREAMING does not.
                    boolean canStream = (audioCacheService != null)
                            && ((streamStatus = audioCacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent means the service holds this list and this index is its current
                    // one; with a null service the test is already false, so the later
                    // audioService calls are only reached with a connected service.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index))
                    {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the item to be playing or paused; rewind shows when the player is
                    // past position 0, or for other items when the cache holds saved progress for
                    // them.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index))
                    {
                        isCurrent = false;
                    }
                    // Here the playlist's stored playback state decides the entries, not live
                    // service calls.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current item and it is already playing.
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent)
                    {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports a local file for the URI.
                    if ((item != null) && audioCacheService.hasLocalFile(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, even without the cache service.
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected final String getActivityType()
	{
		return "Podcast";
	}
    
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24937_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Adds the content banner after the base class's own ad loading.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();

        // ad banner
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Handles the return from the write-settings page (request 50). If the permission is now
	 * granted and a request is pending, the flow continues with the storage-permission step; if
	 * not, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == 50)
	    {
	        if (canWriteSettings())
	        {
	            if ((pendingType != -1) && (pendingItemId != -1))
	            {
	                requestFilePermission(pendingType, pendingItemId);
	            }
	        }
	        else
	        {
	            pendingType = -1;
	            pendingItemId = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons and the shuffle and repeat indicators by view id.
	 */
	@Override
	public void onClick(View view)
	{
	    if (view == null)
	    {
	        return;
	    }
	    int id = view.getId();
	    if (id == R.id.play)
	    {
	        // Play hands this list to the service and plays its current index, or index 0 without
	        // a list.
	        if (audioService != null)
	        {
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
	                    playlist != null ? playlist.getCurrentIndex() : 0);
	            svcIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	            startService(svcIntent);
	            Analytics.logEvent("Podcast", "Play", "Podcast24937");
	        }
	    }
	    else if (id == R.id.pause)
	    {
	        if (audioService != null)
	        {
	            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
	    }
	    else if (id == R.id.stop)
	    {
	        if (audioService != null)
	        {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
	    }
	    else if (id == R.id.prev)
	    {
	        // When the service plays this list it changes the track itself; otherwise only the
	        // list's cursor moves and the rows are redrawn, with no playback started.
	        if (isPlayingThisPlaylist())
	        {
	            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        }
	        else if (playlist != null)
	        {
	            playlist.previous();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else
	        {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	    else if (id == R.id.next)
	    {
	        if (isPlayingThisPlaylist())
	        {
	            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        }
	        else if (playlist != null)
	        {
	            playlist.next(Playlist.AdvanceReason.MANUAL);
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else
	        {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	    else if (id == R.id.indicator_shuffle)
	    {
	        // With sequential order the tap does nothing.
	        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	        {
	            return;
	        }
	    }
	    else if (id == R.id.indicator_repeat)
	    {
	        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
	        // each change in a toast. Example: a list in ONE_TRACK moves to ALL_TRACKS with the
	        // repeating_all_songs text.
	        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	        switch (repeatMode)
	        {
	            case OFF:
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;

	            case ONE_TRACK:
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                return;

	            case ALL_TRACKS:
	                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;

	            default:
	                break;
	        }
	    }
	}

    /**
     * Runs the action chosen from a row's context menu: the item id is the list index and the
     * group id picks the action set up in onCreateItemContextMenu. Known groups return true;
     * unknown ones go to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{				
				// Groups 1 to 3 choose the ringtone type; write-settings permission is sought
				// first, then storage permission in requestFilePermission.
				case 1:
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							requestFilePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					return true;
					
				case 2:
					if (canSetNotificationSound)
					{
						if (canWriteSettings())
						{
							requestFilePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					return true;
					
				case 3:
					if (canSetAlarmSound)
					{
						if (canWriteSettings())
						{
							requestFilePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					return true;
					
				// Sends the item's listening_to text as plain text through an ACTION_SEND intent.
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
			                AudioItem ai = playlist.getItem(index);
			                if (ai != null)
			                {
			                    String listeningTo = buildListeningToText(ai);
			                    // Falls back to the app name when the built text is empty.
			                    if (listeningTo.length() == 0)
			                    {
			                        listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, emptyStateIndex));
			                    }
			                    shareIntent = new Intent(Intent.ACTION_SEND);
			                    shareIntent.setType("text/plain");
			                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			                }
			                else
			                {
			                    Toast ts = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			                    ts.show();
			                }
						}
						else
						{
			                Toast ts = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			                ts.show();
						}
						if (shareIntent != null)
						{
			                startActivity(shareIntent);
						}
					}
					return true;

			    // Shows the progress dialog; onPrepareDialog then starts the info fetch for
			    // pendingAudioItem.
			    case 6:
			        if (playlist != null)
			        {
			            AudioItem selectedItem = playlist.getItem(index);
			            if (selectedItem != null)
			            {
			                pendingAudioItem = selectedItem;
			                showDialog(3);
			            }
			        }
			        return true;

				// Download and play: a PendingIntent that plays this index is handed to the cache
				// as the autoplay action. If the cache service is not bound, the same request goes
				// as a DOWNLOAD intent with AUTOPLAY extras.
				case 11:
				    if (playlist != null)
				    {
				        AudioItem selectedItem = playlist.getItem(index);
				        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				        {
                            // Each such PendingIntent gets a fresh request code, so an earlier one
                            // for another index is not reused.
                            int requestCode = RequestCodes.next();
				            PendingIntent startPlayIntent = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);
				            if (startPlayIntent != null)
				            {
				                if (audioCacheService != null)
				                {
				                    audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, startPlayIntent);
				                }
				                else
				                {
				                    Intent ccIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                    ccIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
				                    ccIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
				                    ccIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", startPlayIntent);
				                    startService(ccIntent);
				                }
				                Analytics.logEvent("Podcast", "Play", "Podcast24937");
				            }
				            else
				            {
	                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
	                            toast.show();
				            }
				        }
				    }
                    return true;
    
                // Download only, sent with AUTOPLAY false when it goes as an intent.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false);
                            }
                            else
                            {
                                Intent ccIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                ccIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                ccIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(ccIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                    
                // Stream and play both go through playTrack; the cache status decided which entry
                // was offered.
                case 14:
				case 15:
                    playTrack(index);
                    Analytics.logEvent("Podcast", "Play", "Podcast24937");
                    return true;

				// Pause and stop act only when this index is the service's current track of this
				// list; otherwise the tap is absorbed.
				case 16:
				{
					boolean isPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(svcIntent);
					}
					return true;
				}

				case 17:
				{
					boolean isPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(svcIntent);
					}
					return true;
				}

				// Rewind: for the playing track the player seeks to 0 and the saved progress is
				// reset; for any other track only the saved progress is reset, which needs the
				// cache service. Rows are redrawn when something changed.
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean savePosition = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
	                        if (audioCacheService != null)
	                        {
	                            audioCacheService.setProgress(playlist.getUri(index), 0);
	                        }
	                        savePosition = true;
						}
						else if (audioCacheService != null)
						{
	                        audioCacheService.setProgress(playlist.getUri(index), 0);
	                        savePosition = true;
						}
						if (savePosition)
						{
			                RecyclerView.Adapter adapter = recyclerView.getAdapter();
						    if (adapter != null)
						    {
			                    adapter.notifyDataSetChanged();
						    }
						}
					}
					return true;
				}
                
                // Removes the cached copy, directly or by a DELETE intent when the cache service
                // is not bound; the DELETED broadcast then shows a toast.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Sets up the list view before anything can call refreshList, restores the saved state, reads
     * the auto-play request, and then obtains the playlist in one of three ways.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24937_activity_title);

		// Later code such as onServiceConnected and playTrack calls recyclerView.getAdapter() with
		// no null check, so the view is set up here first.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog or an info fetch was active before recreation; it picks a
        // one-day limit or a limit of 0 for the reload.
        boolean showingAnyTrackInfo;
        if (savedInstanceState != null)
        {
            showingAnyTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingAnyTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                showingAnyTrackInfo = true;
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
                setStatusText(statusText);
            }
            // Restores the refresh flags so onCreateOptionsMenu keeps the refresh entry and
            // resumes a waiting animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingAnyTrackInfo = false;
        }

        // process the incoming Intent
        Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// With the manager idle the list is requested or built here; while it is busy, its result
		// arrives later as a broadcast to the receiver registered in onStart.
		if (!Podcast24937_PlaylistManager.isLoadingOrExpanding(this))
		{
            // When isExpandable reports true the list is loaded from the saved JSON; otherwise it
            // is built straight from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24937_track_types, R.array.Podcast24937_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a normal launch passes DateUtils.DAY_IN_MILLIS; a recreation while the
                // info dialog was open or loading passes 0.
                loadPlaylist(!showingTrackInfo && !showingAnyTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24937/podcast_playlist_407387_214224_24937";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast24937_track_files, R.array.Podcast24937_track_titles, R.array.Podcast24937_track_descriptions, R.array.Podcast24937_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937_Episode";
                playlist = expander.build();
                refreshList();
            }
		}
		else
		{
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast24937_track_types, R.array.Podcast24937_track_files);
            }
			// give feedback
			if (Podcast24937_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ad banner
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
       
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

    /**
     * Creates the managed dialogs: 2 is the track-info dialog built around trackInfoView, 3 the
     * indeterminate progress dialog shown while info is fetched. Their content is filled in
     * onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
    	switch (id)
    	{
        	case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                	    .setTitle(R.string.track_info_dialog_title)
                	    .setView(trackInfoView)
                	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                	    {
                             @Override
                             public final void onClick(DialogInterface dialog, int which)
                             {
                                 // Both closing paths clear showingTrackInfo so the dialog is not
                                 // saved as open.
                                 showingTrackInfo = false;
                             }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                             showingTrackInfo = false;
                        }
                    })
                    .create();
            	break;
            }
        	
        	case 3:
	        {
	            ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	                @Override
	                public final void onCancel(DialogInterface dialog)
	                {
	                    // Cancelling the wait cancels the fetch task and drops the pending item;
	                    // removeDialog makes the next showDialog(3) build a new dialog.
	                    if (pendingTask != null)
	                    {
	                        pendingTask.cancel(true);
	                        pendingTask = null;
	                        pendingAudioItem = null;
	                        removeDialog(3);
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

    /**
     * Inflates the list menu; the share item is pinned to the action bar or removed, and the
     * refresh item is kept only when needRefreshAction is set, resuming a waiting animation.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
            // With refreshMenuItem null, startRefreshAnimation waits instead of expanding a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels an info fetch still running and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
		    pendingTask.cancel(true);
		    pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;

		super.onDestroy();
	}

    /**
     * Handles the options menu; ids not handled here go to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// goto the current track if any (may not be displayed)
			    boolean gotoCurrent = false;
			    // Jumps to the playing episode only when the service holds this list with a
			    // current index; otherwise the no_current_track toast is shown.
			    if ((playlist != null) && (audioService != null))
			    {
    			    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    			    int index = playlist.getCurrentIndex();
    			    if (isPlaying && (index != -1))
    			    {
    	                Intent intent = new Intent(this, Podcast24937_Episode.class);
    	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	                intent.putExtra("TRACK_INDEX", index);
    	                Podcast24937_PlaylistManager.setCurrentPlaylist(playlist);
    	                startActivity(intent);
    	                gotoCurrent = true;
    			    }
			    }
			    if (!gotoCurrent)
			    {
			        Toast ts = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    ts.show();
			    }
			    handled = true;
				break;

			case R.id.preferences:
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				handled = true;
				break;

    		// The scroll position is stored first so restoreListPosition can return to it when the
    		// expanded list is shown.
    		case R.id.refresh:
	    		saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24937");
                handled = true;
	    		break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
	    		
			// Share text comes from the service's now-playing text plus the current item's URI
			// when the service is active, else from this list's current item, else from the app
			// name.
			case R.id.share:
				String listeningTo = "";
				if ((audioService != null) && audioService.isActive())
				{
	                String trackTitle = audioService.getNowPlayingText();
	                // The no_track placeholder is not shared.
	                if ((trackTitle != null) && (trackTitle.length() > 0)
	                    && !trackTitle.equals(getString(R.string.no_track)))
	                {
	                    listeningTo = getString(R.string.listening_to, trackTitle);
	                }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
				    listeningTo = buildListeningToText(playlist.getCurrentItem());
				}
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, emptyStateIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
				break;
			
			case R.id.shuffle_mode_off:
			{
				break;
			}

			case R.id.shuffle_mode_on:
			{
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
		        {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
		        }
				handled = true;
				break;

			default:
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and playback summary whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch for
     * pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Each section (artist, album, year, status block, description) follows one rule:
                // heading, divider and text are shown when the text is non-empty and set GONE
                // otherwise, so a missing value leaves no bare heading.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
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
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                break;
            }
        
            case 3:
            {
                // Three info sources: live streams through Downloader, asset files through
                // AssetInfoTask, anything else through RemoteInfoTask. Every outcome ends by
                // showing dialog 2, with only the item's own title and description on failure.
                final AudioItem item = pendingAudioItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose URL equals lastBadHtml skips the fetch and shows empty
                        // info at once.
                        if (hasChangedHtml(item.uri))
                        {
                            pendingAudioItem = item;
                            Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String uri, int errorCode)
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            };
                        
                            Downloader shoutcastFetch = new Downloader(callback);
                            pendingTask = shoutcastFetch;
                            shoutcastFetch.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingAudioItem = item;
                    // Shared by the asset and remote tasks; each result is applied on the main
                    // thread through the handler.
                    Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info)
                        {
                            pendingTask = null;
                            pendingAudioItem = null;
                            // update the views and show the dialog on the UI thread
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        if (info != null)
                                        {
                                            // A fetched title replaces the item's title only when
                                            // non-empty; the description always comes from the
                                            // item.
                                            trackInfoTitle = (info.title != null) && (info.title.length() > 0)
                                                    ? info.title : item.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                        }
                                        else
                                        {
                                            fillTrackInfo(item, null);
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String uri, int errorCode)
                        {
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                
                    // Assets are opened relative to the playlist folder when one is set. Example:
                    // folder F and URI a give F/a.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                            String trackUri = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if ((path != null) && !"".equals(path))
                            {
                                trackUri = path + '/' + trackUri;
                            }
                            AssetFileDescriptor assetResources = getAssets().openFd(trackUri);
                            assetTask.execute(assetResources);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog falls back to the item's
                            // own data, as on a fetch error.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    pendingTask = remoteTask;
                    remoteTask.execute(item.uri);
                    break;
                }

                // With no pending item the progress dialog is removed on a later main-thread turn
                // instead of staying up empty.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show Goto Current Track only if playing this playlist
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
            // Same test as the goto_current_track handler, so the item is hidden exactly when
            // tapping it would only show a toast.
            boolean showCurrent = (playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);
			gotoItem.setVisible(showCurrent);
		}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type chosen in requestFilePermission; on a grant the stored
     * index is used. The pending request is cleared for every request code, granted or not.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				// pass any other requests to the super class
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	    pendingType = -1;
	    pendingItemId = -1;
	}

	/**
	 * On coming back to this screen an expandable list is refreshed by the manager's stored
	 * status: EXPANDED triggers a new expand and SAVED a reload with a one-day limit; other states
	 * do nothing.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus ps = Podcast24937_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (ps == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that a configuration change is retaining state; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the keys that onCreate reads back. The scroll offset is read from the live view only
	 * while the info dialog is open.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        
        if (pendingAudioItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // icon animation state
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The flags and null checks let
     * this run again after onStop, which undoes each step.
     */
    @Override
	public void onStart()
	{
		// bind to the player service
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested)
		{
		    audioServiceBindRequested = true;
            // Bound with the START action and player type 2; the connection callback then
            // reconciles the playlists.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        if (!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // start the service in case it is not already running
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null))
        {
            // make sure cache is loaded
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24937_cache.dat");
        }
        
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls them, so each is registered once per start.
		if (audioCacheReceiver == null)
        {
		    IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }
        
		if (audioServiceReceiver == null)
        {
		    IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null)
        {
        	IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
	}

    /**
     * Undoes onStart in order: save the list, cancel the cache task, unbind the player, detach and
     * save the cache, unbind it, unregister the receivers, then forget cached views and stop the
     * refresh animation.
     */
    @Override
    public void onStop()
    {
		super.onStop();

        // The list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Podcast24937_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
		if (loadTask != null)
		{
            loadTask.cancel(true);
		    loadTask = null;
		}
		if (audioServiceBound)
		{
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
		}
		
	    // The adapter drops its cache reference before the cache service is unbound.
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called before audioCacheService is set to null, so the bound instance is passed along.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound)
        {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
    
	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the shown list with the one in
	 * the manager's static slot, force the default repeat mode and the current shuffle mode, sync
	 * the playback service and redraw; NOT_LOADED falls back to a full expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: the new list is handed over only if the service had no
                // list or was on this podcast.
                boolean resumePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistShuffle = getShuffleMode();
                Playlist loadedPlaylist = Podcast24937_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeat;
                    playlist.shuffleMode = playlistShuffle;
                    syncWithService(playlist);
                    refreshList();
                    // A loaded list is saved back at once; the expand request was sent with
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (resumePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean resumePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistShuffle = getShuffleMode();
                Playlist loadedPlaylist = Podcast24937_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeat;
                    playlist.shuffleMode = playlistShuffle;
                    syncWithService(playlist);
                    refreshList();
                    if (resumePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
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
     * Reacts to cache broadcasts by redrawing rows, showing toasts, or rechecking the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }                
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deletion toast shows only for URIs that belong to this list.
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)
                        && (playlist.indexOfUri(fromUri) != -1))
                {
                    Toast toast = Toast.makeText(Podcast24937.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String fn = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this activity selects and merges trigger a new check.
                if ((fn != null) && (fn.equals("audio_cache.dat") || fn.equals("Podcast24937_cache.dat")))
                {
                    // here we verify the cache
                    startCacheTask();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // nothing to do in this activity
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast toast = Toast.makeText(Podcast24937.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }
    
	/**
	 * Drops every broadcast unless the service is playing this list, so another podcast's progress
	 * or errors do not show here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
			    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}                
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
		        if (seekBar != null)
		        {
	                // The seek bar and elapsed time follow the service's reported position,
	                // formatted by TimeFormatter; without a seek bar nothing is updated.
	                int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormatter.format(seekPosition));
	                return;
		        }
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
	            // nothing to do
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Errors are shown in the track title view.
                    setStatusText(errorMessage);
                }
			}
		}
	}

    /**
     * Applies a repeat mode to the service and the list and stores its name under REPEAT_MODE in a
     * named shared-preferences file; a non-empty logEvent is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String logEvent)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((logEvent != null) && (logEvent.length() > 0) && (logEvent != null) && (logEvent.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {               
                toast.setText(logEvent);
                toast.show();
            }
        }
    }
	
    /**
     * Background check that brings the cache's records in line with the files on storage and with
     * what the player is doing. It returns whether anything changed, and onPostExecute redraws the
     * rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object>
    {
        public PlaylistCacheTask()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // Snapshots of the fields; onStop can set audioCacheService to null while this runs.
            AudioCacheService audioCacheService = Podcast24937.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean listChanged = false;
            if ((currentPlaylist != null) && (audioCacheService != null))
            {
                // When external storage is unavailable every available cached file counts as
                // missing; requeueDownloads decides whether queued downloads are restarted.
                boolean checkFileValid = StorageUtils.isExternalStorageAvailable();
                boolean requeueDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    // item is the player's current item when it plays this list, and
                    // AudioItem.empty() otherwise.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem item = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean wasPlaying = audioItem.isSameAs(item);
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Example: an item marked available whose file is gone becomes
                                // unavailable; one that is DOWNLOADED but unavailable becomes
                                // available again if its file exists, and otherwise goes back to
                                // NONE.
                                if (cacheItem.available)
                                {
                                    // is it still valid?
                                    if (!(checkFileValid && fileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setAvailable(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (checkFileValid && fileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are restarted when downloads are allowed,
                                // except for live streams and items that are not downloadable.
                                if (requeueDownloads && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!isPlaying || !wasPlaying))
                                {
                                    // A PLAYING or STREAMING status on an item that is not the
                                    // player's current item of this list is reset to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    listChanged = true;
                                }
                            }
                            
                            // The current item's status is set from the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state it is
                            // left as it is.
                            if (isPlaying && wasPlaying)
                            {
                                CacheItem.CacheStatus status;
                                if (audioService.isPlaying())
                                {
                                    status = audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(uri, status);
                                listChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only file availability is checked; play states
                    // are not touched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available)
                                {
                                    if (checkFileValid && fileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (checkFileValid && fileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }
   
        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
   }
}
