/*
 * Wraps a context and an intent as a Runnable, so that starting the activity is deferred to
 * whoever runs it later.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run. Screens hand it to AdLoader.showInterstitial, which runs it once
 * the interstitial is done.
 */
public class IntentLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the context given at construction, at the time run is called.
        context.startActivity(intent);
    }
}
