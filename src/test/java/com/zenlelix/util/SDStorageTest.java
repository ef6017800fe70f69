/*
 * Checks under Robolectric that SDStorage values outlive the instance that wrote them until
 * cleaned, that a write or clean given null keeps earlier values, and that nothing is stored, not
 * even the zenlelix_storage file, while storage is unmounted.
 */
package com.zenlelix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SDStorageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesOutliveTheInstanceUntilCleaned() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new SDStorage("file", context).writeProperties("key", "value");
		SDStorage storage = new SDStorage("file", context);
		assertEquals("value", storage.readValue("key"));
		storage.cleanValue("key");
		assertNull(new SDStorage("file", context).readValue("key"));
	}

	@Test
	public void aFailedUpdateKeepsTheStoredValues() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SDStorage storage = new SDStorage("file", context);
		storage.writeProperties("key", "value");
		// A null value and then a null key make these two updates fail, so a fresh instance must
		// still read the first value.
		storage.writeProperties("other", null);
		storage.cleanValue(null);
		assertEquals("value", new SDStorage("file", context).readValue("key"));
	}

	@Test
	public void noCardMountedStoresNothing() {
		// No storage state is set here, so this relies on Robolectric's default state not being
		// mounted.
		SDStorage storage = new SDStorage("file", context);
		storage.writeProperties("key", "value");
		assertNull(storage.readValue("key"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "zenlelix_storage").exists());
	}
}
