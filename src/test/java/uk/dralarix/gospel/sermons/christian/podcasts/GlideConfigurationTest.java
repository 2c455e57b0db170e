/*
 * Checks that Glide's manifest parser, run against the Robolectric application, finds exactly one
 * GlideModule, and that this module is a GlideConfiguration.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertTrue;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFindsTheModuleInTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertTrue(modules.size() == 1 && modules.get(0) instanceof GlideConfiguration);
	}
}
