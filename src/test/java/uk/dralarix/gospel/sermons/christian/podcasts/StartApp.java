/*
 * Resolves a MAIN/LAUNCHER intent restricted to the app's package, builds that activity visible
 * under Robolectric, and prints what it shows. The output covers the title, every visible text and
 * web page in the view tree, and the drawer's entries, with the current screen marked. A
 * PodcastHost runs only while the activity is set up and its services run, and the finally block
 * stops it even if setup throws. Everything printed afterwards comes from the views already built.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import uk.dralarix.gospel.sermons.christian.podcasts.stubs.PodcastHost;

/**
 * The start command (README, "Start"): launches the activity that the package manager names for
 * MAIN/LAUNCHER under Robolectric and prints what its screen shows. Not a test: its name keeps it
 * out of surefire, and JUnitCore runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity returns null when nothing in the package matches, and the next line then
		// throws NullPointerException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// The podcast launcher binds the audio and cache services and has its playlist manager
		// expand its feed from the podcast host stand-in, which runs here for the while.
		PodcastScreens screens = new PodcastScreens();
		PodcastHost host = PodcastHost.start();
		Activity activity;
		try {
			activity = Robolectric.buildActivity(launcherClass, main).setup().visible().get();
			screens.runServices();
		} finally {
			host.stop();
		}
		// Only screens with a recycler are laid out, so that their rows exist as child views to
		// print.
		if (activity.findViewById(R.id.recycler) != null) {
			PodcastScreens.layOut(activity);
		}

		System.out.println("Started " + launcherClass.getName());
		System.out.println("Title: " + activity.getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		System.out.println("Screen:");
		// The drawer is passed as the view to skip, so its entries are printed once, from its
		// adapter, below.
		print(activity.getWindow().getDecorView(), drawer);
		if (drawer != null) {
			System.out.println("Drawer:");
			for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
				// Checked state marks the entry for the screen that was started.
				System.out.println("  " + drawer.getAdapter().getItem(i) + (drawer.isItemChecked(i) ? "  (this screen)" : ""));
			}
		}
	}

	/**
	 * Walks the tree depth first in child order, and a hidden or skipped view drops its whole
	 * subtree. A WebView prints its last loaded URL, a TextView prints non-empty text, and any
	 * other group recurses into its children.
	 */
	private static void print(View view, View skip) {
		if (view == skip || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("  page: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), skip);
			}
		}
	}
}
