/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, download, share, inspect
 * and set them as sounds. The Playlist is either built directly from resource arrays or loaded and
 * expanded by Podcast24939_PlaylistManager, which reports back through local broadcasts. In
 * onStart the activity binds AudioService for playback and AudioCacheService for downloads and
 * registers four local receivers; onStop unbinds and unregisters them. Both services connect
 * asynchronously, so the playlist, audioService and audioCacheService fields may each still be
 * null, and most paths check them first. Buttons, context-menu entries and options-menu items
 * become intents or direct calls on those services. The track-info dialogs run a background fetch
 * whose result is posted back through handler.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Podcast24939 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it and then continues the pending sound action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These three values are both runtime-permission request codes and pendingRequestCode values;
     * onRequestPermissionsResult maps each one back to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE          = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION      = 2;
    private static final int REQUEST_CODE_SET_ALARM             = 3;

    /**
     * Ids for showDialog/removeDialog: onCreateDialog builds the dialog and onPrepareDialog fills
     * it on every show. They share values with the request codes, but the two id spaces never
     * meet.
     */
    private static final int DIALOG_TRACK_INFO                  = 2;
    private static final int DIALOG_GETTING_TRACK_INFO          = 3;

    // Context menu group ids
    private static final int MENU_RINGTONE                      = 1;
    /**
     * Each menu.add uses one of these as the group id and the row position as the item id, so
     * onContextItemSelected reads the action from getGroupId and the track index from getItemId.
     */
    private static final int MENU_NOTIFICATION_SOUND            = 2;
    private static final int MENU_ALARM_SOUND                   = 3;
    private static final int MENU_SHARE                         = 4;
    private static final int MENU_INFO                          = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY             = 11;
    private static final int MENU_DOWNLOAD                      = 12;
    private static final int MENU_CANCEL_DOWNLOAD               = 13;
    private static final int MENU_STREAM                        = 14;
    private static final int MENU_PLAY                          = 15;
    private static final int MENU_PAUSE                         = 16;
    private static final int MENU_STOP                          = 17;
    private static final int MENU_REWIND                        = 18;
    private static final int MENU_DELETE_FROM_CACHE             = 19;

    /**
     * Stamped on audioService.playerType and on play intents every time this activity hands the
     * service a playlist.
     */
    private static final int PLAYER_TYPE_SOUNDBOARD             = 2;

    /**
     * CACHE_FILENAME is selected as the active cache and PLAYLIST_CACHE_FILENAME is merged into
     * it; a LOADED broadcast triggers a refresh only when it names one of these two files.
     */
    private static final String                CACHE_FILENAME       = "audio_cache.dat";
    /**
     * Passed to the playlist manager on every load, save and expand, and built into the load
     * intent carried by play intents.
     */
    private static final String                PLAYLIST_FILENAME    = "Podcast24939_playlist.json";
    private static final String                PLAYLIST_CACHE_FILENAME = "Podcast24939_cache.dat";

    /**
     * Layout applied by setContentLayout; onCreate expects it to contain the recycler and
     * contentAdLayout views.
     */
    private static final int                    CONTENT_VIEW_ID = R.layout.audio_main;

    /**
     * Gates only the download entries of the context menu; cancel and stream entries are offered
     * whatever its value.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Last text shown in the track_title view; saved in instance state and shown again in
     * onCreate.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheStarted is set before bindService so a second onStart while the connection is
     * pending does not bind twice; onStop resets both flags together.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; the receivers registered in onStart and removed in onStop all go
     * through this instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the latest refresh pass. Service connections and the cache LOADED broadcast each store
     * a new task here, and onStop cancels the one stored.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved across recreation and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog, set by showTrackInfoDialog and saved in instance state so
     * the dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is parcelled into
     * instance state, and when restored onCreate treats the state as restored.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last item whose info fetch came back empty, used to skip refetching live streams.
     * Volatile, so a write from any thread is visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * decides the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or refreshAdapter call that has both a playlist and a
     * service plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean instanceRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view serves as the progress indicator; null until the menu is
     * built, or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to start the progress indicator made before refreshItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; saved in instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; cleared by its OK and cancel handlers and saved in
     * instance state.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    /**
     * Views looked up lazily by their setters and dropped in onStop, so the next use finds them
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last index reported through onPositionChanged; reports of -1 leave it unchanged.
     */
    private int pendingIndex;

    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int shareSourceId = -1;

    /**
     * Sound action and track waiting on the write-settings or storage permission step; -1 means
     * nothing is pending. Every result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int anchorX = -536870913;
    private int anchorY = -536870913;

    /**
     * audioBindRequested is set before bindService so onStart and playTrack do not bind twice
     * while a connection is pending; onStop clears both when it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * When false, choosing the matching context group does nothing but still counts as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled controls the share entry in the context menu; shareActionEnabled controls the
     * share item in the action bar.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the looper of the thread that built the
     * activity; the track-info callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once the service and playlist are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                // The view's visibility is set from the flag and then the flag flips, so
                // successive ticks alternate visible and invisible; with no view the flag does not
                // flip.
                if(blinkVisible)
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

    /**
     * Polls the service position once a second while playing, moving the seek bar and time label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reposts itself only while playing, so it stops on pause or stop and
                    // must be posted again to restart.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast24939.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Ends the refresh progress indicator and drops any queued request to start it, so a later
	 * onCreateOptionsMenu does not re-expand it; runs after expansion finishes or fails and in
	 * onStop.
	 */
	private void collapseRefreshAction() {
	if(refreshItem != null){
        MenuItemCompat.collapseActionView(refreshItem);

	}

	startProgressWhenActionReady = false;
	}

    /**
     * The playlist travels through a static on the manager rather than in the intent, so
     * setCurrentPlaylist must happen before startService.
     */
    private void savePlaylist()
{
	Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.action.SAVE",
			null, this, Podcast24939_PlaylistManager.class);
	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	Podcast24939_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

     /**
      * A distinct requestCode per call keeps Android from handing back an earlier PendingIntent
      * for the same action and component, whose extras, such as the track index, would otherwise
      * be reused.
      */
     static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id,
     * the manager's action prefix and, when non-empty, the title. It also carries a pending LOAD
     * intent so the service can reload the playlist file itself.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);
        if(playlist != null)
        {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24939_PlaylistManager.getActionPrefix());
        if(trackTitle != null && trackTitle.isEmpty() == false)
        {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast24939_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Wrapped with a fresh request code from RequestCodes.next() so each play intent carries
        // its own load PendingIntent.
        PendingIntent pendingLoadIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to template,
     * omitting empty parts. For example, title "Talk", artist "Hall", album "Kent" and a parseable
     * date give "Talk (Hall, Kent, <short date>) <uri>". With an empty title only the uri is used,
     * and a null item gives an empty argument.
     */
    private String buildListeningToText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                String location = audioItem.artist;
                String state = audioItem.album;
                String date = audioItem.date;
                boolean hasLocation = location != null && location.length() > 0;
                boolean hasState = state != null && state.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesis appears only if at least one of artist, album or date is
                // present; commas go only between parts that exist.
                if (hasLocation || hasState || hasDate)
                {
                    text += " (";
                    if (hasLocation)
                    {
                        text += location;
                        if (hasState)
                        {
                            text += ", " + state;
                        }
                        if (hasDate)
                        {
                            // The date string goes through DateParser and is formatted as an
                            // abbreviated date in the device's locale.
                            Date dt = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasState)
                    {
                        text += state;
                        if (hasDate)
                        {
                            Date dt = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date dt = DateParser.parse(date);
                        text += DateUtils.formatDateTime(this, dt.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                // In this branch the text starts with a non-empty title, so a space always
                // separates it from the uri.
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += audioItem.uri;
            }
            else
            {
                text = audioItem.uri;
                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
                else
                {
                    text = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.action.LOAD",
                null, this, Podcast24939_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // back or tapping outside goes to the cancel listener.
        builder.setMessage(confirmMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().
                show();
    }

    /**
     * Clears the pending fetch state at once, then posts the display work to handler: it removes
     * the progress dialog, composes the title and the listener summary, stores them in the
     * trackInfo fields, and shows DIALOG_TRACK_INFO, whose onPrepareDialog reads those fields.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle;
                    String shoutcast = "";
                    // Compared by identity with TrackInfo.empty(); an empty result shows only the
                    // item title and no listener summary.
                    if(trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String details = trackInfo.getSongTitle();
                        if(details.length() > 0)
                        {
                            // For example, item title "Morning" with song title "Hymn" gives
                            // "Morning", a blank line, then "Hymn".
                            trackTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }
                        {
                            StringBuilder builder = new StringBuilder();
                            // One line each for online status, current and unique listeners, peak
                            // listeners, maximum listeners and bitrate.
                            builder.append(getString(trackInfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                            builder.append(lineSeparator);
                            builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                            builder.append(lineSeparator);
                            builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                            builder.append(lineSeparator);
                            builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                            builder.append(lineSeparator);
                            builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                            shoutcast = builder.toString();
                        }
                    }
                    else
                    {
                        trackTitle = item.title;
                    }

                    trackInfoTitle = trackTitle;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll starts at the top.
                    trackInfoArtist =  "";
                    trackInfoAlbum =  "";
                    trackInfoYear =  "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. A single Toast is reused, so rapid taps replace its
     * text rather than stacking toasts; null or empty text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last uri whose fetch returned empty info.
     */
    private boolean isNewBadHtml(String trackUrl)
    {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Records the pending action first. Without the storage permission it either shows the
     * rationale dialog or requests at once, using the action as request code so
     * onRequestPermissionsResult can map it back. If the permission is already held, it acts
     * immediately and clears the pending state.
     */
    private void requestStoragePermission(int action, int trackIndex)
    {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldProvide = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldProvide)
            {
                String alert = getString(R.string.file_save_permission_request);
                showConfirmDialog(alert,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestCode still equals the action recorded
                                        // above, unless a later request overwrote it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Podcast24939.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Cancel, or any other button, drops the pending action so
                                        // a later result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        }
        else
        {
            // 1 sets a ringtone, 2 a notification sound and 3 an alarm; any other value does
            // nothing, and the pending state is still cleared.
            switch(action)
            {
                case REQUEST_CODE_SET_RINGTONE:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_ALARM:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setStatusText(String text)
    {
        // Stored first so instance state keeps the text even when the view is missing.
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Step one of the sound flow on API 23 and later: on OK the system write-settings screen for
     * this package opens, and onActivityResult then moves to the storage permission step with the
     * recorded action and track.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex)
    {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        String alert = getString(R.string.write_settings_permission_request);
        showConfirmDialog(alert,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and, for ringtones, that the device has a
     * phone radio. Each failure shows a toast and stops. On success SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        String toastMessage = null;
                        // Only ringtones need a phone radio; notification and alarm sounds go
                        // ahead on devices without one.
                        if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                        if(toastMessage == null)
                        {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        }
                        else
                        {
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index, takes the item from the list adapter, hands the playlist
     * to the service and sends a PLAY intent. If there is no adapter or service, nothing plays,
     * but the current index has already moved. recyclerView must exist here.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
        {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if(track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if(audioCacheService != null)
            {
                String trackUrl = track.uri;
                int position = audioCacheService.getProgress(trackUrl);
                // Resumes from saved progress: for example, a cached progress of 90000 adds
                // SEEK_TO 90000, while a negative value adds no seek extra.
                if(position >= 0)
                {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;

            // startService keeps the service running on its own; the bind is added only when none
            // is active or pending.
            if(!audioServiceBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and every caller shown passes one of the three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameResId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                nameResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameResId);
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up on first use and after onStop drops it; a layout without time_current leaves
        // the call a no-op.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands the manager a skeleton playlist built by PlaylistExpander through its static, then
     * sends EXPAND with the resource array ids for files, titles, descriptions and types. It asks
     * the manager to save afterwards and starts the refresh indicator. The answer arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24939_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24939/podcast_playlist_407387_214224_24939";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939_Episode";
        Podcast24939_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24939_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24939_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24939_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24939_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist and cache,
     * then restores the saved scroll position. Any pending auto-play request is served here, but
     * only when the service is stopped, or paused on a different playlist; either way the request
     * is cleared so it runs at most once.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24939));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped();
                // For example, a service paused on this same playlist gives isPlaying true and
                // mustPlay false, so nothing starts and the user's paused track is kept; a stopped
                // service plays the requested track.
                if(mustPlay || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped();
                if(mustPlay || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithAudioService(Playlist newPlaylist)
    {
        // With no playlist on the service, the new one is handed over directly. With a different
        // playlist on the service, it returns without handing anything over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist differs from the current field but is the same
                // playlist as the new one, the service's track is found in the new list. The old
                // index is kept if the same item sits there; otherwise the item is looked up by
                // identity, then by uri. For example, a new episode added at the top moves the
                // current item from 3 to 4.
                if(!servicePlaylist.matches((Object) playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // If no match is found, the new playlist keeps its own current index.
                    if(newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so list rows reflect what is actually
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
        }
    }

    /**
     * Supplies the shuffle mode stamped on built, loaded and expanded playlists and the starting
     * value of the shuffle-indicator toggle.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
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

    private void restoreListPosition()
    {
        // Reads "listIndex" from this activity's private preferences, defaulting to 0, the value
        // saveListPosition writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int savedListIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state name and current track when a
     * playlist exists; runs in onPause and before a refresh.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if(savedListIndex == RecyclerView.NO_POSITION)
            {
                savedListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", savedListIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service is playing that
     * same playlist. Prev/next routing and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed; from
     * API 23 on, Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mediaMounted;
        String dirState = Environment.getExternalStorageState();
        mediaMounted = Environment.MEDIA_MOUNTED.equals(dirState);
        return mediaMounted;
    }

    /**
     * Starts the refresh indicator now if the menu item exists; otherwise it queues the start for
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
			
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

	/**
	 * Negative positions are ignored. Only the index travels in the intent, so the playlist is
	 * shared through the manager's static before launch. CLEAR_TOP brings an existing episode
	 * screen forward instead of stacking another, and the intent goes through
	 * AdLoader.showInterstitial wrapped in an IntentLauncher rather than being started directly.
	 */
	@Override
	 public final void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast24939_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24939_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

	@Override
    protected final void onPositionChanged(int index, int type)
    {
        if (index != -1)
        {
            pendingIndex = index;
        }
    }

    /**
     * Builds the entries for one row from the item's cache and playback state. Remote items with
     * no local copy get download, cancel and stream choices; local or cached items get play,
     * pause, stop and delete. Both kinds get rewind when there is progress past 0. Without a bound
     * cache service only share is offered, and invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(audioCacheService != null)
            {
                if(audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri))
                {
                    boolean canDownload;
                    if (downloadsEnabled)
                    {
                        String trackUrl = audioItem.uri;

                        if (audioCacheService != null)
                        {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(trackUrl);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; "download and play" is also withheld while
                            // streaming. For example, a STREAMING item offers only "Download".
                            canDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        } else
                        {
                            canDownload = false;
                        }

                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String trackUrl = audioItem.uri;
                    boolean canCancelDownload;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(trackUrl);
                        // Cancel appears only while the item is actively downloading.
                        canCancelDownload = status == CacheItem.CacheStatus.DOWNLOADING;
                    } else
                    {
                        canCancelDownload = false;
                    }
                    if (canCancelDownload)
                    {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String itemUri = audioItem.uri;
                    boolean canStream;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(itemUri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    } else
                    {
                        canStream = false;
                    }
                    if (canStream)
                    {
                        menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as the playing track only when the service holds this same
                    // playlist and the row is its current index.
                    boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlayingTrack && audioService.isPlaying())
                    {
                        menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered when playing or paused, and rewind when the service position
                    // is past 0; for other rows rewind depends on the progress saved in the cache.
                    if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null)
                        {
                            int progress = audioService.getPosition();
                            if (progress > 0)
                            {
                                menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        int progress = audioCacheService.getProgress(audioItem.uri);
                        if (progress > 0)
                        {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // For local items the playlist's stored playbackState decides: play unless
                    // this track is Playing, pause while Playing or Preparing, and stop unless
                    // Stopped.
                    if(!isPlayingTrack || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if(isPlayingTrack)
                    {
                        if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if(playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null)
                        {
                            int progress = audioService.getPosition();
                            if(progress > 0)
                            {
                                menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        int progress = audioCacheService.getProgress(audioItem.uri);
                        if(progress > 0)
                        {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache has a local file for the item.
                    if(audioItem != null && audioCacheService.hasLocalFile(audioItem.uri))
                    {
                        menu.add(MENU_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareEnabled)
            {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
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
protected final java.lang.String getActivityTitle()
{
	return getString(R.string.Podcast24939_activity_title);
}

/**
 * The decision is delegated to the shared AdGate with the key "none".
 */
@Override
protected final boolean shouldShowAds()
{
	return activityHelper.isAllowed(this, "none");
}

@Override
protected final void setContentLayout()
{
	setContentView(CONTENT_VIEW_ID);
}

@Override
public final void loadAds()
{
	// After the base class loads its ads, a banner goes into the contentAdLayout container.
	super.loadAds();
	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

/**
 * On return from the write-settings screen, a grant continues the pending action into the
 * storage-permission step; a refusal drops it. Every result is still passed to super.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
	{
		if(canWriteSettings())
		{
			if(pendingRequestCode != -1 && pendingTrackIndex != -1)
			{
				requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
		}
		else
		{
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
}

@Override
public void onClick(View v) {
	if(v != null)
	{
		int id = v.getId();
		// Play resumes the playlist's current index, or 0 with no playlist, after handing the
		// playlist to the service.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex(): 0));
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);
				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24939");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// If the service is playing this playlist it moves the track itself; otherwise only
			// the local index moves and the list is redrawn to show the new current row.
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			if(playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			if(playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Flips between SEQUENTIAL and SHUFFLE.
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new mode
			// each time; with no playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String toastMessage = null;
			switch(repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, toastMessage);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, toastMessage);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, toastMessage);
					break;
			}
		}
	}
}

@Override
public boolean onContextItemSelected(MenuItem item)
{
	// The item id is the row position given to menu.add; -1 means the item did not come from this
	// list menu, so it goes to super.
	int trackIndex = item.getItemId();
	if(trackIndex != -1)
	{
		int contextMenuType = item.getGroupId();
		boolean handled = false;
		switch(contextMenuType)
		{
			case MENU_SHARE:
			{
				if(shareEnabled)
				{
					Intent sendIntent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							String text = buildListeningToText(audioItem);
							// An empty text falls back to the listening_to template filled with
							// the app name.
							if(text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case MENU_PLAY:
			case MENU_STREAM:
			{
				playTrack(trackIndex);
				Analytics.logEvent("Podcast", "Play", "Podcast24939");
				handled = true;
				break;
			}
			case MENU_INFO:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// The item must be stored before showDialog, because onPrepareDialog for
						// the progress dialog reads pendingTrackItem to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD:
            {
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_DOWNLOAD:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Items that are not remote, or are live streams, are ignored.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Without a bound cache service, the DOWNLOAD intent starts it and queues
                        // the download; otherwise the bound service is called directly.
                        if(audioCacheService == null)
                        {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this track's play PendingIntent separate from
                        // any other pending download's intent.
                        int requestCode = RequestCodes.next();
						
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if(pendingIntent != null)
                        {
                            if(audioCacheService != null)
                            {
                                // The cache service receives the play PendingIntent as its
                                // autoplay intent, along with the track's uri.
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false,
                                        true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24939");
							
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_PAUSE:
            {
                if(audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the service's current track
                    // of this same playlist.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);
						
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_STOP:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_REWIND:
            {
                if(audioService != null && playlist != null)
                {
                    // The current track is seeked to 0 and its cached progress reset; any other
                    // track only has its cached progress reset, which needs a bound cache service.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                    }
                    // The list is redrawn only when something was reset, so row progress and the
                    // rewind entry update.
                    if(handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_DELETE_FROM_CACHE:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        if(audioCacheService == null)
                        {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_RINGTONE:
            {
                // Sound setting runs through up to three steps: the write-settings grant, the
                // storage permission, then setTrackAsSound.
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND:
            {
                if(notificationSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case MENU_ALARM_SOUND:
            {
                if(alarmSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    return super.onContextItemSelected(item);
}

@Override
public void onCreate(Bundle savedInstanceState) {
	// Runs the base setup first; the code below expects the content view and its recycler to be in
	// place.
	super.onCreate(savedInstanceState);
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
	setActivityTitle(R.string.Podcast24939_activity_title);

	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	boolean restoredState = false;

	// Restores the track-info dialog and refresh-indicator state saved by onSaveInstanceState; the
	// keys must match that method's.
	if(savedInstanceState != null)
	{
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if(pendingTrackItem != null)
		{
			restoredState = true;
		}
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");

		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		if(statusText != null)
		{
			setStatusText(statusText);
		}
		startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	Intent intent = getIntent();
	if(intent != null)
	{
		// Defaults to -1, meaning no auto-play request.
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	autoPlayPending = false;

	// When the manager is idle, this activity starts the work itself. When it is busy, the result
	// will arrive by broadcast once onStart registers the receivers.
	if(!Podcast24939_PlaylistManager.isLoadingOrExpanding(this))
	{
		playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast24939_track_types, R.array.Podcast24939_track_files);
		if(playlistExpandable)
		{
			needRefreshAction = true;
			// A fresh start loads a playlist up to a day old; restoring dialog state passes 0 as
			// the maximum age instead.
			if(showingTrackInfo == false && restoredState == false)
			{
                loadPlaylist(1L * 24L * 60L* 60L * 1000L); // 24 hours
            }
            else
            {
                loadPlaylist(0);
            }
        }
        else
        {
            // A playlist that needs no expansion is built synchronously from the resource arrays
            // and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Podcast24939/podcast_playlist_407387_214224_24939";
            Playlist.PlaylistExpander filesExpander = expander.fromResources(this,
                    R.array.Podcast24939_track_files, R.array.Podcast24939_track_titles,
                    R.array.Podcast24939_track_descriptions, R.array.Podcast24939_track_types);
            filesExpander.source = Playlist.PlaylistSource.MANUAL;
            filesExpander.shuffleMode = getShuffleMode();
            filesExpander.repeatMode = Playlist.RepeatMode.OFF;
            filesExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939_Episode";
            playlist = filesExpander.build();
            refreshAdapter();
        }
    }
    else
    {
        // On a fresh start while the manager is busy, the flags are recomputed, because no saved
        // state exists to restore them.
        if(savedInstanceState == null)
        {
            needRefreshAction  = playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast24939_track_types, R.array.Podcast24939_track_files);
        }
        // An expansion in progress restarts the refresh indicator, or queues it until the menu
        // exists.
        if(Podcast24939_PlaylistManager.isExpanding(this))
        {
            updateRefreshProgress();
        }
    }


	// Hardware volume keys adjust music volume while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	if(display != null) {
		displayRotation = display.getRotation();
	}
}

/**
 * The track-info dialog is built once from audio_track_info and filled by onPrepareDialog each
 * time it shows; OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels
 * a running fetch and removes the dialog, so the next showDialog builds it again.
 */
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog = null;
	switch(id)
	{

		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							}).
					setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if(trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			break;
		}
		default:
		{
			dialog = super.onCreateDialog(id);
			break;
		}
	}
	return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_list_options_menu, menu);
	// The share item is forced into the action bar with its icon, or removed when share actions
	// are off.
	if(shareActionEnabled)
	{
		MenuItem shareItem = menu.findItem(R.id.share);
		if(shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	// The refresh item is kept only when needed, and a progress start queued before the menu
	// existed is replayed now.
	if(needRefreshAction)
	{
		refreshItem = menu.findItem(R.id.refresh);
		if(startProgressWhenActionReady)
		{
			updateRefreshProgress();
		}
	}
	else
	{
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.createOptionsMenu(inflater, menu);
}

/**
 * Cancels a running info fetch and drops service and item references; unbinding and unregistering
 * are already done in onStop.
 */
@Override
public void onDestroy()
{
	if(trackInfoTask != null)
	{
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	pendingTrackItem = null;

	audioService = null;

	super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean handled = false;
	switch(item.getItemId())
	{
		// Opens the episode screen only when the service holds this playlist and a current index
		// is set; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
		{
			boolean started = false;
			if (playlist != null && audioService != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isCurrent && trackIndex != -1)
				{
					Intent intent = new Intent(this, Podcast24939_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast24939_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					started = true;
				}
			}
			if (!started)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		case R.id.preferences:
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// The list position is saved before expansion so refreshAdapter can scroll back to it.
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24939");
			handled = true;
			break;
		}
		case R.id.repeat_mode_off:
		{
			// The repeat options apply only with a playlist loaded and show no toast.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_on:
		{
			break;
		}
		case R.id.shuffle_mode_off:
		{
			break;
		}
		case R.id.stop:
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		// While the service is active, the share text is its now-playing text plus the current
		// uri; otherwise it is built from the playlist's current item. Both fall back to the
		// app-name template.
		case R.id.share:
		{
			String text = "";
			if(audioService != null && audioService.isActive())
			{
				String albumTitle = audioService.getNowPlayingText();
				// A now-playing text equal to the no_track string counts as nothing playing.
				if(albumTitle != null && albumTitle.length() > 0 &&
						albumTitle.equals(getString(R.string.no_track)) == false)
				{
					text = getString(R.string.listening_to, albumTitle);
				}
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null)
                {
                    if (text.length() > 0)
                    {
                        text +=  " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                if(playlist != null)
                {
                    AudioItem audioItem = null;

                    int trackIndex = playlist.getCurrentIndex();
                    if(trackIndex != -1)
                    {
                        audioItem = playlist.getCurrentItem();
                        text = buildListeningToText(audioItem);
                    }
                }
            }
            if(text.length() == 0)
            {
                text = getString(R.string.listening_to,
                        AppUtils.getAppName(Podcast24939.this, shareSourceId));
            }
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		default:
		{
			break;
		}
	}

	if(!handled)
	{
		handled = super.onOptionsItemSelected(item);
	}
	return handled;
}

@Override
public void onPause()
{
    super.onPause();
    // Saved on every pause so restoreListPosition can reopen at the same row.
    saveListPosition();
    instanceRetained = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
    super.onPrepareDialog(id, dialog);
    switch(id)
    {
        case DIALOG_TRACK_INFO:
        {
            // Each optional section — artist, album, year, listener summary and description —
            // shows its heading, divider and text when the text is non-empty, and hides all three
            // otherwise.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    String title = trackInfoTitle;
                    if(title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(title);
                }
                TextView textView;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
				{
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
				{
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the saved scroll is applied after the dialog has laid out
                            // its content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			// The fetch depends on the item kind: live streams use Downloader, assets are read
			// through an AssetFileDescriptor, and anything else uses RemoteInfoTask. Each listener
			// ends in showTrackInfoDialog.
			final AudioItem trackItem = pendingTrackItem;
			if(trackItem != null)
            {
                if(trackItem.type.isLiveStream())
                {
                    // A live stream whose last fetch came back empty shows empty info at once
                    // instead of fetching again.
                    if(isNewBadHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener trackInfoListener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 trackInfo)
                                    {
                                        if(trackInfo == TrackInfo.empty())
                                        {
                                            lastBadHtml = trackItem.uri;
                                        }
                                        showTrackInfoDialog(trackItem, trackInfo);
                                    }
                                };
                        Downloader downloader = new Downloader(trackInfoListener);
                        trackInfoTask = downloader;
                        downloader.execute(trackItem.uri);
                    }
                    else
                    {
                        showTrackInfoDialog(trackItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener trackInfoListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo)
                                {
                                    // A remote or asset fetch sets lastBadHtml to the uri on an
                                    // empty result and clears it otherwise.
                                    lastBadHtml = trackInfo == TrackInfo.empty() ? trackItem.uri :
                                            null;
                                    showTrackInfoDialog(trackItem, trackInfo);
                                }
                            };
                    if(trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetPath = trackItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // For example, folder "Podcast24939" and uri "ep1.mp3" open
                            // "Podcast24939/ep1.mp3"; a null or empty folder leaves the uri
                            // unchanged.
                            if(playlistFolder != null && !"".equals(playlistFolder))
                            {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetInfoTask.execute(assetFileDescriptor);
							
                        }
                        catch(IOException e)
                        {
                            // Failing to open the asset falls back to showing empty info, posted
                            // through handler like the other results.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example after the fetch already finished, the progress
                // dialog is removed on the next handler turn.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        default:
        {
            break;
        }
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
    // The "go to current track" item is visible only when the service holds this playlist with a
    // current index; supportInvalidateOptionsMenu calls after service connection or playlist loads
    // re-run this check.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if(gotoItem != null)
    {
        boolean enable = false;
        if(playlist != null && audioService != null)
        {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            if(isCurrent && trackIndex != -1)
            {
                enable = true;
            }
        }
        gotoItem.setVisible(enable);
    }
    return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    switch(requestCode)
    {
        case REQUEST_CODE_SET_RINGTONE:
        {
            // Only a grant in the first result slot acts; a denial or an empty result array, as
            // from an interrupted request, does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_CODE_SET_NOTIFICATION:
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_CODE_SET_ALARM:
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }
    // Pending state is cleared for every request code, including ones passed to super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

@Override
protected void onRestart()
{
    super.onRestart();
    // Only expandable playlists reload: an EXPANDED status re-expands, SAVED reloads a copy up to
    // a day old, and other statuses do nothing.
    if(playlistExpandable)
    {
        AdLoader.reset();
        PlaylistStatus status = Podcast24939_PlaylistManager.readStatus(this);
        if(status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if(status == PlaylistStatus.SAVED)
        {
            loadPlaylist(1L * 24L * 60L* 60L * 1000L); // 24 hours
		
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

@Override
public Object onRetainCustomNonConfigurationInstance()
{
    // Marks that a configuration-change instance is being retained; onPause resets the flag.
    instanceRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);
    if(pendingTrackItem != null)
    {
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live view only while the dialog is showing; otherwise
    // no value is written, and onCreate falls back to 0.
    if(showingTrackInfo && trackInfoView != null)
    {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if(scrollView != null)
        {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

@Override
public void onStart() {

	super.onStart();

	// Re-read on each start, so changes made in the preferences screen apply on return.
	playMode = PodcastPreferences.getPlayMode(this);

	// The START action only brings the service up for binding; playback begins with later PLAY
	// intents.
	if(!audioServiceBound && !audioBindRequested)
	{
		audioBindRequested = true;
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);
		bindService(intent, audioConnection, BIND_AUTO_CREATE);
	}
	// The cache service is both started and bound, so it keeps running after onStop unbinds. When
	// it is already bound, the cache file is reselected and the playlist cache merged again.
	if(!audioCacheBound && !audioCacheStarted)
	{
		audioCacheStarted = true;
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
		startService(intent);
		bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}
	else if(audioCacheBound && audioCacheService != null)
	{
		audioCacheService.selectCache(CACHE_FILENAME);
		audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
	}
	// Each receiver is registered only when its field is null, and onStop unregisters and nulls
	// it, so repeated starts never register twice.
	if(audioCacheServiceReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		if(audioCacheServiceReceiver != null)
		{
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
	}
	if(audioServiceReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
	}
	if(setRingtoneReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
	}
	if(playlistManagerReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}
}

@Override
public void onStop() {

	super.onStop();


	// The playlist is saved only when the manager is not already saving or expanding it.
	if(playlistExpandable && !Podcast24939_PlaylistManager.isSavingOrExpanding(this))
	{
		savePlaylist();
	}
	if(cacheRefreshTask != null)
	{
		cacheRefreshTask.cancel(true);
		cacheRefreshTask = null;
	}
	if(audioServiceBound)
	{
		unbindService(audioConnection);
		audioServiceBound = false;
		audioBindRequested = false;
	}
	// recyclerView must exist here; the adapter drops its cache so it holds nothing from a service
	// about to be unbound.
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	if(adapter != null)
	{
		adapter.setCache((CacheSnapshot)null);
	}

	// Runs before audioCacheService is nulled, so the save request receives the live service, or
	// null if it never connected.
	AudioCacheService.requestSaveCache(this, audioCacheService);
	if(audioCacheBound)
	{
		unbindService(audioCacheConnection);
		audioCacheBound = false;
		audioCacheStarted = false;
		audioCacheService = null;
	}
	if(audioCacheServiceReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
	}
	if(audioServiceReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if(setRingtoneReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if(playlistManagerReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}
	trackTitleView = null;
	seekBar = null;
	collapseRefreshAction();
}

 @Override
 protected void onUserLeaveHint()
{
}

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =  Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result comes through the manager's static; repeat is reset to OFF and
                // shuffle taken from getShuffleMode.
                Playlist loadedPlaylist = Podcast24939_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    refreshAdapter();
                    // The loaded playlist is written straight back to the playlist file through
                    // the manager.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except there is no save here, since the expand request
                // already asked the manager to save, and the refresh indicator is stopped
                // afterwards.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =  Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24939_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    refreshAdapter();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    }
                    supportInvalidateOptionsMenu();

                }
                collapseRefreshAction();
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            collapseRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile cache records with the files on disk and with the
     * service's live state, returning whether anything changed; onPostExecute redraws the list
     * only for a change that was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // A local copy keeps this pass on one service instance even if onStop nulls the field
            // meanwhile.
            AudioCacheService audioCacheService = Podcast24939.this.audioCacheService;
            boolean changed = false;
            if(playlist != null && audioCacheService != null)
            {
                boolean isExternalStorageReadable = StorageUtils.isExternalStorageAvailable();
                boolean resumeDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isPlaying ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int articleCount = playlist.size();
                    for (int i = 0; i < articleCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUrl = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (audioCacheService.isCached(trackUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(trackUrl);
                                // An item marked available whose file is missing, or whose storage
                                // cannot be read, is marked unavailable.
                                if (cacheItem.available)
                                {
                                    boolean updated = false;
                                    if (isExternalStorageReadable && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        updated = true;
                                    }
                                    if (!updated)
                                    {
                                        audioCacheService.setAvailable(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unavailable DOWNLOADED item becomes available again if
                                    // its file exists, or is reset to NONE if not; both count as a
                                    // change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean updated = false;
                                        if (isExternalStorageReadable && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            updated = true;
                                        }
                                        if (updated)
                                        {
                                            audioCacheService.setAvailable(trackUrl, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued downloads restart only when StorageUtils allows
                                // downloading and the item is remote and not a live stream.
                                if (resumeDownloads && state == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheStatus.PLAYING ||
                                        state == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlaying || !isCurrentTrack)
                                    {
                                        audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused; a
                            // stopped service leaves it unchanged.
                            if (isPlaying && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus newState = audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING :
                                            CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setStatus(trackUrl, newState);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback marks are left
                    // as they are.
                    int articleCount = playlist.size();
                    for (int i = 0; i < articleCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUrl = audioItem.uri;
                            if (audioCacheService.isCached(trackUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(trackUrl);
                                if (cacheItem.available)
                                {
                                    boolean updated = false;
                                    if (isExternalStorageReadable && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        updated = true;
                                    }
                                    if (!updated)
                                    {
                                        audioCacheService.setAvailable(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean updated = false;
                                        if (isExternalStorageReadable && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            updated = true;
                                        }
                                        if (updated)
                                        {
                                            audioCacheService.setAvailable(trackUrl, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean, so this unboxing matches it.
            boolean refresh = (Boolean) result;
            if(!isCancelled() && refresh)
            {
                if(recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connection the service is taken from the binder's serviceRef. A service with an empty
     * playlist receives this one; one holding the same playlist has its instance adopted, so the
     * list shows live state; a different non-empty playlist is left alone. Then the cache refresh
     * runs and any auto-play request is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)(binder.serviceRef.get());
            audioServiceBound = true;
			if(playlist != null && audioService != null)
			{
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    audioService.setActive(true);
                } else
                {
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

				cacheRefreshTask = new CacheRefreshTask();
				if(cacheRefreshTask != null)
				{
					cacheRefreshTask.execute();
				}
				// Only runs when a playlist already exists; otherwise refreshAdapter serves the
				// request once the playlist arrives.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshes the menu so "go to current track" visibility reflects the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}
	};

    /**
     * Each connection selects the main cache file, merges the playlist cache, gives the adapter
     * the cache and runs a refresh pass; a disconnect detaches the cache from the adapter.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            audioCacheBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            // If the service is already playing this playlist, it is marked active again.
            if(audioService != null && playlist != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(isPlaying)
                {
                    audioService.setActive(true);

                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setCache(audioCacheService);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if(cacheRefreshTask != null)
            {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Ignores every broadcast unless the service is playing this playlist. A state change redraws
     * the list, a position change moves the seek bar and time label, and an error message goes to
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) return;
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * A status change redraws the list, and a deletion of an item in this playlist shows a toast.
     * A LOADED broadcast for either of this screen's cache files starts a refresh pass and redraws
     * the list, and an error with a non-empty message shows it as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String trackUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(trackUrl != null && trackUrl.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(trackUrl);
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String trackUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(trackUrl != null && trackUrl.length() > 0 && playlist != null)
                {
                    int trackIndex = playlist.indexOfUri(trackUrl);
                    if(trackIndex != -1)
                    {
                        Toast.makeText(Podcast24939.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if(filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME)))
                {
                    cacheRefreshTask = new CacheRefreshTask();
                    if(cacheRefreshTask != null)
                    {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMesasge = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if(errorMesasge != null && errorMesasge.length() > 0)
                {
                    Toast.makeText(Podcast24939.this, errorMesasge, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
