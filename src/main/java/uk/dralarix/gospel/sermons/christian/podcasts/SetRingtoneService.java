/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from the intent. It calls saveSound, which opens the audio through
 * openAudio, copies it with copy and registers it in MediaStore. It then makes the returned uri
 * the default for the type. Success or failure is reported as a local broadcast and as a toast,
 * and the toast is posted to the main thread through the handler created in onCreate.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification or alarm sound: copies its audio (an asset, a
 * local file or a download) into the shared Ringtones, Notifications or Alarms folder through
 * MediaStore and makes it the default sound of that type. The screens ask for the write-settings
 * permission before they start it. Answers with a RINGTONE_SET or ERROR local broadcast and tells
 * the user with a toast.
 */
public class SetRingtoneService extends IntentService {

    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs off the main thread, so toasts are posted through this main-looper
        // handler.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent produces no broadcast and no toast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra the sound becomes the phone ringtone.
        int ringtoneType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(typeNameId(ringtoneType));
        // The title only names the sound in messages; an item without one is named by the
        // track_has_no_title string.
        String title = item != null && item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title);
        Intent reply;
        String message;
        try {
            // A missing item is turned into an exception so the caller still receives the ERROR
            // broadcast and its message.
            if (item == null) {
                throw new IOException("No audio item");
            }
            Uri soundUri = saveSound(item, folder, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            reply = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            reply.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            message = getString(R.string.sound_set, typeName, title);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            message = getString(R.string.unable_to_set_sound, typeName, title);
            reply.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE", message);
        }
        // The default category is added so receivers whose filters declare it still match the
        // reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        final String toast = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Any type other than notification or alarm is named and treated as a ringtone.
     */
    private static int typeNameId(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /**
     * Copies the item's audio into the shared folder for its type and returns its MediaStore uri.
     */
    private Uri saveSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        // For example, ".../sermon.ogg" gives "ogg" and its MIME type; a uri with no extension
        // gets "mp3", and an unknown extension gets "audio/mpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        if (extension == null || extension.length() == 0) {
            extension = "mp3";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        // The folder follows the same choice as typeNameId, so unknown types land in Ringtones.
        String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Every character other than letters, digits, space, dot, underscore and hyphen becomes an
        // underscore, e.g. "Grace & Peace" gives "Grace _ Peace.mp3".
        String displayName = (item.title != null && item.title.length() > 0 ? item.title : "sound")
                .replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        // The source is opened before anything is written, so an unreachable source leaves no
        // MediaStore row or file behind.
        InputStream in = openAudio(item, folder);
        try {
            // From Android 10 on, the row is created first under RELATIVE_PATH and written through
            // the resolver; before that, the file is written into the public folder and then
            // registered by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + displayName);
                }
                try (OutputStream out = resolver.openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a folder that cannot be made shows up as
                // the FileOutputStream failing.
                dir.mkdirs();
                File file = new File(dir, displayName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Any earlier row for the same path is removed first, so setting the same title
                // again replaces its entry instead of adding a second one.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        } finally {
            // The source stream is closed here whichever branch ran; the output streams close
            // through try-with-resources.
            in.close();
        }
        return soundUri;
    }

    /**
     * An asset (in the playlist's folder when it has one), a file on the device, or a download.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            // Asset paths are taken relative to the playlist's folder, e.g. folder "sermons" and
            // uri "a.mp3" open "sermons/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        // Absolute paths and file: uris are read directly; anything else is treated as a URL and
        // downloaded.
        if (uri.startsWith("/")) {
            return new FileInputStream(uri);
        }
        if (uri.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The connection is given 30 seconds to open and 60 seconds between reads before it fails.
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(60 * 1000);
        // Only status 200 is accepted; any other status becomes an IOException that carries the
        // code and the uri.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies until end of stream through a 16 KiB buffer; neither stream is closed here, as both
     * belong to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
