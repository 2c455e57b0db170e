/*
 * Shows one podcast's episode list in a RecyclerView, and drives playback and downloads by binding
 * to AudioService and AudioCacheService. The playlist comes from one of two places: the
 * Podcast24818_PlaylistManager service loads or expands it and reports back through
 * PlaylistManagerReceiver, or onCreate builds it directly from resource arrays. Either way it
 * reaches the adapter through refreshList and is handed to the audio service through
 * syncServicePlaylist. onStart binds both services and registers four local broadcast receivers;
 * onStop saves the playlist, cancels the CacheRefreshTask, unbinds and unregisters in a fixed
 * order. Context-menu group ids carry the chosen action and item ids carry the playlist index,
 * which onContextItemSelected decodes into play, download, cache, share or ringtone work. The
 * ringtone work first passes through a write-settings and storage permission chain.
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
 * The activity itself is the item-click, context-menu and adapter listener, and refreshList passes
 * this to the PlaylistAdapter for all three roles, so adapter rows call straight back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Podcast24818 extends AndromoActivity
    implements View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so it is shared by every instance of this activity; onCreateItemContextMenu offers
     * the download entries only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Consulted by shouldShowAds with the key "none" to decide whether this screen shows ads.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Last text put in the title view by showStatusText; it is saved under "StatusText" and shown
     * again in onCreate after a restart.
     */
    private String statusText;

    /**
     * Reference to audio service and binder to the audioService.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only when the binder arrives in onServiceConnected, and cleared in onDestroy; binding is
     * asynchronous, so every use in this class checks it for null first.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * only when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not issue a second bind while the first is
     * pending; onStop resets it only when the service was actually bound.
     */
    private boolean serviceStartRequested = false;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * pairs each registration with one removal.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reference to audio cache service and binder to the audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Mirrors serviceBound for the cache service and is cleared by both onServiceDisconnected and
     * onStop.
     */
    private boolean cacheBound;
    /**
     * Marks that onStart has already started and bound the cache service, so later onStart calls
     * while the bind is still pending only reload the cache files.
     */
    private boolean cacheStarted;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receiver to receive a ringtone set notice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the PlaylistManager's load, expand, save and error broadcasts; it is the path by
     * which a loaded playlist reaches this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The AsyncTask launched to update the cache data.
     */
    private CacheRefreshTask cacheRefreshTask;

    /*
     * Track Information objects for the track information dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView, saved in onSaveInstanceState
     * and applied again by onPrepareDialog once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Dialog field strings filled by fillTrackInfo and saved across restarts; onPrepareDialog
     * hides a row whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up; it is saved under
     * "GettingTrackInfo", and onCreate treats a restored value as a fetch in progress.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch started by onPrepareDialog; cancelling the progress dialog and onDestroy
     * both cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a track URI by hasNewHtml, and restored from the bundle key "LastBad7Html";
     * volatile so any thread reading it sees the most recent write.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist the PlaylistManager must expand; it
     * decides between loading and building in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, and no explicit autoPlayTrack is set, the first track (index 0) is played once
     * the service and the playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and reset by onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the inflated options menu; it stays null when the menu has no
     * refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it survives restarts through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK button and cancel
     * listener clear it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheItemSource;

    private SeekBar seekBar;              // Visual indicator for playing to run.
    private TextView currentTimeView;     // Used to update the current playing time.
    /**
     * Both view references are found lazily on first use and reset to null in onStop and
     * playTrack, so the next lookup reads the current layout.
     */
    private TextView titleView;           // Shows the title on status messages.

    /**
     * Last group position reported through onPositionChanged; a position of -1 leaves it
     * unchanged.
     */
    private int lastPosition;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int initialIndex = -1;

    /**
     * Operation code (1, 2 or 3) of a ringtone request waiting on a permission answer, or -1 when
     * none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index that goes with pendingRequestCode, not a sound type; -1 means
     * nothing is pending, and the permission callbacks read it to know which item to use.
     */
    private int pendingRequestType = -1;

    /**
     * Overwritten in every onStart with the value from PodcastPreferences.getPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * These three flags gate context-menu groups 1, 2 and 3 (ringtone, notification, alarm) in
     * onContextItemSelected.
     */
    private boolean wantsRingtone = false;
    private boolean wantsNotification = false;
    private boolean wantsAlarm = false;
    /**
     * Gates the per-item share entry, group 4, both when the menu is built and when it is
     * selected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar keeps the share action, shown as an always-visible icon.
     */
    private boolean showShareAction = true;

    /**
     * The value hideTextRunnable applies next; it is flipped after each application, so successive
     * runs alternate visible and invisible.
     */
    private boolean timeTextVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so Runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * onServiceConnected or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the AudioService binding completes; it reconciles the service's playlist with this
     * activity's playlist and then performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type fails this cast with a
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Nothing is reconciled until both the playlist and the service exist; if the playlist
            // arrives later, PlaylistManagerReceiver and refreshList do the same work.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks simply takes this activity's playlist, marked
                // with player type 2, the value every play intent in this class uses.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one so the current index and playback state shown match what is
                    // playing; a different playlist is left in place.
                    boolean same = playlist.isSamePlaylist(servicePlaylist);
                    if (same) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Now send updates in progress.
                startCacheRefresh();

                // Autoplay the track requested.
                if (autoPlayTrack >= 0) {
                    // An explicit track request wins over the generic pending autoplay, and both
                    // flags are cleared so the track does not start again when refreshList runs.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu because the visibility of goto_current_track depends on
            // the service being bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder cast as the audio connection, resolving the cache service through
            // the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects the shared "audio_cache.dat" first and then merges this podcast's own file;
            // AudioCacheServiceReceiver refreshes the list on a LOADED broadcast for either name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24818_cache.dat");

            // Marks the audio service active only when it is playing this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may not exist yet if the playlist is still loading; in that case
            // refreshList hands the cache over when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // Now send updates in progress.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the snapshot and detaches the adapter from the cache so rows stop reading a
            // service that is gone.
            cacheItemSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Blink helper for the elapsed-time text: each run applies timeTextVisible and then inverts
     * it, so with the flag false the text hides now and shows on the next run.
     */
    private BlinkTimer hideTextRunnable = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then schedules itself again one second
     * later only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getPosition();
                // A position of -1 means the service has nothing to report; the bar is set to that
                // value and the text reads 0:00 instead of formatting it.
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(formatTime(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }

    };

    /**
     * Collapses the refresh action view and clears startProgressWhenReady, so a menu rebuilt later
     * does not start the spinner again.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * static setCurrentPlaylist before the save service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.action.SAVE",
                null, this, Podcast24818_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24818_playlist.json");
        Podcast24818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent; the caller supplies a fresh request code
     * so separate requests do not resolve to one shared PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                              int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Build the playback intent to send to the AudioService.
     * @param playlist The playlist that we are playing.
     * @param index The index of the track to play.
     * @return The Intent built for this playback.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The intent names track index, player type 2, the playlist id when there is a playlist,
        // and the PlaylistManager action prefix, so the service can play even if it no longer
        // holds the playlist.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24818_PlaylistManager.getActionPrefix());
        // The title extra is added only when non-empty, so the service sees either a real title or
        // no extra at all.
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        /* Prepare a Load Intent for the PlaylistManager */
        String filename = "Podcast24818_playlist.json";
        // Embeds a ready-made PendingIntent for loading "Podcast24818_playlist.json", which the
        // service can use to reload the playlist from disk.
        Intent loadIntent = Podcast24818_PlaylistManager.createLoadIntent(context, filename);
        // Each load PendingIntent gets a new request code from RequestCodes.next, because
        // PendingIntent.getService returns an existing matching PendingIntent when the request
        // code and intent are the same.
        int requestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                requestCode, loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds share text of the form title (details) URI. For a title "Grace" with album "Series"
     * and artist "Speaker" it gives "Grace (Series, Speaker) " followed by the URI; with no title
     * it falls back to the URI alone, or to empty text.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or date
                // is present; fields are joined by ", " in the order album, artist, date.
                if (haveAlbum || haveArtist || haveDate) {
                    Date d;
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist)
                            sb.append(", ").append(artist);
                        if (haveDate) {
                            // The date string goes through DateParser and is formatted as an
                            // abbreviated date for the current locale.
                            d = DateParser.parse(date);
                            sb.append(", ").append(DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (haveArtist){
                        sb.append(artist);
                        if (haveDate) {
                            d = DateParser.parse(date);
                            sb.append(", ").append(DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        if (haveDate) {
                            d = DateParser.parse(date);
                            sb.append(DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The title is non-empty here, because the branch was entered only for a non-empty
                // title, so one space always separates it from the URI.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                text = title;
            } else {
                // Without a title, the URI is used only when it is non-empty; otherwise the text
                // stays "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string resource, even when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Launch the PlaylistManager service to load the Playlist
     * from a persisted file.
     *
     * @param maxAge The maximum age of the file to read.
     */
    private void loadPlaylist(long maxAge) {
        // A max age of 0 is what onCreate passes when a track-info dialog is showing or being
        // fetched; its normal value is 24 hours. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.action.LOAD",
                null, this, Podcast24818_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24818_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Show the standard confirm dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons and tells them apart by the which argument;
        // the cancel listener covers back-press and tapping outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The dialog must be shown on the UI thread, so the work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // Clears the pending fields first, so cancelling the progress dialog after the result has
        // arrived no longer cancels a task that has already finished.
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it makes the next showDialog(3)
                    // build a fresh dialog, which triggers a new fetch in onPrepareDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Each new track starts the dialog at the top, and the flag must be set before
                    // showDialog because onPrepareDialog fills the views only while
                    // showingTrackInfo is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores strings for onPrepareDialog; artist, album and year are set to empty, so those rows
     * are hidden and only title, stream status and description can appear.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity, so that placeholder counts the same as null:
        // the title is the item title alone and the stream section is empty.
        if (info != null && info != TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            // When a song title is known, it follows the item title after a blank line made of two
            // platform line separators.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(crlf).append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(crlf).append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(crlf).append(getString(R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(crlf).append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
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
     * Applies a repeat mode to the service and the local playlist, and stores its enum name under
     * "REPEAT_MODE" with a synchronous commit; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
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
     * True only for a non-null value that differs from lastHtml; a null value never counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Called from CacheRefreshTask's background thread, so the cache field is read once into a
     * local before use, because onStop may set it to null meanwhile.
     */
    private boolean hasCachedFile(String fileName) {
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks up the time view only if it is not cached yet; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The text is stored even when no title view exists, so it can still be saved and shown after
     * a restart.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Make sure the app will be allowed to write to external storage.
     *
     * @param opCode The code to handle after permission is granted.
     */
    private void checkStoragePermission(int opCode, final int index) {
        // The operation and index are recorded before any asynchronous step, because the dialog
        // listener and onRequestPermissionsResult both read them later.
        pendingRequestCode = opCode;
        pendingRequestType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system wants an explanation, the request waits for the user's OK in a
            // confirm dialog; the early return keeps the pending values for that answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as the permission request code,
                                        // so onRequestPermissionsResult cases 1 to 3 line up with
                                        // the operation codes.
                                        ActivityCompat.requestPermissions(Podcast24818.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        opCode);
            }
        } else {
            // With the permission already granted, the work runs at once; operation 3 maps to
            // sound type 4, so the mapping is 1 to 1, 2 to 2 and 3 to 4, the alarm.
            switch (opCode) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
            }
            // Clears the pending request so a later activity result does not replay it.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Ask the user to allow the app to modify system settings.
     *
     * @param opCode The code to handle after permission is granted.
     */
    private void requestWriteSettingsPermission(int opCode, final int index) {
        // Opens the system write-settings screen with request code 50; onActivityResult re-checks
        // the permission and continues into checkStoragePermission with the saved operation and
        // index.
        pendingRequestCode = opCode;
        pendingRequestType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Launch the Service to save the ringtone.
     *
     * @param index The playlist position.
     * @param type The type of ringtone requested.
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, then telephony for ringtones; each failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1, the ringtone, needs telephony; notification and alarm sounds
                    // still go ahead on devices without a phone.
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone service receives the item, the playlist folder and the sound
                    // type; its result is broadcast back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play the track at the index indicated.
     *
     * @param index The playlist index of the track.
     */
    private void playTrack(int index) {
        // The playlist index moves even when playback cannot start, so the list highlights the
        // selection; starting needs both an adapter item and a bound service.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Uses the service's own play action and class rather than building them here.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resumes from the position stored in the cache; a negative value means none is
                // stored, and the SEEK_TO extra is left out.
                int lastPlayed = audioCacheService.getProgress(audioItem.uri);
                if (lastPlayed >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", lastPlayed);
            }
            startService(intent);
            // Forces showStatusText to look the title view up again after playback starts.
            titleView = null;
            // startService has already started the service; binding here only gets the reference
            // when no binding exists, and serviceStartRequested is set first to keep onStart from
            // binding again.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Name of the sound type used in messages.
     *
     * @param type 1 for ringtone, 2 for notification, 4 for alarm.
     */
    private String getSoundTypeName(int type) {
        // Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound, and throws
        // IllegalArgumentException for anything else; the calls in this class pass only 1, 2 or 4.
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Ask the PlaylistManager service to expand the playlist from its sources.
     */
    private void requestPlaylistExpand() {
        // Publishes a playlist template (path, manual source, shuffle mode, repeat off, episode
        // class) through the static setter, then asks the manager to expand it from the four
        // resource arrays and save the result; completion arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24818_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24818/podcast_playlist_407387_214224_24818";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818_Episode";
        Podcast24818_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24818_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24818_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24818_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24818_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24818_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now; if the menu is not built yet, showRefreshIndicator sets a flag
        // so onCreateOptionsMenu starts it later.
        showRefreshIndicator();
    }

    /**
     * Bring a newly loaded playlist in line with the one the AudioService is playing.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's playlist does not match the activity's but is the same playlist as
        // the loaded one, the current track is carried over: the service's index is kept if the
        // loaded item there is the playing item, otherwise the playing item is searched for, first
        // by item and then by URI.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the service is at index 3 but the reloaded list has a new
                    // episode at the top, the item at index 3 no longer matches, so indexOf or
                    // indexOfUri finds it at 4 and the loaded playlist's current index becomes 4.
                    if (trackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = loadedPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(item.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index the loaded playlist cannot hold, including -1, is not applied.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // The playback state is copied even when the playlists already matched, so list
                // rows show the service's real state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each call starts a new task; only the latest one is kept in the field, which onStop cancels.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null)
            cacheRefreshTask.execute();
    }

    /**
     * Negative indexes are ignored; otherwise the episode screen opens for that index, reached
     * through an interstitial ad launcher, with the playlist handed over through the static
     * setter.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24818_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24818_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected void onPositionChanged(int groupPosition, int childPosition) {
        if (groupPosition != -1) {
            this.lastPosition = groupPosition;
        }
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24818_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Ad display depends on AdGate's answer for the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    @Override
    public void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request 50 comes from the write-settings screen: if writing is now allowed and a request is
     * pending, the storage permission step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        checkStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button handler for this class.
     * @param view The view sending the click notification.
     */
    @Override
    public void onClick(View view) {
        // Transport buttons go through the service's own actions; prev and next fall back to
        // moving the local playlist index when the service is not playing this playlist.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent play = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(play);
                    Analytics.logEvent("Podcast", "Play", "Podcast24818");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (viewId == R.id.prev) {
                // While this playlist is the one in the service, the service steps back; otherwise
                // only the local index moves and the list redraws, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previous);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time;
                // with no playlist the cycle starts from OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    } case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    } case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    } default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Group id carries the action code and item id carries the playlist index: 4 share, 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only the share entry can be added.
            if (audioCacheService != null) {
                // Items that are neither remote nor already local can be downloaded or streamed.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.hasLocalFile(item.uri)) {

                    // This branch handles remote items with no local copy in the cache; their menu
                    // depends on the cache status of the URI.
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while it is
                        // streaming.
                        boolean downloadable = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing, so a queued item can still be streamed.
                    boolean streamable = audioCacheService != null
                            && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (streamable)
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);

                    // The current track is the playlist's current index while the service holds
                    // this same playlist.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack && audioService.isPlaying())
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    // For the current track, stop appears while playing or paused and rewind
                    // appears once the position is past 0; other tracks get rewind only when a
                    // saved progress above 0 exists.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items, the menu follows the playlist's stored
                    // playbackState instead of asking the service.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current track and its state is Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing)
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for this URI.
                    if (item != null && audioCacheService.hasLocalFile(item.uri))
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the playlist index set by onCreateItemContextMenu; -1 means the item is
        // not one of those and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Share text comes from buildListeningToText, with the app name
                                // used when that text is empty.
                                String listeningTo = buildListeningToText(audioItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, initialIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog
                            // then starts the fetch, and the result replaces the progress dialog
                            // with dialog 2.
                            pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (wantsRingtone) {
                        // Ringtone-type actions need write-settings access first; once it is
                        // granted, the storage permission check runs and finally setAsSound.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (wantsNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (wantsAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 14:
                case 15: {
                    // Stream (14) and play (15) share playTrack; which one happens depends on what
                    // the service and cache do with the URI.
                    playTrack(index);
                    Analytics.logEvent("Podcast", "Play", "Podcast24818");
                    break;
                } case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this autoplay PendingIntent apart from
                            // others built for other tracks.
                            int requestCode = RequestCodes.next();
                            PendingIntent intent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (intent != null) {
                                // With the cache bound, the download starts directly; otherwise a
                                // DOWNLOAD intent carries the URI and the autoplay PendingIntent
                                // to the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(audioItem.uri,
                                            false, true, intent);
                                } else {
                                    Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            audioItem.uri);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            intent);
                                    startService(download);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24818");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                } case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as group 11 but without autoplay, through the bound service
                                // or a DOWNLOAD intent with AUTOPLAY false.
                                audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                } case 13: {
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                } case 16: {
                    // Pause and stop apply only to the current track of the playlist the service
                    // holds; the service is marked active and player type 2 before the action is
                    // sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                } case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                } case 18: {
                    // Rewinding the current track seeks the player to 0 and clears its saved
                    // progress; for any other track only the saved progress is cleared. The list
                    // redraws only when something changed.
                    boolean modified = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                } case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when it is not bound; the DELETED broadcast then reports back.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent delete = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                } default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout comes from super.onCreate, so the RecyclerView lookup below
        // depends on it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24818_activity_title);      // Set the title for the activity.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals shadow the fields; they only choose the playlist's maximum age further
        // down.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restores the track-info dialog state; a restored pending track means a fetch was in
            // progress.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the restored status text again in the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is played once the service and
            // the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A new screen never carries over a pending generic autoplay.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built synchronously from the resource arrays and shown at once.
        if (!Podcast24818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24818_track_types,
                    R.array.Podcast24818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while a track-info dialog is showing or being fetched, and
                // otherwise 24 * 3600 * 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 3600 * 1000);   // Maximum age 24 hours.
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24818/podcast_playlist_407387_214224_24818";
                Playlist.PlaylistExpander arrays = expander.fromResources(this,
                        R.array.Podcast24818_track_files,
                        R.array.Podcast24818_track_titles,
                        R.array.Podcast24818_track_descriptions,
                        R.array.Podcast24818_track_types);
                arrays.source = Playlist.PlaylistSource.MANUAL;
                arrays.shuffleMode = getPlaybackMode();
                arrays.repeatMode = Playlist.RepeatMode.OFF;
                arrays.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818_Episode";
                playlist = arrays.build();
                refreshList();
            }
        } else {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist; the expandable flag is recomputed only on a fresh start, since a restart
            // restores it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24818_track_types,
                        R.array.Podcast24818_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again for an expansion that was already running.
            if (Podcast24818_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        /* Set output for the hardware volume keys */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remembers the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while the info loads; any other id
        // goes to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alert;
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            } default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action stays visible as a toolbar icon when enabled, and is removed from the
        // menu otherwise.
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's createOptionsMenu for its own entries.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops any track-info fetch so its callback cannot post dialogs to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // Cases that leave handled false fall through to super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                // Opens the episode screen for the current track only while the service holds this
                // playlist and it has a current index; otherwise a toast says there is no current
                // track.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrent && trackIndex != -1) {
                        intent = new Intent(this, Podcast24818_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24818_PlaylistManager.setCurrentPlaylist(this.playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
                break;
            } case R.id.shuffle_mode_on: {
                break;
            } case R.id.shuffle_mode_off: {
                break;
            } case R.id.repeat_mode_off: {
                if (playlist != null){
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(mode, message);
                }
                break;
            } case R.id.repeat_mode_all: {
                if (playlist != null){
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(mode, message);
                }
                break;
            } case R.id.repeat_mode_single: {
                if (playlist != null){
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(mode, message);
                }
                break;
            } case R.id.preferences: {
                handled = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }  case R.id.share: {
                handled = true;
                String listeningTo = "";
                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder, followed by the item URI; otherwise the playlist's current item is
                // used, and finally the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, initialIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            } case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            } case R.id.refresh: {
                handled = true;
                // Saves the scroll position first so the reloaded list returns to the same place.
                saveScrollPosition();
                requestPlaylistExpand();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24818");
                break;
            }
        }

        return (handled) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        /* Try to save the scroll position. */
        saveScrollPosition();

        // Saving the scroll position on every pause keeps it current when the list is rebuilt
        // later.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the stored strings each time it is shown; each section's
        // heading, divider and text are shown together when the string is non-empty and hidden
        // together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the ScrollView has laid out its
                        // new text; scrolling earlier would be clamped against the old height.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack; live streams with new HTML use a
            // Downloader, and those without it show empty info at once.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    boolean hasNewHtml = hasNewHtml(track.uri);
                    if (hasNewHtml) {
                        pendingTrack = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(track, trackInfo);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        pendingTask = downloader;
                        downloader.execute(track.uri);
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfoDialog(track, trackInfo);
                    }
                    return;
                }
                pendingTrack = track;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfoDialog(track, trackInfo);
                    }
                };

                // Asset tracks are opened from the APK assets under the playlist folder, when one
                // is set; if opening fails, the dialog still opens with empty info.
                if (track.isAsset()) {     // Asset or raw resource.
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String filename = track.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // Example: folder "Podcast24818" and URI "ep1.mp3" open
                        // "Podcast24818/ep1.mp3".
                        if (folderName != null && !"".equals(folderName))
                            filename = folderName + "/" + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetTask.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(track, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track has its info fetched by a RemoteInfoTask from the track URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(track.uri);
                return;
            }
            // With no pending track, as after a restart that lost it, the progress dialog is
            // removed instead of waiting forever.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Show the go to current track item only while this playlist has a current track in the service.
     *
     * @param menu The menu to inspect and modify.
     * @return True to display the menu; otherwise false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the go-to-current-track item only when the service holds this playlist and the
        // playlist has a current index.
        MenuItem upon = menu.findItem(R.id.goto_current_track);

        if (upon != null) {
            boolean isCurrent = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            upon.setVisible(isCurrent && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from checkStoragePermission and map to sound types 1, 2
        // and 4; the pending request is cleared whether or not permission was granted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an expanded status triggers a new expansion
        // and a saved status reloads the file if it is under 24 hours old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24818_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);                          // Load if less than 24 hours old.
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
        // Flags that the instance is being retained for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only one pending track can be saved, so a restart resumes at most one track-info fetch.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);      // Can only save one item at once.
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called every time the activity is shown.  Sets up receivers and binders
     * to the AudioService and the AudioCacheService.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is read on every start, so changes made in PodcastPreferences
        // apply on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with a START action and BIND_AUTO_CREATE, which creates the service without a
        // separate startService call.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound; because it was started, it stays running
        // after onStop unbinds, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // Start and bind the AudioCacheService.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);

            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, audioCacheConnection, flags);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24818_cache.dat");
        }

        /* Prepare receivers. */
        if (audioCacheServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters it and
            // nulls the field, so start and stop stay paired.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        // Order in onStop: save the playlist, cancel the cache refresh, unbind audio, detach the
        // cache from the adapter, save and unbind the cache, unregister receivers, then drop view
        // references.
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes are not started at once.
        if (playlistExpandable &&
                !Podcast24818_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        /* Unbind the audio service. */
        if (serviceBound) {
            // serviceStartRequested is reset together with the binding so the next onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        /* Flush the Adapter of its cache reference. */
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache(null);
        }

        // The cache save is requested while audioCacheService still holds the reference; the
        // unbind below sets it to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        /* Unbind the audio cache service. */
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        /* Handle receivers. */
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Entry point to get the list updated after the playlist is available.
     */
    private void refreshList() {
        // Creates the adapter once with the playlist, cache and row layout; later calls swap in
        // the playlist and, when bound, the cache.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast24818)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Restores the scroll position after any playlist change so the list does not jump to the
        // top.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; paused on this same playlist, nothing
                // restarts.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns early, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the shuffle mode to apply to new Playlist objects.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // New playlists take SEQUENTIAL, the value this method returns.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads the index from the activity's own preferences under "listIndex", defaulting to 0,
        // the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Save the scroll position.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as on an empty list, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current index are stored with the scroll position in
                    // the same commit.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            // True whenever the service holds this same playlist, even if it is paused or stopped.
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Return true if we can write settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M, write-settings access needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Return whether the device has telephony.  If no telephony service is
     * available this returns true.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable, so only a device reporting
        // PHONE_TYPE_NONE blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady is set so onCreateOptionsMenu
     * starts the spinner once the menu is built; if it exists, the flag is cleared.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = refreshMenuItem == null;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status and load events redraw the rows,
     * deletions of this playlist's tracks show a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URI belongs to this playlist.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast24818.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Reacts only to the two cache files this screen uses, re-running the refresh
                    // task and redrawing the list.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24818_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast24818.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on a background thread to reconcile cache entries with the files on disk and with the
     * service's playback state, and reports whether anything changed so onPostExecute can redraw.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() { }

        @Override
        protected Boolean doInBackground(Void... args) {
            // The cache service reference is read once, as the main thread may clear the field.
            AudioCacheService audioCacheService = Podcast24818.this.audioCacheService;
            boolean modified = false;
            if (playlist != null && audioCacheService != null) {
                // Storage readability and download permission are read once per run, not once per
                // item.
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
                modified = false;
                if (audioService != null) {
                    // When the service holds another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item, so no item is treated as
                    // current.
                    boolean isItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isItemPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    String key;
                    CacheItem cacheItem;
                    boolean isCurrentItem;
                    CacheItem.CacheStatus status;
                    // The cancellation check runs on every iteration, so onStop's cancel ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            key = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(key)) {
                                cacheItem = audioCacheService.getItem(key);
                                // Entries marked available are checked again; when their file is
                                // gone or storage is unreadable, they are marked unavailable.
                                if (cacheItem.available) {                   // An assets or device file.
                                    boolean available = storageReadable && hasCachedFile(cacheItem.fileName);
                                    if (!available) {
                                        audioCacheService.setAvailable(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isAvailable = storageReadable && hasCachedFile(cacheItem.fileName);
                                    if (isAvailable) {
                                        audioCacheService.setAvailable(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }

                                status = cacheItem.status;

                                // Queued remote, non-live items restart their download when
                                // downloads are allowed.
                                if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isItemPlaying || !isCurrentItem)) {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped and its status is left as it is.
                            if (isItemPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(key, status);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; no playback
                    // statuses are changed.
                    int count = playlist.size();
                    String key;
                    CacheItem cacheItem;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            key = audioItem.uri;
                            if (audioCacheService.isCached(key)) {
                                cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.available) {                   // An assets or device file.
                                    if (storageReadable && hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && hasCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list redraws only when the task was not cancelled, something changed and the
            // view still exists.
            if (!isCancelled() && result.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A simple listener on broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns PlaylistManager results into the activity's playlist: a load or expand replaces
         * the playlist, syncs the service and refreshes the list; a missing saved file triggers an
         * expansion.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: it is true when the service has no
                // playlist or holds the same one, so it should take the new instance.
                boolean playingBeforeLoad = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly loaded playlist always starts with repeat off and the default shuffle
                // mode.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Podcast24818_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saves the loaded playlist again, which writes the result of the sync back to
                    // the file.
                    savePlaylist();

                    if (playingBeforeLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, for example one older than the max age, falls back to
                // expanding from the sources.
                requestPlaylistExpand();
            }  else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, but without a save here, since the expand request asked
                // the manager to save after expanding; the spinner stops afterwards.
                boolean playingBeforeLoad = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Podcast24818_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingBeforeLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that does not
                    // match the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error changes the screen, by stopping the spinner.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A simple listener on broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist, so another screen's
         * playback never changes this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                    int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and time text only while a seek bar is
                    // attached.
                    if (seekBar != null) {
                        int trackPosition = intent.getIntExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(formatTime(trackPosition));
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the title text with the message.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

}
