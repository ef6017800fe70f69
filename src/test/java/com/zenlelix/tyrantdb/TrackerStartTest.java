/*
 * First shows that init with an empty or a 257-character app ID leaves the tracker off, so later
 * calls send nothing and getStartInfo stays empty. A valid init without Play services then sends
 * one device identify built from the padded ANDROID_ID and stores the first-open time. Last,
 * serverHealth sends a server_health event under the device identify, and adds user_identify only
 * once setUser has run.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.zenlelix.tyrantdb.stub.EventsServer.Request;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackerStartTest {

	@Test
	public void illegalAppIdLeavesTrackerOffThenStartWithoutPlayServicesAndServerHealth() throws Exception {
		Harness.server();
		Activity activity = Harness.activity();
		TyrantdbGameTracker.init(activity, "", "channel01", "1.2.3", false);
		// 257 NUL characters replaced by 'a' give a 257-character app ID.
		TyrantdbGameTracker.init(activity, new String(new char[257]).replace('\0', 'a'), "channel01", "1.2.3", false);
		TyrantdbGameTracker.setUser("001", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
				TyrantdbGameTracker.TGTUserSex.TGTSexMale, 18, "player01");
		assertTrue(TyrantdbGameTracker.getStartInfo().isEmpty());
		assertTrue(Harness.await(0).isEmpty());

		TyrantdbGameTracker.init(activity, "app01", "channel01", "1.2.3", false);
		List<Request> sent = Harness.await(1);
		assertEquals(1, sent.size());
		JSONObject identify = sent.get(0).json;
		assertEquals("identify", sent.get(0).path);
		// The ANDROID_ID "abc123" left-padded with zeros to 16 characters.
		assertEquals("0000000000abc123", identify.getString("identify"));
		assertEquals("abc123", identify.getJSONObject("properties").getString("device_id3"));
		assertFalse(identify.getJSONObject("properties").has("device_id2"));
		// the first init stores the first-open time for the second-login conversion
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getLong("__TyrantdbGameTracker_FirstOpenTime__", 0) > 0);

		// server health goes to the device store, with the user's identify once a user is set
		Harness.server();
		TyrantdbGameTracker.serverHealth(1658, true, "");
		JSONObject health = Harness.named(Harness.await(1), "server_health").get(0);
		assertEquals("0000000000abc123", health.getString("identify"));
		// An empty code is sent as "undefined", while 1658 passes through unchanged as
		// connect_millis.
		assertEquals("undefined", health.getJSONObject("properties").getString("code"));
		assertEquals(1658, health.getJSONObject("properties").getLong("connect_millis"));
		assertFalse(health.getJSONObject("properties").has("user_identify"));
		TyrantdbGameTracker.setUser("001", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
				TyrantdbGameTracker.TGTUserSex.TGTSexMale, 18, "player01");
		TyrantdbGameTracker.serverHealth(30000, false, "504");
		// setUser's own requests arrive together with the second health event, so the last
		// server_health in the list is the one sent after setUser.
		List<JSONObject> healths = Harness.named(Harness.await(6), "server_health");
		assertEquals("001", healths.get(healths.size() - 1).getJSONObject("properties").getString("user_identify"));
	}
}
