/*
 * Presents a podcast episode list and drives playback, downloads and ringtone export for it. The
 * playlist is built straight from resource arrays, or, when those are expandable, obtained from
 * Podcast24871_PlaylistManager. That service is started with LOAD, EXPAND or SAVE intents and
 * answers through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers four receivers; onStop saves, unbinds and
 * unregisters them. CacheRefreshTask brings each row's cache record in line with storage and the
 * player. Row context menus carry the action in the group id and the track index in the item id.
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
 * Implements the list callbacks itself, so setupAdapter can pass this activity to PlaylistAdapter
 * as item-click, context-menu and cache listener in one constructor call.
 */
public class Podcast24871 extends AndromoActivity
                          implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
                          PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    // Request codes and context menu groups for the sound types.
    private static final int RINGTONE = 1;
    /**
     * Shares the value 2 with TRACK_INFO_DIALOG without clashing, because one is used as a
     * permission request code or menu group and the other only as a dialog id passed to
     * showDialog.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * Groups 4 and 11 to 19 tag the entries added in onCreateItemContextMenu;
     * onContextItemSelected switches on the group to pick the action and reads the track index
     * from the item id.
     */
    private static final int SHARE_GROUP = 4;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    /**
     * Managed dialog ids: GETTING_TRACK_INFO_DIALOG shows a spinner while onPrepareDialog fetches
     * metadata, and showTrackInfo then removes it and shows TRACK_INFO_DIALOG with the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Used by buildNowPlayingText to render an episode date with abbreviated names and no time of
     * day.
     */
    private static final int DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
    /**
     * Maximum age of the saved playlist passed to loadPlaylist on a normal start and on restart;
     * onCreate passes 0 instead when the track info dialog was showing or loading before
     * recreation.
     */
    private static final long OLD_PLAYLIST_THRESHOLD = DateUtils.DAY_IN_MILLIS;
    /**
     * Path given to both playlist builders, the direct one in onCreate and the template in
     * expandPlaylist, so both produce lists under the same path.
     */
    private static final String PLAYLIST_NAME = "Podcast24871/podcast_playlist_407387_214224_24871";
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * a parked sound request.
     */
    private static final int WRITE_SETINGS_REQUEST_CODE = 50;
    /**
     * Preference keys under which saveListState stores the playlist's playback state name and
     * current index next to the list position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYER_TRACK_KEY = "currentTrack";
    /**
     * Action opened by requestWriteSettingsPermission for every sound type, ringtone and
     * notification as well as alarm.
     */
    private static final String ALARM_SETTINGS_PAGE = "android.settings.action.MANAGE_WRITE_SETTINGS";
    /**
     * When false, onCreateItemContextMenu leaves out the download and download-and-play entries;
     * cancel, stream, playback and share entries are decided independently.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static, so every instance of the screen consults the same gate; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate optionsHelper = new AndromoActivity.AdGate();
    /**
     * Set by audioServiceConnection when binding completes and cleared in onDestroy, so every use
     * is guarded by a null check; it stays null until the asynchronous bind from onStart returns.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a list that the manager must load or expand. It
     * decides between the service path and the direct build in onCreate, whether onStop saves and
     * whether onRestart re-syncs, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner should run once the options menu exists;
     * setRefreshAnimating sets it while refreshMenuItem is still null and onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh entry stays in the options menu; only expandable playlists get it, and
     * onCreateOptionsMenu removes the entry otherwise.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    protected RecyclerView recyclerView;

    private AudioCacheService audioCacheService;
    /**
     * Passed to AppUtils.getAppName when sharing has no track text to fall back on.
     */
    int fallbackNameId = -1;
    /**
     * Last header colour received through applyThemeColors.
     */
    private int lastHeaderColor;
    /**
     * A sound request parked while a permission prompt or the settings screen is open; -1 in both
     * fields means nothing is pending, and every path that ends the request, granted or refused,
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Set when the details dialog is shown and cleared by its OK button or cancel; saved in the
     * instance state together with the text fields below so the dialog can be refilled after
     * rotation.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the description in the details dialog; captured in onSaveInstanceState
     * and reapplied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackScrollY;
    /**
     * Dialog contents written by fillTrackInfo and read by onPrepareDialog; kept as fields so
     * onSaveInstanceState can store them and a recreated activity can show the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; a non-null value means the spinner dialog is up. It is
     * saved as a parcelable so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose remote lookup returned null; isNewBadHtml uses it to skip
     * a second lookup of the same uri. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Most recent reconciliation task; a new one is created each time the player or cache binds or
     * a cache file finishes loading, and onStop cancels the current one.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheSnapshot cacheSource;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so rapid taps on the repeat indicator replace the text
     * instead of queueing toasts.
     */
    private Toast toast = null;
    private int lastProgressValue = -536870913;
    private int lastDurationValue = -536870913;
    /**
     * The bound flags mean a connection is live; the binding flags mean bindService was called and
     * the callback is awaited, so onStart does not bind a second time.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean cacheBinding;
    private boolean serviceBinding = false;
    /**
     * When false, the matching sound group is ignored in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share row entry and allows its action; shareActionEnabled keeps the
     * share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the time view gets on the next blinkRunner run.
     */
    private boolean titleBlinkOn = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, the
     * main thread for an activity; showTrackInfo uses it to move dialog work there.
     */
    private final Handler handler = new Handler();
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Display rotation read in onCreate; -1 until then or if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Each run toggles the time view between visible and invisible and then flips the flag, so
     * repeated runs make it blink; nothing happens before the view has been looked up.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and the time display once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows "0:00". The runnable reposts itself only while the
                    // player is playing, so after a pause or stop it must be posted again to
                    // resume the updates.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh action view that setRefreshAnimating expanded, and clears
     * progressPending so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The intent carries only the file name, so the playlist object is handed to the manager
     * through its static setter before the SAVE command is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.action.SAVE",
                                       null, this, Podcast24871_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                            "Podcast24871_playlist.json");
        Podcast24871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Wraps the play command for AudioCacheService to use as its autoplay intent. Flags 0 mean the
     * system returns an existing pending intent if one matches the same intent and request code,
     * which is why the caller supplies the code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, playlist id when a
     * playlist exists, the manager's action prefix, a title when non-empty, and a pending LOAD
     * intent for Podcast24871_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                                       AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                            Podcast24871_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24871_PlaylistManager.createLoadIntent(context, "Podcast24871_playlist.json");
        // The pending LOAD intent gets its own code from RequestCodes.next() rather than the
        // caller's request code.
        PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPending);
        return playIntent;
    }

    /**
     * Builds share text for one item. With a title, any of artist, album and date follow in
     * parentheses, then a space and the uri; without a title only the uri is used. Example: title
     * "Grace", artist "Choir", no album, a date gives "Grace (Choir, <date>) <uri>"; no title and
     * an empty uri leave the text empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String artist = null, album = null, dateStr = null;
        boolean haveAuthor = false, haveAlbum = false, haveDate = false;
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                artist = track.artist;
                album = track.album;
                dateStr = track.date;
                haveAuthor = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveDate = dateStr != null && dateStr.length() > 0;

                // Commas separate only parts that are present: artist and album give "(Choir,
                // Hymns)", album and date "(Hymns, <date>)", a date alone just "(<date>)".
                if (haveAuthor || haveAlbum || haveDate) {
                    title += " (";

                    if (haveAuthor) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            Date date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DATE_FLAGS);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveDate) {
                            Date date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DATE_FLAGS);
                        }
                    } else if (haveDate) {
                        Date date = DateParser.parse(dateStr);
                        title += DateUtils.formatDateTime(this, date.getTime(), DATE_FLAGS);
                    }
                    title += ")";
                }
                // The title was checked to be non-empty above, so the uri is always preceded by a
                // space here.
                text = (title.length() > 0 ? title + " " : title) + track.uri;
            } else {
                String trackName = track.uri;
                if (trackName != null && trackName.length() > 0) {
                    text = track.uri;
                }
            }
        }

        // The assembled text, even an empty one, is inserted into the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the MAX_AGE_MILLISECS
     * extra. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts expandPlaylist
     * on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.action.LOAD",
                                       null, this, Podcast24871_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                            "Podcast24871_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and outside taps, where no button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Clears the pending fetch before anything else so a later cancel or save does not treat it as
     * running, then posts the dialog swap to the handler so it runs on the handler's thread
     * whichever thread the listener was called on.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    // A new result starts at the top of the description instead of a scroll
                    // position left from an earlier track.
                    trackScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With real metadata the title gets the current song after a blank
     * line, and the status block lists online state, listener counts and bitrate. With null or
     * TrackInfo2.empty() (compared by identity) only the item title is used and the status block
     * is empty.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String trackShoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String lineEnd = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            String status = getString(info.online != 0 ?
                                      R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast = status
                    + lineEnd
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineEnd
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineEnd
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineEnd
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // The local variable of the same name hides the field inside this method, so the result is
        // copied across explicitly.
        this.trackShoutcast = trackShoutcast;
        // Artist, album and year are set to empty strings here, so onPrepareDialog hides their
        // sections for every track filled this way.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Applies the mode to the bound service and to the playlist when present, and stores its enum
     * name under REPEAT_MODE in the SoundBoardActivity preferences; commit writes synchronously. A
     * null or empty message shows no toast, as the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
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
     * True for any non-null uri other than the last one whose lookup failed; a null uri never
     * counts as new.
     */
    private boolean isNewBadHtml(String htmlLocation) {
        return htmlLocation != null && !htmlLocation.equals(lastBadHtml);
    }

    /**
     * CacheRefreshTask passes a cache record's file name, which getFilePath turns into a path; the
     * result is true only when the cache service is bound, the name is non-empty and that file
     * exists.
     */
    private boolean isPlayingRecordedCache(String originalUri) {
        // Read into a local once because this runs on the CacheRefreshTask worker while onStop may
        // set the field to null on the main thread.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && originalUri != null && originalUri.length() > 0
                && new File(audioCacheService.getFilePath(originalUri)).exists();
    }

    /**
     * Keeps the text in statusText for the saved state, and looks the view up lazily because
     * playTrack and onStop drop the cached reference.
     */
    private void showStatus(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Looks the view up lazily and caches it; a missing view makes the call a no-op.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Storage step of setting a sound. It parks the request first; with permission granted it
     * performs it at once and clears the parked values. Otherwise it explains in a confirm dialog,
     * whose OK issues the system request, or asks directly; onRequestPermissionsResult finishes
     * using pendingTrackIndex.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24871.this,
                                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Unknown request codes do nothing, but still clear the parked request below.
            switch (requestCode) {
                case RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Settings step, used when the system does not allow writing settings. After confirmation it
     * opens the write-settings screen for this package; onActivityResult re-checks and continues
     * with checkStoragePermissionAndSet. Declining or cancelling drops the parked request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(ALARM_SETTINGS_PAGE);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, WRITE_SETINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Checks before delegating to SetRingtoneService: mounted external storage, a playlist, a
     * valid index and an item that is not a live stream, plus telephony for ringtones. Each
     * failure shows a long toast. The service receives the item, the playlist folder and the type.
     */
    private void setAsSound(int contextIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(contextIndex)) {
                    audioItem = playlist.getItem(contextIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types, so ringtoneType must be one of them.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                                   audioItem);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                                   playlist.folder);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                                   ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor first, then, when the adapter has an item at that index and the
     * player is bound, hands the playlist to the service and sends PLAY with the index. With the
     * player unbound only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            // Resume from the cached position, if there is one.
            if (audioCacheService != null) {
                // A negative saved position means none is stored; 0 or more is sent as SEEK_TO, so
                // after a rewind that cleared progress playback starts at 0.
                int restoredTime = audioCacheService.getProgress(item.uri);
                if (restoredTime >= 0) {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", restoredTime);
                }
            }
            startService(playIntent);
            // Dropping the cached title view makes the next showStatus look it up again.
            titleView = null;

            // Binds with the play intent when the connection is not live, so the service reference
            // arrives through audioServiceConnection as in onStart.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A requested track index from the AutoPlayTrack extra, or the flag for track 0, waits here
     * until both the playlist and the player exist. onServiceConnected plays it outright;
     * setupAdapter plays it only when the player is stopped, or paused while holding another list.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, an empty service gets this list. If the service already holds the same playlist,
     * the activity adopts the service's object so cursor and state are shared, and the adapter
     * shows it; a different list is left alone. Cache states are then reconciled and a pending
     * auto play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The menu is rebuilt because goto_current_track visibility depends on the bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs off the main thread to bring each playlist row's cache record in line with storage and
     * the player, and returns whether anything changed so onPostExecute redraws the list only
     * then. isCancelled is checked before each item so onStop can stop a long pass.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service reference is read into a local once per pass, since onStop can clear the
            // field while this runs.
            AudioCacheService audioCacheService = Podcast24871.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Storage and download availability are read once per pass and applied to every
                // row.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the player holds another list, activeItem is the empty placeholder, so
                    // no row counts as active.
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem activeItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String identifier = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (audioCacheService.isCached(identifier)) {
                                CacheItem cacheItem = audioCacheService.getItem(identifier);
                                // A record marked available loses that mark when storage is
                                // unavailable or its file no longer exists.
                                if (cacheItem.available) {
                                    if (!storageAvailable || !isPlayingRecordedCache(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(identifier, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isPlayingRecordedCache(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(identifier, true);
                                    } else {
                                        audioCacheService.setStatus(identifier, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued remote items that are not live streams are started when
                                // downloading is allowed. PLAYING or STREAMING records that are
                                // not the player's active item become STOPPED, so stale indicators
                                // disappear.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                           || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsActive || !isActiveItem) {
                                        audioCacheService.setStatus(identifier, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active item's record mirrors the player, STREAMING or PLAYING
                            // while playing and PAUSED while paused; other player states leave it
                            // untouched. This runs even for items without a cache record.
                            if (playlistIsActive && isActiveItem) {
                                CacheItem.CacheStatus status = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status != null) {
                                    audioCacheService.setStatus(identifier, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file availability checks run; status changes
                    // that need player state are skipped.
                    int playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String identifier = item.uri;
                            if (audioCacheService.isCached(identifier)) {
                                CacheItem cacheItem = audioCacheService.getItem(identifier);
                                if (cacheItem.available) {
                                    if (!storageAvailable || !isPlayingRecordedCache(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(identifier, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isPlayingRecordedCache(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(identifier, true);
                                    } else {
                                        audioCacheService.setStatus(identifier, CacheItem.CacheStatus.NONE);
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
        protected void onPostExecute(Boolean changed) {
            // Only a pass that changed something redraws the whole list.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect, selects audio_cache.dat and merges Podcast24871_cache.dat into it, reactivates
     * the player if it holds this list, gives the adapter the service as its cache and starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24871_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's cache is detached so rows stop reading from a service that is gone.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int messageId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
        return getString(messageId);
    }

    /**
     * Without a menu item yet, only progressPending is set and onCreateOptionsMenu starts the
     * spinner later; with one, the action view is expanded now.
     */
    private void setRefreshAnimating() {
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Negative indices are ignored. The playlist is published through the manager's static holder
     * because the intent carries only TRACK_INDEX. CLEAR_TOP reuses an episode screen already in
     * the task, and the launch is handed to AdLoader.showInterstitial wrapped in an
     * IntentLauncher.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24871_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24871_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != -1) {
            this.lastHeaderColor = headerColor;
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
        return getString(R.string.Podcast24871_activity_title);
    }

    /**
     * Ads are shown when optionsHelper allows the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return optionsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores track info and menu state, reads the AutoPlayTrack extra, then
     * picks how the playlist arrives. With the manager idle, expandable lists are loaded from
     * file, reported later through PlaylistManagerReceiver, and other lists are built at once from
     * resource arrays. With the manager busy, only the flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24871_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            boolean savedTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = savedTrackInfoShowing;
            // Each key read here must match the one written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the spinner was up; onPrepareDialog restarts its fetch
            // when the dialog is restored.
            gettingTrackInfo = pendingItem != null ? true : false;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status or error text to the title view.
            if (statusText != null) {
                showStatus(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent data = getIntent();
        if (data != null) {
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast24871_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                          R.array.Podcast24871_track_types,
                                          R.array.Podcast24871_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal start passes one day, so a saved file older than
                // DateUtils.DAY_IN_MILLIS is not accepted; with track info showing or loading the
                // age passed is 0.
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0 : OLD_PLAYLIST_THRESHOLD);
            } else {
                // fromResources returns the expander configured below; the fields match those in
                // expandPlaylist, so both paths build lists with the same path, source, modes and
                // episode class.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_NAME;
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                   R.array.Podcast24871_track_files, R.array.Podcast24871_track_titles,
                   R.array.Podcast24871_track_descriptions, R.array.Podcast24871_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871_Episode";
                this.playlist = expander.build();
                setupAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start derives them from the
            // resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                              R.array.Podcast24871_track_types,
                                              R.array.Podcast24871_track_files);
                refreshNeeded = playlistExpandable;
            }
            // When the manager is already expanding, the spinner resumes; its PLAYLIST_EXPANDED
            // broadcast will stop it.
            if (Podcast24871_PlaylistManager.isExpanding(this)) {
                setRefreshAnimating();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display may be null, leaving displayRotation at -1.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter once and afterwards only swaps in the new playlist and the cache, so row
     * views and state are kept. It then restores the saved scroll position and starts a pending
     * auto play, unless the player is playing or paused on this same list.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                          audioCacheService,
                                                          R.layout.podcast_list_row_podcast24871);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // The scroll position saved by saveListState is reapplied after every adapter setup,
        // including after a refresh.
        restoreScrollPosition();

        // Start a requested track (or the first one) unless this playlist is already playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !loaded)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !loaded)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads listIndex from the activity's own preferences, written by saveListState; 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Makes a new list the player's list while keeping its place. If the service list matches the
     * old one, only state is copied. If it is the same playlist, the index is checked and, if
     * needed, looked up by item, then by uri. Anything else aborts. Example: index 3 now holds
     * another episode; indexOf finds it at 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioServiceTrackIndex = servicePlaylist.getCurrentIndex();
                    // -1 means the service has no current track, so the lookup below runs.
                    if (audioServiceTrackIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(audioServiceTrackIndex),
                                           audioService.getCurrentItem())) {
                        AudioItem audioServiceTrack = audioService.getCurrentItem();
                        if (audioServiceTrack != null) {
                            audioServiceTrackIndex = newPlaylist.indexOf(audioServiceTrack);
                            if (audioServiceTrackIndex == -1) {
                                audioServiceTrackIndex = newPlaylist.indexOfUri(audioServiceTrack.uri);
                            }
                        } else {
                            audioServiceTrackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }
                // The playlist's playbackState is what onCreateItemContextMenu reads for local
                // items.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs; the system calls this once per id and onPrepareDialog before
     * each showing, which is why content is filled there. Cancelling the spinner cancels the fetch
     * and removes the dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    });
                dialog = dialogBuilder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before every showing of a managed dialog, including restored ones, so the track info
     * views and the fetch are refreshed each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional section (artist, album, year, status, description) shows heading,
            // divider and text only when its field is non-empty and hides all three with GONE
            // otherwise; an empty title falls back to track_has_no_title.
            case TRACK_INFO_DIALOG: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View aHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View aDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView aField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (aHeading != null) {
                            aHeading.setVisibility(View.VISIBLE);
                        }
                        if (aDivider != null) {
                            aDivider.setVisibility(View.VISIBLE);
                        }
                        if (aField != null) {
                            aField.setText(trackArtist);
                            aField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aHeading != null) {
                            aHeading.setVisibility(View.GONE);
                        }
                        if (aDivider != null) {
                            aDivider.setVisibility(View.GONE);
                        }
                        if (aField != null) {
                            aField.setVisibility(View.GONE);
                        }
                    }
                    View bHeading = trackInfoView.findViewById(R.id.album_heading);
                    View bDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView bField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (bHeading != null) {
                            bHeading.setVisibility(View.VISIBLE);
                        }
                        if (bDivider != null) {
                            bDivider.setVisibility(View.VISIBLE);
                        }
                        if (bField != null) {
                            bField.setText(trackAlbum);
                            bField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (bHeading != null) {
                            bHeading.setVisibility(View.GONE);
                        }
                        if (bDivider != null) {
                            bDivider.setVisibility(View.GONE);
                        }
                        if (bField != null) {
                            bField.setVisibility(View.GONE);
                        }
                    }
                    View cHeading = trackInfoView.findViewById(R.id.year_heading);
                    View cDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView cField = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (cHeading != null) {
                            cHeading.setVisibility(View.VISIBLE);
                        }
                        if (cDivider != null) {
                            cDivider.setVisibility(View.VISIBLE);
                        }
                        if (cField != null) {
                            cField.setText(trackYear);
                            cField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (cHeading != null) {
                            cHeading.setVisibility(View.GONE);
                        }
                        if (cDivider != null) {
                            cDivider.setVisibility(View.GONE);
                        }
                        if (cField != null) {
                            cField.setVisibility(View.GONE);
                        }
                    }
                    View dHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View dDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView dField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (dHeading != null) {
                            dHeading.setVisibility(View.VISIBLE);
                        }
                        if (dDivider != null) {
                            dDivider.setVisibility(View.VISIBLE);
                        }
                        if (dField != null) {
                            dField.setText(trackShoutcast);
                            dField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dHeading != null) {
                            dHeading.setVisibility(View.GONE);
                        }
                        if (dDivider != null) {
                            dDivider.setVisibility(View.GONE);
                        }
                        if (dField != null) {
                            dField.setVisibility(View.GONE);
                        }
                    }
                    View eHeading = trackInfoView.findViewById(R.id.description_heading);
                    View eDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView eField = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (eHeading != null) {
                            eHeading.setVisibility(View.VISIBLE);
                        }
                        if (eDivider != null) {
                            eDivider.setVisibility(View.VISIBLE);
                        }
                        if (eField != null) {
                            eField.setText(trackDescription);
                            eField.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no content height to move within.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (eHeading != null) {
                            eHeading.setVisibility(View.GONE);
                        }
                        if (eDivider != null) {
                            eDivider.setVisibility(View.GONE);
                        }
                        if (eField != null) {
                            eField.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the fetch for pendingItem. Live streams use a remote lookup unless their uri
            // failed last time, when empty info is shown at once; assets are read through an asset
            // file descriptor; other items use a remote lookup. A null pendingItem only removes
            // the spinner.
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    if (trackInfo != null) {
                                        showTrackInfo(item, trackInfo);
                                    } else {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                // For other items a null result closes the spinner and shows a
                                // toast instead of an empty dialog.
                                pendingTask = null;
                                pendingItem = null;
                                if (trackInfo != null) {
                                    showTrackInfo(item, trackInfo);
                                } else {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    Toast.makeText(Podcast24871.this, R.string.get_track_info_unable,
                                                   Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String aFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder uses the uri as it is.
                                if (aFolder != null && !"".equals(aFolder)) {
                                    path = aFolder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            fillTrackInfo(item, null);
                                            trackDescription = getResources().getString(R.string.unable_to_get_track_info);
                                            trackScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Posted so the dialog is removed after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds the share action with its icon or removes it. Keeps refresh only when refreshNeeded,
     * capturing the item so setRefreshAnimating can expand it; a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                setRefreshAnimating();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running metadata fetch so its listener does not act on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Re-syncs expandable playlists when the screen returns: an EXPANDED status from the manager
     * starts a new expansion, SAVED reloads the file if younger than a day, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24871_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(OLD_PLAYLIST_THRESHOLD);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause, so setupAdapter can
        // restore them whenever the list is rebuilt.
        saveListState();
        
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending fetch, the dialog fields, the menu flags and the status text under the
     * keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration mirror onStop. The player is bound with START but not
     * started. The cache service is started and bound on the application context, so it keeps
     * running after unbinding until stopped. When the cache is still bound, its files are selected
     * and merged again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The binding flag stops a second bind while an earlier one is still waiting for its
        // callback.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                                           null, this, AudioService.class);
            bindIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent bindIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                                           getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24871_cache.dat");
        }

        // Each receiver is registered only when its field is null, and onStop clears the field
        // after unregistering, so a receiver is never registered twice.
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
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter av2Filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            av2Filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            av2Filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            av2Filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            av2Filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            av2Filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, av2Filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast24871.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels reconciliation, unbinds the
     * player, detaches the cache from the adapter, asks the cache to save and unbinds it,
     * unregisters every receiver and drops cached views. requestSaveCache runs before
     * audioCacheService is cleared because it needs that instance.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24871_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Detached before the cache service is unbound so the adapter does not read from it
        // afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Starts EXPAND with the resource array ids and a template playlist published through the
     * static holder, asking the manager to save afterwards. PLAYLIST_EXPANDED or an ERROR with
     * status ERROR_EXPANDING stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Podcast24871_PlaylistManager.class);
        Playlist.PlaylistExpander plTemplate = new Playlist.PlaylistExpander(this);
        plTemplate.path = PLAYLIST_NAME;
        plTemplate.source = Playlist.PlaylistSource.MANUAL;
        plTemplate.shuffleMode = currentShuffleMode();
        plTemplate.repeatMode = Playlist.RepeatMode.OFF;
        plTemplate.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871_Episode";
        Podcast24871_PlaylistManager.setCurrentPlaylist(plTemplate.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Podcast24871_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Podcast24871_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Podcast24871_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Podcast24871_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                              "Podcast24871_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        setRefreshAnimating();
    }

    /**
     * goto_current_track is visible only when the player holds this list and the list has a
     * current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (loaded && trackIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled entry sets handled; an intent created along the way is started once at the end,
     * which also marks the entry handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (loaded && trackIndex != -1) {
                        intent = new Intent(this, Podcast24871_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24871_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                // No intent means the player does not hold this list or no track is current.
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so setupAdapter returns to it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24871");
                handled = true;
                break;
            }
            // Prefers the player's now-playing text, skipping the no_track placeholder, followed
            // by the current item's uri. Otherwise it uses the playlist's current item; with no
            // text at all it falls back to the app name.
            case R.id.share: {

                String intentText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    intentText = buildNowPlayingText(currentItem);
                }

                if (intentText.length() == 0) {
                    intentText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The shuffle entries leave handled false, so they reach the superclass.
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Play targets the playlist's current index, or 0 without a playlist. Prev and next go through
     * the service only when it holds this list; otherwise they move the local cursor and redraw.
     * The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24871");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
            } else if (viewId == R.id.indicator_repeat) {
                // Without a playlist the mode counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the bound player holds the same playlist as this screen; player commands and
     * player broadcasts are limited to that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Completes a parked sound request only if the first result is a grant, using
     * pendingTrackIndex because the callback carries just the code; the parked values are cleared
     * in every case, including unknown codes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, a still-parked request continues to the storage
     * check, which may prompt again; without the permission the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row index given in onCreateItemContextMenu; -1 marks entries that belong
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group 6 is the track info entry. An entry whose group matches no case falls through to
        // the superclass.
        switch (item.getGroupId()) {
            // Sound entries need write-settings permission first and storage permission second;
            // each step parks the request so it survives the prompts.
            case RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            // Shares the selected row's text, falling back to the app name when it is empty; a
            // missing playlist or item shows a toast instead.
            case SHARE_GROUP: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String intentText = buildNowPlayingText(currentItem);
                            if (intentText.length() == 0) {
                                intentText = getString(R.string.listening_to,
                                                       AppUtils.getAppName(this, fallbackNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the fetch.
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // Only remote items that are not live streams qualify. The play pending intent is
            // built first and handed over as the autoplay intent, directly to the bound cache
            // service or, when unbound, inside a DOWNLOAD intent with AUTOPLAY set.
            case DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playPending = createPlayPendingIntent(this, playlist,
                                                                            trackIndex, selectedItem.title, requestCode);
                        if (playPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playPending);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                                playPending);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24871");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same checks as download-and-play; the download is requested without autoplay,
            // directly or through a DOWNLOAD intent when the cache is unbound.
            case DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        Intent intent = null;
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_GROUP: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Streaming and playing both go through playTrack, which resumes from any saved
            // position.
            case STREAM_GROUP:
            case PLAY_GROUP: {
                playTrack(trackIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast24871");
                break;
            }
            case PAUSE_GROUP: {
                Intent pauseIntent = null;
                // Pause is sent only when this row is the player's current track in this list;
                // otherwise the entry does nothing.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                if (pauseIntent != null) {
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_GROUP: {
                Intent pauseIntent = null;
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                if (pauseIntent != null) {
                    startService(pauseIntent);
                }
                break;
            }
            // If the row is the player's current track, the player seeks to 0 and saved progress
            // is cleared. Otherwise only the saved progress is cleared, which playTrack later
            // reads as SEEK_TO 0. The list redraws when something was reset.
            case REWIND_GROUP: {
                boolean somethingToRewind = false;
                if (audioService != null &&
                    playlist != null) {

                    boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (loaded && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        somethingToRewind = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            somethingToRewind = true;
                        }
                    }
                    if (somethingToRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when
            // unbound; the DELETED broadcast then shows a toast.
            case DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds the row menu from cache and player state. Remote items without a local file get
     * download, cancel, stream, pause, stop and rewind entries as their state allows. Local or
     * downloaded items get play, pause, stop, rewind and delete. Without a bound cache only share
     * can appear.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int contextIndex) {
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (downloadOptionsEnabled) {
                        String identifier = item.uri;
                        boolean enabled = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(identifier);
                            // Download is offered unless the record is already queued,
                            // downloading, downloaded or playing.
                            if (status == CacheItem.CacheStatus.QUEUED ||
                                status == CacheItem.CacheStatus.DOWNLOADING ||
                                status == CacheItem.CacheStatus.DOWNLOADED ||
                                status == CacheItem.CacheStatus.PLAYING) {

                                enabled = false;
                            } else {
                                enabled = true;
                            }
                        }
                        if (enabled) {
                            // While the item is streaming, download-and-play is left out but a
                            // plain download is still offered.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP, contextIndex, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP, contextIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String identifier = item.uri;
                    boolean cancelable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(identifier);
                        // Cancel appears only during an active download.
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            cancelable = true;
                        }
                    }
                    if (cancelable) {
                        menu.add(CANCEL_DOWNLOAD_GROUP, contextIndex, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }
                    identifier = item.uri;
                    boolean streamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(identifier);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING) {

                            streamable = false;
                        } else {
                            streamable = true;
                        }
                    }
                    if (streamable) {
                        menu.add(STREAM_GROUP, contextIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the player holds this list and the row is
                    // its cursor position.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(contextIndex);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(PAUSE_GROUP, contextIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP, contextIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP, contextIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, contextIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(contextIndex);
                    // Uses the state copied into the playlist by syncServicePlaylist, not a fresh
                    // query of the player.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_GROUP, contextIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_GROUP, contextIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_GROUP, contextIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP, contextIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, contextIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(DELETE_GROUP, contextIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, contextIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android 6 there is no runtime check for writing settings, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Loaded and expanded lists replace the activity's playlist with the manager's static copy,
     * reset repeat to OFF, apply the shuffle mode, then resync the player and the adapter.
     * serviceUsesPlaylist is computed against the old list, before the swap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = true;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // False when the player is unbound or holds a different list; the new list is then
                // passed to the service only through syncServicePlaylist.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sortOrder = currentShuffleMode();
                Playlist p = Podcast24871_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sortOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt by expansion, which also shows the
                // spinner.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sortOrder = currentShuffleMode();
                Playlist p = Podcast24871_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sortOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24871.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED needs no handling.
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * STATUS_CHANGE redraws rows. DELETED shows a toast only for a uri in this playlist. LOADED
     * for either cache file starts a new reconciliation and redraws. ERROR shows its message when
     * non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24871.this, R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a refresh; loads of other
                // cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                         filename.equals("Podcast24871_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                       && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast24871.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the player holds another list. State changes redraw rows,
     * position changes move the seek bar and time text, and errors show their message as status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            // Checked first, so broadcasts about another list never touch this screen's rows or
            // seek bar.
            if (!isPlaylistActive()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                data.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                data.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = data.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                       && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = data.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state name and
     * current index; restoreScrollPosition reads listIndex back when the adapter is set up.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        ed.putInt(PLAYER_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
}
