/*
 * Gives every screen the same frame: onCreate has the subclass set its layout, and the overridden
 * setContentView wraps that layout in a drawer shell and builds the drawer from the subclass's
 * class list. The drawer marks the current screen and starts any other with CLEAR_TOP. A drawer
 * toggle exists only where isHomeActivity is false, and every later hook (onPostCreate,
 * onConfigurationChanged, onOptionsItemSelected) checks for it. onStart reports the screen type to
 * Analytics, and ads load only when shouldShowAds returns true.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of every screen. It puts the screen's layout into a navigation drawer over the screens
 * that getActivityClasses names (R.array.activity_000_classes, fully qualified class names), each
 * shown by its "<Name>_activity_title" string, with the content ad layout (R.id.contentAdLayout)
 * under the screen's content. Each screen sets its layout in setContentLayout, names its title
 * and its analytics type, and answers the ad gate in shouldShowAds.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Stand-in for the outside ad service's gate: it allows no ad for any group, so no screen
	 * loads or shows one.
	 */
	public static class AdGate {
		/**
		 * Returns false for every context and group, so a caller gating on it never goes on.
		 */
		public boolean isAllowed(final Context context, final String group) {
			return false;
		}
	}

	/**
	 * Set in setupDrawer, which runs only once setContentView is called; onBackPressed allows for
	 * it still being null.
	 */
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Null on screens where isHomeActivity is true; every use is null-checked.
	 */
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Kept from getActivityClasses so a drawer position maps back to the class name its row was
	 * built from.
	 */
	private String[] activityClasses;

	/** The screens of the drawer, as fully qualified class names, in drawer order. */
	public abstract String[] getActivityClasses();

	/** The title shown in the action bar. */
	protected abstract String getActivityTitle();

	/** The screen's kind, e.g. "Podcast", under which analytics records it. */
	protected abstract String getActivityType();

	/** Sets the screen's layout with setContentView. */
	protected abstract void setContentLayout();

	/** The ad gate: whether this screen may load its ads. */
	protected boolean shouldShowAds() {
		// Default false, so loadAds never runs unless a subclass overrides this.
		return false;
	}

	/**
	 * True on a screen opened from another one (an episode): its home button steps back up.
	 * False on a top-level screen, whose home button opens the drawer.
	 */
	protected boolean isHomeActivity() {
		return false;
	}

	/**
	 * Applies the header and accent colors; -1 stands for the theme's own color.
	 */
	protected void applyThemeColors(final int headerColor, final int accentColor) {
	}

	/**
	 * Tells the screen of a position it keeps (such as a list position) with a second value; -1
	 * stands for none. The base class keeps none.
	 */
	protected void onPositionChanged(final int position, final int extra) {
	}

	/** Loads the screen's ads into its content ad layout; runs only when shouldShowAds allows. */
	public void loadAds() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentLayout must call setContentView, which builds the drawer shell and list;
		// without it drawerLayout stays null.
		setContentLayout();
		setTitle(getActivityTitle());
		// -1 for both keeps the theme's own colors; a subclass overriding applyThemeColors gets
		// this call once at creation.
		applyThemeColors(-1, -1);
		if (shouldShowAds()) {
			loadAds();
		}
	}

	/**
	 * The screen's layout goes into the drawer layout's content frame, above the content ad
	 * layout.
	 */
	@Override
	public void setContentView(final int layoutResID) {
		// The drawer shell becomes the whole window, and the screen's own layout is inflated into
		// its content_frame with attachToRoot true, so it becomes a child of that frame.
		super.setContentView(R.layout.andromo_drawer_main);
		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
		LayoutInflater.from(this).inflate(layoutResID, contentFrame, true);
		// Runs on every setContentView call, so a second call rebuilds the adapter, the click
		// listener and the toggle for the new views.
		setupDrawer();
	}

	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.drawer_list);

		activityClasses = getActivityClasses();
		final String[] titles = new String[activityClasses.length];
		int current = -1;
		for (int i = 0; i < activityClasses.length; i++) {
			// The simple name is the text after the last dot, e.g. "a.b.Foo" gives "Foo"; with no
			// dot, lastIndexOf gives -1 and the whole string is kept.
			String simpleName = activityClasses[i].substring(activityClasses[i].lastIndexOf('.') + 1);
			// getIdentifier returns 0 when no string "<simpleName>_activity_title" exists, and the
			// row then shows the simple name itself.
			int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
			titles[i] = (titleId != 0) ? getString(titleId) : simpleName;
			// Matches the running subclass by its fully qualified name; if it is listed twice the
			// last match is checked, and if it is not listed no row is checked.
			if (activityClasses[i].equals(getClass().getName())) {
				current = i;
			}
		}
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
		// Single choice mode lets setItemChecked highlight the current screen through the
		// activated row layout.
		drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (current != -1) {
			drawerList.setItemChecked(current, true);
		}
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				openDrawerItem(position);
			}
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		if (!isHomeActivity()) {
			// The two string resources describe opening and closing the drawer for accessibility.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
		}
	}

	/** Opens the screen at the drawer's position; the current screen only closes the drawer. */
	private void openDrawerItem(final int position) {
		// The drawer closes first, even when the tapped row is the current screen and nothing is
		// started.
		drawerLayout.closeDrawer(GravityCompat.START);
		String className = activityClasses[position];
		if (className.equals(getClass().getName())) {
			return;
		}
		Intent intent = new Intent();
		// The name comes straight from the resource array; one that matches no declared activity
		// makes startActivity throw ActivityNotFoundException.
		intent.setClassName(this, className);
		// If the target screen is already in the task's back stack, the screens above it are
		// finished rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/** Shows an alert with a title, a message formatted with the arguments, and an OK button. */
	protected void showAlertDialog(final int titleId, final int messageId, final Object... formatArgs) {
		// getString formats the message with formatArgs, so its placeholders must match the
		// arguments in number and type.
		new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(getString(messageId, formatArgs))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** Sets the action bar title from a string resource. */
	protected void setActivityTitle(final int titleId) {
		setTitle(titleId);
	}

	/** The end of every screen's onCreateOptionsMenu, once it has inflated its own menu. */
	protected boolean createOptionsMenu(final MenuInflater inflater, final Menu menu) {
		// The inflater parameter is not used here; the subclass has already inflated its items
		// into menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState after onCreate matches the indicator to the drawer's restored open or closed
		// state.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from another screen, so each return is recorded
		// as a new view of this type.
		Analytics.trackScreen(this, getActivityType());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// When a toggle exists it takes the home button, opening or closing the drawer.
		if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Without a toggle, home acts like back, so it closes an open drawer before leaving the
		// screen.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Back closes an open drawer first. */
	@Override
	public void onBackPressed() {
		// drawerLayout is null until setContentView runs.
		if ((drawerLayout != null) && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}
}
