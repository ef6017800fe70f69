/*
 * Shows that init with permission asking turned on holds every request until
 * onRequestPermissionsResult. Once the phone-state permission is granted, the IMEI goes into the
 * first request as device_id.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;

import com.zenlelix.tyrantdb.stub.EventsServer.Request;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerPermissionTest {

	@Test
	public void initAsksForPermissionsAndWaitsForTheResult() throws Exception {
		Harness.server();
		Activity activity = Harness.activity();
		TyrantdbGameTracker.init(activity, "app01", "channel01", "1.2.3", true);
		PermissionsRequest request = null;
		// The request appears asynchronously, so this polls up to 100 times at 50 ms intervals,
		// about 5 s.
		for (int i = 0; i < 100 && request == null; i++) {
			Thread.sleep(50);
			request = shadowOf(activity).getLastRequestedPermission();
		}
		assertEquals(154, request.requestCode);
		assertEquals(Arrays.asList("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"),
				Arrays.asList(request.requestedPermissions));
		// nothing goes out while the prompt is open
		assertTrue(Harness.await(0).isEmpty());

		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// Answers with the request's code 154 and a granted 0 for each of the two permissions.
		TyrantdbGameTracker.onRequestPermissionsResult(154, request.requestedPermissions, new int[] { 0, 0 });
		List<Request> sent = Harness.await(1);
		assertEquals("860000000000001", sent.get(0).json.getJSONObject("properties").getString("device_id"));
	}
}
