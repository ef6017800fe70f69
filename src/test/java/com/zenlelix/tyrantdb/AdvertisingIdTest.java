/*
 * When Play services reports a well-formed advertising ID, the device's identify request uses that
 * ID both as its identify and as the device_id2 property.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;

import com.zenlelix.tyrantdb.stub.AdvertisingIdService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

	@Test
	public void playServicesAdvertisingIdIdentifiesTheDevice() throws Exception {
		String aaid = "38400000-8cf0-11bd-b23e-10b96e40000d";
		Harness.server();
		Activity activity = Harness.activity();
		// Installed before init so that init's lookup finds it; await idles the main looper so the
		// answer can arrive.
		AdvertisingIdService.install(activity.getApplication(), aaid);
		TyrantdbGameTracker.init(activity, "app01", "channel01", "1.2.3", false);
		JSONObject identify = Harness.await(1).get(0).json;
		assertEquals(aaid, identify.getString("identify"));
		assertEquals(aaid, identify.getJSONObject("properties").getString("device_id2"));
	}
}
