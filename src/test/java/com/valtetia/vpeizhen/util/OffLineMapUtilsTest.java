/*
 * Tests OffLineMapUtils.getSdCacheDir: with external storage mounted it returns the
 * amapsdk/offlineMap/ path under it, trailing slash included, and creates that folder; when
 * storage is unmounted it returns "".
 */
package com.valtetia.vpeizhen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.valtetia.vpeizhen.StandIn;

public class OffLineMapUtilsTest extends StandIn {

	@Test
	public void makesTheOfflineMapFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = OffLineMapUtils.getSdCacheDir(RuntimeEnvironment.getApplication());
		assertEquals(Environment.getExternalStorageDirectory() + "/amapsdk/offlineMap/", dir);
		// The folder must exist after the call, not merely be named.
		assertTrue(new File(dir).isDirectory());
	}

	@Test
	public void noStorageGivesEmpty() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", OffLineMapUtils.getSdCacheDir(RuntimeEnvironment.getApplication()));
	}
}
