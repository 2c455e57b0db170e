/*
 * Reads a bundled asset's tags in doInBackground: the descriptor's start offset and length point
 * MediaMetadataRetriever at the asset's bytes inside the packaged file, and
 * RemoteInfoTask.readTags turns the retriever into a TrackInfo2. Only the first descriptor passed
 * in is used.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled as an asset, given its descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... descriptors) {
        // Starts as TrackInfo2.empty() so a failed read still returns a result rather than null.
        TrackInfo2 trackInfo = TrackInfo2.empty();
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            trackInfo = RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Release and close sit in finally so the retriever and descriptor are let go
                // whether or not the tags were read.
                retriever.release();
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trackInfo;
    }
}
