/*
 * Drives a podcast episode list screen: it shows a playlist in a RecyclerView, sends play, pause,
 * stop, seek and download requests as intents to a bound audio service and a bound audio cache
 * service, and mirrors their state back into the rows. The playlist is either built at once from
 * resource arrays or loaded or expanded by a separate playlist manager service, whose results
 * arrive as local broadcasts, replace the playlist field and are reconciled with the service's own
 * playlist in syncWithService. Both services are bound and four local receivers registered in
 * onStart, and all of them are released in onStop, so callbacks must cope with audioService,
 * audioCache and cached views being null. A background CacheSyncTask reconciles cache entries with
 * files on disk and with playback state after each bind or cache load. Track info is fetched by a
 * task started from onPrepareDialog and shown in a managed dialog whose fields are saved and
 * restored across recreation.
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
 * Implements the transport button click listener and the adapter's item click, context menu and
 * cache callbacks, which is why refreshList passes this activity to the adapter three times.
 */
public class Podcast39496
    extends AndromoActivity
    implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Set up in onCreate and read by most callbacks without a null check; the adapter on it is
     * created lazily by refreshList, so getAdapter() can return null until the first playlist is
     * ready.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int pendingIndex;

    /**
     * The list's current playlist. It is replaced wholesale when the playlist manager broadcasts a
     * load or an expansion, and may be swapped for the service's own instance on bind so that list
     * and service share one current index and playback state.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private Toast toast = null;

    /**
     * Obtained through the binder's serviceRef in audioConnection; null before the first bind and
     * set to null again in onDestroy, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
     * once, either when the audio service connects or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * audioBound is set on connect and cleared on unbind or disconnect; audioBindRequested keeps
     * onStart from binding a second time while a connection is still pending. The cache pair below
     * follows the same rule.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Track info dialog state. showingTrackInfo and gettingTrackInfo survive recreation through
     * onSaveInstanceState, gettingTrackInfo names the item whose info the progress dialog fetches
     * when onPrepareDialog runs, and trackInfoTask is the running fetch so that cancel and
     * onDestroy can stop it.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    AudioItem gettingTrackInfo;
    String trackInfoTitle;
    String trackInfoDescription;

    /**
     * Last text put in the track title view by setTrackTitle, saved as StatusText so onCreate can
     * show it again after recreation.
     */
    private String statusText;

    private SeekBar seekBar;

    private TextView timeCurrent;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * showRefreshProgress remembers a request to show the refresh spinner made before that menu
     * item existed.
     */
    private boolean needRefreshAction;
    private boolean showRefreshProgress;
    private MenuItem refreshItem;

    /**
     * Refreshed from the preferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Static, so every instance of this screen shares it; shouldShowAds asks it with the fixed key
     * "none".
     */
    private static AdGate adGate = new AdGate();

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39496_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs each time a managed dialog is about to be shown, including after recreation. For the
     * track info dialog it fills the inflated view from the trackInfo fields; for the progress
     * dialog it is where the fetch for gettingTrackInfo actually starts, so showing that dialog is
     * what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // trackInfoView is set only in onCreateDialog, so nothing is filled until that dialog
            // has been built once. Each optional section below has a heading, a separator line and
            // a text view, shown together only when its value is non-empty and hidden together
            // with GONE otherwise, so no empty gap is left.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title falls back to the placeholder string rather than
                    // leaving the title blank.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                // The shoutcast section carries the server status block built in showTrackInfo and
                // is left empty, hence hidden, for items that are not live streams.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the text was just set and the ScrollView
                        // has not been laid out yet, so an immediate scrollTo would be clamped;
                        // trackInfoScrollY is the saved offset after rotation and 0 for a fresh
                        // fetch.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // The item comes from the field set by onContextItemSelected or restored in onCreate,
            // so a progress dialog restored after rotation restarts the fetch for the same item.
            AudioItem itemArg = gettingTrackInfo;
            if (itemArg != null) {
                // Live streams get server status instead of tag metadata. A URL equal to
                // lastBadHtml is not fetched again and the dialog opens at once with empty info,
                // so a page that once failed to parse is not requested on every attempt.
                if (itemArg.type.isLiveStream()) {
                    String requestedTrackUrl = itemArg.uri;
                    if (isNewBadHtml(requestedTrackUrl)) {
                        gettingTrackInfo = itemArg;
                        final AudioItem item = itemArg;
                        Downloader.DownloadListener2 listener = new Downloader.DownloadListener2() {
                            @Override
                            public void onError(String uri, int errorCode) {
                                // Only a page that fails to parse marks the URL as bad. A page
                                // that can't be had shows empty info but allows a retry.
                                if (errorCode == Downloader.ERROR_PAGE) {
                                    lastBadHtml = item.uri;
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Stored in trackInfoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it; its result reaches showTrackInfo, which posts
                        // the UI work back to the main thread.
                        Downloader downloadTask = new Downloader(listener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(requestedTrackUrl);
                    } else {
                        TrackInfo2 info = TrackInfo2.empty();
                        showTrackInfo(itemArg, info);
                    }
                } else {
                    gettingTrackInfo = itemArg;
                    final AudioItem item = itemArg;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 res) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            if (res != null) {
                                String value = res.getSongTitle();
                                // The song title from the metadata wins; when it is null or empty
                                // the playlist item's own title is used.
                                trackInfoTitle = value != null && value.length() > 0 ? value : item.title;
                                value = res.artist;
                                if (value != null && value.length() > 0) {
                                    trackInfoArtist = value;
                                }
                                value = res.album;
                                if (value != null && value.length() > 0) {
                                    trackInfoAlbum = value;
                                }
                                value = res.year;
                                if (value != null && value.length() > 0) {
                                    // The raw year text is parsed into a Date and formatted with
                                    // DATE_FORMAT_FOR_METADATA in the user's locale.
                                    Date date = DateParser.parse(value);
                                    trackInfoYear = DateUtils.formatDateTime(Podcast39496.this, date.getTime(), DATE_FORMAT_FOR_METADATA);
                                }
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            // A new fetch always opens at the top of the description; only a
                            // restored dialog uses a saved scroll offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            setTrackTitle(item.uri);
                        }
                    };
                    TrackInfoTask infoTask;
                    // Bundled assets are opened as file descriptors from the application package;
                    // remote items hand their URI to RemoteInfoTask instead.
                    if (itemArg.isAsset()) {
                        infoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        try {
                            String filename = itemArg.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullFilename;
                            // When the playlist names an asset folder the file is looked up inside
                            // it, so folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                            // empty folder, or no playlist, uses the uri as it is.
                            if (folder != null && ! "".equals(folder)) {
                                fullFilename = folder + "/" + filename;
                            } else {
                                fullFilename = filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fullFilename);
                            infoTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened no task runs, so the fields are
                            // cleared and the progress dialog is removed in a posted runnable,
                            // after this prepare call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackTitle(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        infoTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(itemArg.uri);
                    }
                }
            } else {
                // With no item to fetch there is nothing to wait for, so the progress dialog is
                // removed in a posted runnable once this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Builds each of the two managed dialogs once per id; later showDialog calls reuse the
     * instance and only onPrepareDialog runs again, until removeDialog discards it. Any other id
     * goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog trackInfoDialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface d, int which) {
                                               // Closing by OK or by cancel clears
                                               // showingTrackInfo, so the dialog is neither saved
                                               // as open nor reopened after recreation.
                                               showingTrackInfo = false;
                                           }
                                       })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            trackInfoDialog = new ProgressDialog(this);
            dialog = trackInfoDialog;
            trackInfoDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoDialog.setIndeterminate(true);
            // Backing out of the progress dialog cancels the running fetch and removes the dialog,
            // so the next request builds a fresh one and onPrepareDialog starts a new fetch. With
            // no task running the dialog is simply dismissed.
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        Podcast39496.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Receives a live stream's status result, possibly off the main thread, and posts all UI work
     * to the handler. The task fields are cleared at once, so the fetch counts as finished even
     * before the posted runnable runs.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // TrackInfo2.empty() is compared by identity, so the shared empty instance and
                // null both take the plain path that shows only the item title and no status
                // block.
                if (result != null && result != TrackInfo2.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // A non-empty song title is appended after a blank line: item title
                        // "Radio" and song "Hymn" give "Radio", an empty line, then "Hymn".
                        trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The status block is five lines joined by the platform line separator: online
                    // or offline, current and unique listeners, peak listeners, maximum listeners
                    // and bitrate, each from a formatted string resource.
                    String statusText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    statusText += separator;
                    statusText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                    statusText += separator;
                    statusText += getString(R.string.metadata_peak_listeners, result.peakListeners);
                    statusText += separator;
                    statusText += getString(R.string.metadata_max_listeners, result.maxListeners);
                    statusText += separator;
                    statusText += getString(R.string.metadata_bitrate, result.bitrate);
                    trackInfoShoutcast = statusText;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream results carry no tag fields here, so artist, album and year are blanked
                // and onPrepareDialog hides their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                setTrackTitle(item.uri);
            }
        });
    }

    int fallbackId = -1;

    /**
     * Created on the main thread with the activity, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * Each run flips the current-time label between visible and invisible; how often it runs is up
     * to BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrent != null) {
                    timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * When false, the download entries are left out of the item context menu; being static, the
     * switch is shared by every instance.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Copies the service's position into the seek bar and time label and, while playback
     * continues, posts itself on the seek bar again one second later, so it stops by itself once
     * playback ends or the seek bar reference is dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 from the service has no time to show, so the label
                        // reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            if (timeCurrent == null) {
                                timeCurrent = (TextView) findViewById(R.id.time_current);
                            }
                            if (timeCurrent != null) {
                                String position_text = TimeFormatter.format(position);
                                timeCurrent.setText(position_text);
                            }
                        } else {
                            seekBar.setProgress(position);
                            if (timeCurrent == null) {
                                timeCurrent = (TextView) findViewById(R.id.time_current);
                            }
                            if (timeCurrent != null) {
                                timeCurrent.setText("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            // check the position again every second
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };

    private TextView trackTitleView;

    /**
     * URL of the last live stream whose page failed to parse. It is written from the download
     * listener's callback, hence volatile, and saved in the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and formatted
     * year exist in parentheses, then the item URI, all placed in the listening_to string. For
     * title "Hope", album "Talks", artist "Choir" and no year it yields "Hope (Talks, Choir) "
     * followed by the URI. With no title only the URI is used, and a null item gives an empty name
     * inside the same string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of the three fields is non-empty,
                // and commas go only between fields that are present, so artist and year without
                // album give "(artist, year)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String formattedDate = DateUtils.formatDateTime(Podcast39496.this, date.getTime(), DATE_FORMAT_FOR_METADATA);
                            title += ", " + formattedDate;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String formattedDate = DateUtils.formatDateTime(Podcast39496.this, date.getTime(), DATE_FORMAT_FOR_METADATA);
                            title += ", " + formattedDate;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        String formattedDate = DateUtils.formatDateTime(Podcast39496.this, date.getTime(), DATE_FORMAT_FOR_METADATA);
                        title += formattedDate;
                    }
                    title += ")";
                }
                // title is non-empty here, so a space always separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                nowPlaying = title;
            } else {
                String nowPlayingText = item.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True for any non-null URL other than the last one that failed to parse; a null URL is never
     * fetched.
     */
    private boolean isNewBadHtml(String result) {
        return result != null && ! result.equals(lastBadHtml);
    }

    /**
     * statusText is stored before the view is touched, so the text survives recreation even when
     * the view is missing; the view is looked up lazily and cached, and callers null the cache
     * when the layout may have changed.
     */
    private void setTrackTitle(String track) {
        statusText = track;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Asks the playlist manager service to load the saved user playlist file; the outcome comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age is
     * passed through unchanged: one day from onRestart, one day or 0 from onCreate.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.LOAD", null, this, Podcast39496_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", USER_PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is not put in the intent; it goes through the manager's static current-playlist
     * slot, which is set before the service is started so the save picks up this instance.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.SAVE", null, this, Podcast39496_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", USER_PLAYLIST_FILENAME);
        Podcast39496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Remembers which sound type and track wait on the system write-settings permission and asks
     * the user first. Confirming opens the system screen for this package; its result returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS, which retries requestRingtoneSet with the
     * stored values. Declining or cancelling resets both pending values to -1.
     */
    private void requestWriteSettings(final int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                      startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingType = -1;
                                      pendingTrack = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingType = -1;
                                  pendingTrack = -1;
                              }
                          });
    }

    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The type doubles as the permission request code, so onRequestPermissionsResult can tell from
     * the code which sound to set, while the track waits in pendingTrack. When a rationale is due
     * the user is asked first; otherwise the system prompt appears at once.
     */
    private void requestRingtoneSet(final int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Podcast39496.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingType);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingType = -1;
                                              pendingTrack = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingType = -1;
                                          pendingTrack = -1;
                                      }
                                  });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already held: act now. Any type other than the three control groups does
        // nothing but still clears the pending values.
        switch (type) {
        case GROUP_CONTROL_RINGTONE:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case GROUP_CONTROL_NOTIFICATION:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case GROUP_CONTROL_ALARM:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing with back reaches the cancel listener
     * instead.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        int positiveStringId = android.R.string.ok;
        int negativeStringId = android.R.string.cancel;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(description);
        builder.setPositiveButton(positiveStringId, callback);
        builder.setNegativeButton(negativeStringId, callback);
        builder.setOnCancelListener(cancelCallback);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Feature switches for the context and options menus; the ringtone, notification and alarm
     * cases in onContextItemSelected act only when their switch is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Before Android 6.0 there is no runtime write-settings check, so writing counts as allowed;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Invoked when one of the views gets clicked.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.play:
            if (audioService == null) {
                return;
            }
            // The service is given this playlist before the play request so that play switches it
            // to this list; with no playlist the index sent is 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            startService(playIntent);
            Analytics.logEvent("Podcast", "Play", "Podcast39496");
            break;
        case R.id.pause:
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            break;
        case R.id.stop:
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
        case R.id.prev:
            // When the service is playing this playlist the step goes through the service so
            // playback follows; otherwise only the list's own current index moves and the rows are
            // redrawn, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            break;
        case R.id.indicator_repeat:
            // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast naming the new mode; with no playlist the cycle starts from OFF, so the
            // tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String newStatus = null;
            switch (repeat) {
            case OFF:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                newStatus = getString(R.string.repeating_current_song);
                setRepeatMode(repeat, newStatus);
                break;
            case ONE_TRACK:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                newStatus = getString(R.string.repeating_all_songs);
                setRepeatMode(repeat, newStatus);
                break;
            case ALL_TRACKS:
                repeat = Playlist.RepeatMode.OFF;
                newStatus = getString(R.string.repeat_is_off);
                setRepeatMode(repeat, newStatus);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * with commit, which writes synchronously. A null or empty message skips the toast; otherwise
     * one toast instance is reused, so rapid taps replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a change made on the preferences screen takes effect when the
        // user returns.
        playMode = PodcastPreferences.getPlayMode(this);
        // Binds with auto-create using the START action and player type 2; onStop unbinds and
        // resets both flags so the next onStart binds again.
        if (! audioBound && ! audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after this activity
        // unbinds. When it is already bound, the cache files are selected and merged again instead
        // of binding a second time.
        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.selectCache(MUSIC_CACHE_FILENAME);
            audioCache.loadAndMerge(USER_CACHE_FILENAME);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so onStart never registers one twice. All four go through the local broadcast
        // manager, so only broadcasts sent inside this app reach them.
        if (cacheReceiver == null) {
            // set up receiver for broadcasts from AudioCacheService
            IntentFilter filter = new IntentFilter();
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            // set up receiver for broadcasts from AudioService
            IntentFilter filter = new IntentFilter();
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in 
     * onCreate() or onRestoreInstanceState() (the Bundle populated by this method will be passed to both).
     * @param savedInstanceState The data most recently supplied in onSaveInstanceState().
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last known offset is not written at all. Every key stored here is read back in
        // onCreate under exactly the same name, including LastBad7Html.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Invoked when an item in the Activity list is clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the list's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        Intent childIntent;
        // Opens the episode screen for the tapped row. The playlist travels through the manager's
        // static slot rather than the intent, the launch goes through the interstitial ad loader
        // via IntentLauncher, and CLEAR_TOP reuses an episode screen already on the back stack.
        childIntent = new Intent(this, Podcast39496_Episode.class);
        childIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        childIntent.putExtra("TRACK_INDEX", position);
        Podcast39496_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, childIntent));
    }

    @Override
    protected final void onPositionChanged(int newIndex, int oldIndex) {
        // A -1 index is ignored so the last real position is kept.
        if (newIndex != -1) {
            pendingIndex = newIndex;
        }
    }

    /**
     * Invoked when the context menu for a list item is created.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu for one row: each entry's item id is the row position and its group id
        // names the action, and onContextItemSelected reads both back. Nothing is added for a
        // missing playlist or invalid index, and while the cache service is unbound only the share
        // entry can appear.
        Playlist playlistLocal = playlist;
        if (playlistLocal == null || ! playlistLocal.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlistLocal.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCache != null) {
            boolean playItem;
            // This branch is for remote downloadable items that have no local file yet; local
            // files, assets and items already on the device take the else branch with play and
            // delete controls.
            if (item != null && item.isDownloadable() && ! item.isLocalFile() && ! audioCache.hasLocalFile(item.uri)) {
                // the item is downloadable and does not have a local file
                if (showDownloadOptions) {
                    String uri = item.uri;
                    boolean downloadAvailable = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(uri);
                        // Download is offered in any status except QUEUED, DOWNLOADING, DOWNLOADED
                        // and PLAYING; download-and-play is also withheld while the item is
                        // STREAMING.
                        downloadAvailable = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (downloadAvailable) {
                        if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                boolean downloading = audioCache != null && audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (downloading) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                String itemUri = item.uri;
                boolean streamingAvailable = false;
                if (audioCache != null) {
                    CacheItem.CacheStatus status = audioCache.getStatus(itemUri);
                    // Stream is offered in any status except STREAMING, DOWNLOADING, DOWNLOADED
                    // and PLAYING.
                    streamingAvailable = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                }
                if (streamingAvailable) {
                    menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // playItem holds only when the service holds this same playlist and this row is
                // its current index; pause, stop and the service-side rewind depend on it.
                playItem = audioService != null && playlistLocal.matches(audioService.getPlaylist()) && playlistLocal.isCurrentIndex(position);
                if (playItem && audioService.isPlaying()) {
                    menu.add(GROUP_CONTROL_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (playItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_CONTROL_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_CONTROL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.uri) > 0) {
                    menu.add(GROUP_CONTROL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // controls for all other items
                playItem = audioService != null && playlistLocal.matches(audioService.getPlaylist()) && playlistLocal.isCurrentIndex(position);
                // Here the state comes from the playlist's own playbackState. Play shows unless
                // this row is current and Playing, pause shows while Playing or Preparing, and
                // stop shows in any state but Stopped.
                AudioService.PlaybackState state = playlistLocal.playbackState;
                if (! playItem || state != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_CONTROL_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (playItem) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_CONTROL_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_CONTROL_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_CONTROL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.uri) > 0) {
                    menu.add(GROUP_CONTROL_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache has a local file for the item.
                if (item != null && audioCache.hasLocalFile(item.uri)) {
                    menu.add(GROUP_CONTROL_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (contextShareEnabled) {
            menu.add(GROUP_CONTROL_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for context menu entries. The first three also serve as permission request codes
     * in requestRingtoneSet and onRequestPermissionsResult, so any other request code passed to
     * the superclass must avoid the values 1 to 3.
     */
    private static final int GROUP_CONTROL_RINGTONE = 1;
    private static final int GROUP_CONTROL_NOTIFICATION = 2;
    private static final int GROUP_CONTROL_ALARM = 3;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_CONTROL_PLAY = 15;
    private static final int GROUP_CONTROL_PAUSE = 16;
    private static final int GROUP_CONTROL_STOP = 17;
    private static final int GROUP_CONTROL_REWIND = 18;
    private static final int GROUP_CONTROL_DELETE = 19;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CONTROL_SHARE = 4;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grant array, as delivered when the prompt is interrupted, counts as denied.
        // Only codes 1 to 3 are handled here; others go to the superclass, and the pending values
        // are cleared in every case.
        boolean permissionsSatisfied = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
        case GROUP_CONTROL_RINGTONE:
            if (permissionsSatisfied) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case GROUP_CONTROL_NOTIFICATION:
            if (permissionsSatisfied) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case GROUP_CONTROL_ALARM:
            if (permissionsSatisfied) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_WRITE_SETTINGS is handled, and canWriteSettings is checked again instead of
        // the result code. If writing is now allowed and a request is pending, requestRingtoneSet
        // runs with the stored type and track; otherwise the pending values are cleared.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestRingtoneSet(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the currently selected item.
        final int position = item.getItemId();
        // Item ids carry the list row set in onCreateItemContextMenu; -1 marks an entry that
        // belongs to no row and is left to the superclass.
        if (position == -1) {
            // no child item selected
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case GROUP_TRACK_INFO: {
            if (playlist != null) {
                AudioItem itemArg = playlist.getItem(position);
                if (itemArg != null) {
                    // Only the item is stored and the progress dialog shown; onPrepareDialog then
                    // starts the fetch for gettingTrackInfo.
                    gettingTrackInfo = itemArg;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        case GROUP_STREAM:
        case GROUP_CONTROL_PLAY:
            playTrack(position);
            Analytics.logEvent("Podcast", "Play", "Podcast39496");
            break;
        case GROUP_CONTROL_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so a menu left over for another row does nothing.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case GROUP_CONTROL_STOP:
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        case GROUP_CONTROL_REWIND:
            // On the playing track the service seeks to 0 and the cached position is cleared; on
            // any other row only the cached position is cleared, so the next playTrack sends
            // SEEK_TO 0. The rows are redrawn only when something was reset.
            if (audioService != null && playlist != null) {
                boolean rewound = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(position), 0);
                    }
                    rewound = true;
                } else if (audioCache != null) {
                    audioCache.setProgress(playlist.getUri(position), 0);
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
        case GROUP_CONTROL_DELETE: {
            if (playlist != null) {
                AudioItem itemToDelete = playlist.getItem(position);
                if (itemToDelete != null) {
                    // Without a bound cache service the same deletion is sent as a DELETE intent
                    // to the cache service; the list hears of the result through the DELETED
                    // broadcast.
                    if (audioCache != null) {
                        audioCache.deleteItem(itemToDelete.uri);
                    } else {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", itemToDelete.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        case GROUP_DOWNLOAD_AND_PLAY: {
            boolean started = false;
            if (playlist != null) {
                AudioItem itemArg = playlist.getItem(position);
                // Only downloadable items that are not live streams are downloaded.
                if (itemArg != null && itemArg.isDownloadable() && ! itemArg.type.isLiveStream()) {
                    // A fresh request code keeps this PendingIntent distinct from other pending
                    // play requests; it goes to the cache together with the autoplay flag,
                    // directly or as intent extras when the cache is not bound.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, itemArg.title, requestCode);
                    if (playIntent != null) {
                        if (audioCache != null) {
                            audioCache.startDownloadWithAutoplay(itemArg.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", itemArg.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        started = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Only a request that was actually sent is logged.
            if (started) {
                Analytics.logEvent("Podcast", "Play", "Podcast39496");
            }
            break;
        }
        case GROUP_DOWNLOAD: {
            if (playlist != null) {
                AudioItem itemArg = playlist.getItem(position);
                if (itemArg != null && itemArg.isDownloadable() && ! itemArg.type.isLiveStream()) {
                    if (audioCache != null) {
                        audioCache.startDownload(itemArg.uri, false);
                    } else {
                        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", itemArg.uri);
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(startIntent);
                    }
                }
            }
            break;
        }
        case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCache != null) {
                AudioItem itemToCancel = playlist.getItem(position);
                if (itemToCancel != null) {
                    audioCache.cancelDownload(itemToCancel.uri);
                }
            }
            break;
        case GROUP_CONTROL_SHARE:
            if (contextShareEnabled) {
                // Shares the formatted now-playing text for the chosen row with any app that
                // accepts plain text; a missing playlist or item shows a toast instead.
                Intent childIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String messageText = formatNowPlaying(audioItem);
                        if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
                        }
                        childIntent = new Intent(Intent.ACTION_SEND);
                        childIntent.setType("text/plain");
                        childIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (childIntent != null) {
                    startActivity(childIntent);
                }
            }
            break;
        case GROUP_CONTROL_RINGTONE:
            // The ringtone, notification and alarm cases act only when their switch is on; without
            // write-settings permission they first go through requestWriteSettings, which resumes
            // the request after the settings screen.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(GROUP_CONTROL_RINGTONE, position);
                } else {
                    requestWriteSettings(GROUP_CONTROL_RINGTONE, position);
                }
            }
            break;
        case GROUP_CONTROL_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(GROUP_CONTROL_NOTIFICATION, position);
                } else {
                    requestWriteSettings(GROUP_CONTROL_NOTIFICATION, position);
                }
            }
            break;
        case GROUP_CONTROL_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(GROUP_CONTROL_ALARM, position);
                } else {
                    requestWriteSettings(GROUP_CONTROL_ALARM, position);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device reports a phone
     * radio; each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlistArg = playlist;
            if (playlistArg != null) {
                AudioItem itemToSet = playlistArg.isValidIndex(trackIndex) ? playlistArg.getItem(trackIndex) : null;
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isMobileNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlistArg.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers may pass only these three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int messageId;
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and sends a PLAY
     * request. The item comes from the adapter, so nothing plays until refreshList has installed
     * one; an unknown index returns after only moving the playlist index.
     */
    private void playTrack(int index) {
        Playlist playlistArg = playlist;
        if (playlistArg != null) {
            playlistArg.setCurrentIndex(index);
        }
        RecyclerView recyclerView = this.recyclerView;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlistArg);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCache != null) {
                String uri = item.uri;
                int progress = audioCache.getProgress(uri);
                // A saved cache position of 0 or more is sent as SEEK_TO, so play resumes where
                // the item was left off and a rewound item starts from the beginning.
                if (progress >= 0) {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Forces setTrackTitle to look the view up again next time.
            trackTitleView = null;
            // Binding with the play intent covers a lost connection; audioBindRequested keeps
            // onStart from issuing a second bind meanwhile.
            if (! audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39496_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // jobPending is true when a track info dialog was open or a fetch was in flight when state
        // was saved; the playlist load below then passes a max age of 0 instead of one day.
        boolean jobPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = jobPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                jobPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Obtain intent used to start this activity (if any).
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager service is already loading or expanding, no new request is sent; its
        // result broadcast reaches the receivers registered in onStart.
        if (! Podcast39496_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file and gets a refresh action.
            // Otherwise the playlist is built at once from the resource arrays of files, titles,
            // descriptions and types, with repeat off, and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39496_track_types,
                    R.array.Podcast39496_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(! showingTrackInfo && ! jobPending ? ONE_DAY_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast39496/podcast_playlist_407387_214224_39496";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast39496_track_files, R.array.Podcast39496_track_titles,
                R.array.Podcast39496_track_descriptions, R.array.Podcast39496_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the values restored from
            // the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39496_track_types,
                R.array.Podcast39496_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast39496_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You should place your menu items in to menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when enabled and removed otherwise. The refresh item
        // is kept only when needRefreshAction is set, and a spinner requested before the menu
        // existed starts now through showRefreshProgress.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this playlist and it has a current
        // index, the same test onOptionsItemSelected applies.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            Playlist playlistArg = playlist;
            boolean visible = false;
            if (playlistArg != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                int playlistArgCurrentIndex = playlist.getCurrentIndex();
                if (matches && playlistArgCurrentIndex != -1) {
                    visible = true;
                }
            }
            gotoCurrent.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause so refreshList can scroll back to
        // it.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Invoked when the user selects an item from the Menu.
     * @param item the Menu entry which was selected
     *
     * @return true if the Menu item was legit (and we consumed it), false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that open a screen set optionsIntent, which is started at the end and marks the
        // item handled; ids handled nowhere fall through to the superclass. The repeat items pass
        // a null message, so no toast appears.
        boolean handled = false;
        Intent optionsIntent = null;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off: {
            break;
        }
        case R.id.shuffle_mode_on: {
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.preferences:
            // start the Preferences activity
            optionsIntent = new Intent(this, PodcastPreferences.class);
            break;
        case R.id.share: {
            String messageText = "";
            // While the service is active the text uses its now-playing text, unless that is empty
            // or the no_track placeholder, followed by the current item's URI; otherwise it comes
            // from the playlist's current item through formatNowPlaying. An empty result falls
            // back to the app name.
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                    messageText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    String trackUri = audioItem.uri;
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += trackUri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = formatNowPlaying(playlist.getCurrentItem());
                }
            }

            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
            }

            optionsIntent = new Intent(Intent.ACTION_SEND);
            optionsIntent.setType("text/plain");
            optionsIntent.putExtra(Intent.EXTRA_TEXT, messageText);
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // reload playlist from scratch
            saveScrollPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast39496");
            handled = true;
            break;
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isValidTrack = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isValidTrack && currentIndex != -1) {
                    Intent soundboardIntent = new Intent(this, Podcast39496_Episode.class);
                    soundboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    soundboardIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast39496_PlaylistManager.setCurrentPlaylist(playlist);
                    optionsIntent = soundboardIntent;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        default:
            break;
        }
        if (optionsIntent != null) {
            startActivity(optionsIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Releases what onStart set up. An expandable playlist is saved unless the manager is
        // already saving or expanding. The cache save request goes out while audioCache is still
        // set, before the cache is unbound and the field nulled. Receivers are unregistered and
        // cached views dropped so the next start looks them up again.
        super.onStop();
        if (playlistExpandable) {
            if (! Podcast39496_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }
        // Cancelling stops the sync loop at its next item, since the loop checks isCancelled, and
        // suppresses its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops its cache reference because the cache service is about to be
            // unbound.
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCache);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        stopRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable playlist is refreshed according to the manager's
        // stored status: EXPANDED triggers a fresh expansion and SAVED a reload with a one-day max
        // age; any other status changes nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast39496_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained for a configuration change and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * this one; transport controls and service broadcasts use it to decide whether they concern
     * this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Any device that reports a phone type counts as mobile, and a missing telephony service also
     * returns true; only PHONE_TYPE_NONE gives false.
     */
    private boolean isMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state passes; a read-only mount reports a different state and fails
     * the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Status changes redraw the list, a deletion of an item in this playlist shows a toast, a load
     * of either cache file starts a CacheSyncTask and redraws, and an error with a non-empty
     * message is shown as a toast. CANCELLED broadcasts lead to no action.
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
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(deletedUri) != -1) {
                    Toast.makeText(Podcast39496.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache was loaded, so refresh the view to display cached items that are available
                String path = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects and merges trigger a sync; loads of
                // any other cache file are ignored.
                if (path != null && (path.equals(MUSIC_CACHE_FILENAME)
                                     || path.equals(USER_CACHE_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (! "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39496.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is not playing this playlist, so playback
     * started elsewhere never touches this list. State changes redraw the rows, position changes
     * move the seek bar and time label, and an error message replaces the track title; track and
     * now-playing text changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Refresh the list for the new state.
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrent == null) {
                        timeCurrent = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        String position_text = TimeFormatter.format(position);
                        timeCurrent.setText(position_text);
                    }
                    return;
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (! "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded from disk
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF and shuffle taken from getShuffleMode, then
                // syncWithService carries over the service's index and state before the list is
                // redrawn.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39496_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    // write playlist back to save current index and repeat/shuffle settings
                    requestPlaylistSave();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // can't load playlist from disk, so expand from resources
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, because expandPlaylist
                // asked the manager to save after expanding, and the refresh spinner stops either
                // way.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39496_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if (! "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws for any unknown
                // name. Only ERROR_EXPANDING is acted on, by stopping the spinner.
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Installs the adapter the first time, with this activity as its click, context menu and cache
     * listener, or swaps in the current playlist and, when bound, the cache. It then restores the
     * saved scroll row and, once the service is bound, carries out any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast39496));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCache != null) {
                    playlistAdapter.setCache(audioCache);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "the service is stopped, or it is
                // paused on a different playlist". Either way autoPlayTrack is reset to -1 just
                // below, so an autoplay request from the launching intent is tried at most once.
                if (audioService.isStopped() || audioService.isPaused() && ! playThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a track from the intent, autoPlayPending asks for track 0 under the same
                // stopped-or-paused-elsewhere rule, and the flag is cleared afterwards.
                if (! autoPlayPending) {
                    return;
                }
                boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! playThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Carries the current index and playback state of the service's playlist over to a newly loaded one
     * and hands it to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field just before calling, so this
                // compares the service's list with the new one; when they already match, the
                // current index is left alone.
                if (! servicePlaylist.matches((Object) playlist)) {
                    // A new list that is a different playlist altogether ends the method without
                    // touching the service, so the service keeps its own list and state.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's current index and keeps it when the new list holds
                    // the same item there; otherwise the service's current item is searched with
                    // indexOf, then by URI. Example: the service is on index 3 but the reloaded
                    // list moved that episode to 5, so getItem(3) differs and the search finds 5.
                    // If nothing is found the index stays -1 and the new list's index is not
                    // changed.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The service's playback state is copied even when the lists already matched, so
                // the rows show the right play state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Wraps buildPlayIntent in a PendingIntent for the audio service. The caller supplies the
     * request code, because PendingIntents with equal intents and the same code are shared, and a
     * shared one would carry another request's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestId) {
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                // use mode from playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // use mode from audio service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // default to sequential because we have no source
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds a PLAY request naming the track, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix and an optional non-empty title. It also carries a
     * PendingIntent that asks the playlist manager to load the user playlist file, under a fresh
     * request code of its own.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        final String action = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY";
        Class<?> service = AudioService.class;
        Intent intent = new Intent(action, null, context, service);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39496_PlaylistManager.getActionPrefix());
        if (trackTitle != null && ! trackTitle.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        Intent playlistLoadIntent = Podcast39496_PlaylistManager.createLoadIntent(context, USER_PLAYLIST_FILENAME);
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's private preferences, or to the
     * top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when the layout manager reports -1 because no row
     * is fully visible, together with the playlist's playback state name and current index; commit
     * writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // A non-empty service playlist that matches this one replaces the local instance,
                // so list and service share index and state; an empty or missing service playlist
                // is given this one instead, and a different non-empty one is left alone. A sync
                // then runs and any pending autoplay fires, the intent's track first, else track
                // 0. None of this happens before the playlist exists; refreshList covers autoplay
                // then.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                audioBound = true;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(isAudioEnabled());
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(isAudioEnabled());
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared, which lets playTrack bind again.
                audioBound = false;
            }
        };

    /**
     * Runs on a worker thread; it reads audioCache once and playlist and audioService directly from
     * the activity. It is started from both service connections and from the cache LOADED broadcast.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCache = Podcast39496.this.audioCache;
            Playlist playlistLocal = playlist;
            // updated records whether any cache entry was written, which decides the redraw in
            // onPostExecute.
            boolean updated = false;
            if (playlistLocal != null && audioCache != null) {
                // A single pass over the playlist brings the cache entries up to date
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                // The result of isDownloadAllowed gates resuming QUEUED downloads below.
                boolean onWifi = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used for the
                    // comparison and playThisPlaylist is false, so no row is treated as the
                    // service's current track.
                    AudioItem currentItem = playThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCache.isCached(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                // An entry marked available whose file is missing, or whose file
                                // cannot be checked because storage is unmounted or fileName is
                                // empty, is marked unavailable. Example: fileName is set but
                                // getFilePath names no existing file, so downloaded stays false
                                // and setAvailable(uri, false) runs.
                                if (cacheItem.available) {
                                    boolean downloaded = false;
                                    if (storageMounted && audioCache != null) {
                                        String cacheKey = cacheItem.fileName;
                                        if (cacheKey != null && cacheKey.length() > 0) {
                                            File file = new File(audioCache.getFilePath(cacheKey));
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (! downloaded) {
                                        audioCache.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (storageMounted && audioCache != null) {
                                        String cacheKey = cacheItem.fileName;
                                        if (cacheKey != null && cacheKey.length() > 0) {
                                            File file = new File(audioCache.getFilePath(cacheKey));
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        audioCache.setAvailable(uri, true);
                                    } else {
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED downloads resume only when downloads are allowed and the
                                // item is downloadable and not a live stream; an entry still
                                // flagged PLAYING or STREAMING that is not the service's current
                                // track is set to STOPPED.
                                if (onWifi && status == CacheItem.CacheStatus.QUEUED) {
                                    // Resume queued downloads
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        audioCache.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (! playThisPlaylist || ! isCurrentItem)) {
                                    // The item is marked as playing in cache but is not playing in the audio service.
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry always takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // state leaves the entry as it is.
                            if (playThisPlaylist && isCurrentItem) {
                                // Mark the current item with the service's playback status.
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    CacheItem.CacheStatus status = streaming
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                                    audioCache.setStatus(uri, status);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same as above, but without an audio service there is no playback status to apply
                    int playlistSize = playlist.size();
                    // Without a service there is no current track, so only the file checks run.
                    // Entries that need no change are skipped with continue, so an entry that
                    // reaches the end of the body has been written and sets updated.
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.isCached(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                if (cacheItem.available) {
                                    boolean downloaded = false;
                                    if (storageMounted && audioCache != null) {
                                        String cacheKey = cacheItem.fileName;
                                        if (cacheKey != null && cacheKey.length() > 0) {
                                            File file = new File(audioCache.getFilePath(cacheKey));
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        continue;
                                    }
                                    audioCache.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean downloaded = false;
                                    if (storageMounted && audioCache != null) {
                                        String cacheKey = cacheItem.fileName;
                                        if (cacheKey != null && cacheKey.length() > 0) {
                                            File file = new File(audioCache.getFilePath(cacheKey));
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        audioCache.setAvailable(uri, true);
                                    } else {
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; redraws only when something changed, the task was not
            // cancelled and the list still exists.
            Boolean updated = (Boolean) result;
            if (! isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Selects the main cache file and merges the user cache into it, reactivates the
                // audio service if it holds this playlist, hands the adapter the cache and starts
                // a sync. On disconnect the adapter loses its cache so rows stop reading the
                // disconnected service.
                audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCache.selectCache(MUSIC_CACHE_FILENAME);
                audioCache.loadAndMerge(USER_CACHE_FILENAME);
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
                PlaylistAdapter adapterLocal = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapterLocal != null) {
                    adapterLocal.setCache(audioCache);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheSnapshot = null;
                PlaylistAdapter adapterLocal = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapterLocal != null) {
                    adapterLocal.setCache((CacheSnapshot) null);
                }
            }
        };

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays and to save it
        // to the user playlist file afterwards. An expander set up with the path, manual source,
        // shuffle mode, repeat off and episode class is built and placed in the manager's static
        // slot before the service starts; the outcome arrives as PLAYLIST_EXPANDED or ERROR, and
        // the refresh spinner runs until then.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39496_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast39496/podcast_playlist_407387_214224_39496";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496_Episode";
        Podcast39496_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39496_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39496_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39496_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39496_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", USER_PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise
     * showRefreshProgress records the request so onCreateOptionsMenu starts it once the item
     * exists.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * The deferred request is cleared as well, so a stop that comes before the menu exists cancels
     * a pending start.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    private static boolean isAudioEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Provides access to the Activity's LocalBroadcastManager instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * View shown in the track info dialog.
     */
    private View trackInfoView;
    /**
     * Track info fields filled by the fetch callbacks, shown by onPrepareDialog and saved across
     * recreation; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistReceiver;

    private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Managed dialog ids for showDialog and removeDialog; REQUEST_WRITE_SETTINGS is the activity
     * result code for the system write-settings screen.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Shows the date with all month and weekday names abbreviated.
     */
    private static final int DATE_FORMAT_FOR_METADATA = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * MUSIC_CACHE_FILENAME is selected as the active cache and USER_CACHE_FILENAME merged into it
     * on each cache bind; the cache receiver syncs on a LOADED broadcast for either.
     */
    private static final String MUSIC_CACHE_FILENAME = "audio_cache.dat";
    private static final String USER_CACHE_FILENAME = "Podcast39496_cache.dat";
    /**
     * The file the playlist manager loads from and saves to for this screen.
     */
    private static final String USER_PLAYLIST_FILENAME = "Podcast39496_playlist.json";

    private AudioServiceReceiver audioReceiver;

    private int lastRotation = -1;
}
