/*
 * Walks the fragment's preference screen from apply, clearing the reserved icon space on the
 * screen itself and then on every preference inside it.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Sets up a preference fragment once its preferences are loaded: none of them has an icon, so
 * none keeps the space of one.
 */
public final class PreferenceFragmentSetup {

	private PreferenceFragmentSetup() {
	}

	public static void apply(final PreferenceFragmentCompat fragment) {
		clearIconSpace(fragment.getPreferenceScreen());
	}

	private static void clearIconSpace(final Preference preference) {
		preference.setIconSpaceReserved(false);
		// Only groups have children; the recursion reaches groups nested at any depth, each
		// cleared before its own children.
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) preference;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				clearIconSpace(group.getPreference(i));
			}
		}
	}
}
