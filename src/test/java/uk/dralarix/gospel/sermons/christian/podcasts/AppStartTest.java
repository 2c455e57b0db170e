/*
 * Starts the app the way the system would, through the package manager's launcher entry. It checks
 * that the first class in the drawer's class array is the one that opens, that the drawer lists
 * every class with the current screen's title first, and that clicking the Html159385 entry starts
 * that activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The launcher the package manager names, started as the system would. */
	static Activity startLauncher() throws ClassNotFoundException {
		new PodcastScreens(); // the podcast launcher binds the audio and cache services
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving by package and launcher category finds whichever activity the manifest marks
		// as launcher, so the test follows changes to the manifest.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so its views exist for the
		// lookups below.
		return Robolectric.buildActivity(launcherClass, main).setup().get();
	}

	@Test
	public void appStartsAtTheFirstDrawerScreenAndTheDrawerOpensAnother() throws Exception {
		Activity activity = startLauncher();
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes[0], activity.getClass().getName());

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		ListView list = (ListView) activity.findViewById(R.id.drawer_list);
		assertEquals(classes.length, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals(first.getText().toString(), activity.getTitle().toString());
		// The entry is found by class name, so reordering the array does not break the test; a
		// class missing from the array gives -1 and fails the lookup.
		int html = java.util.Arrays.asList(classes).indexOf(Html159385.class.getName());
		TextView entry = (TextView) list.getAdapter().getView(html, null, list);
		assertEquals(activity.getString(R.string.Html159385_activity_title), entry.getText().toString());
		list.performItemClick(entry, html, html);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html159385.class.getName(), next.getComponent().getClassName());
	}
}
