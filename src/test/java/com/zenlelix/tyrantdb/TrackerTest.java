/*
 * Exercises the tracker's public calls against the events server, sharing one init across all
 * tests in the JVM through static fields. start() inits once with an excluded advertising ID,
 * keeps the device identify request and clears the server. login(id) then calls setUser, waits out
 * its four requests and clears again, so each test's await sees only its own events. Whichever
 * test runs first pays for init, and later ones reuse it. Costs are counted in whole seconds, so
 * the 1.5 s sleeps give a cost of 1.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;

import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;
import com.zenlelix.tyrantdb.stub.AdvertisingIdService;
import com.zenlelix.tyrantdb.stub.EventsServer.Request;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zenlelix.tyrantdb.Harness.await;
import static com.zenlelix.tyrantdb.Harness.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tracker's calls, after one init per JVM as a game makes it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	/**
	 * Stays null until the first start(); once set, it marks the tracker as initialised for the
	 * rest of the JVM.
	 */
	private static Activity activity;
	/**
	 * The identify request from init, kept so that later tests can compare user and event
	 * identifies with the device's.
	 */
	private static Request deviceIdentify;

	/** Inits the tracker once, with Play services giving an excluded advertising ID. */
	private static void start() throws Exception {
		Harness.server();
		if (activity == null) {
			activity = Harness.activity();
			AdvertisingIdService.install(activity.getApplication(), "00000000-0000-0000-0000-000000000000");
			TyrantdbGameTracker.init(activity, "app01", "channel01", "1.2.3", false);
			// The device identify is the only request init sends here, because no permissions are
			// asked for.
			deviceIdentify = await(1).get(0);
			// Clears the identify so that the caller's await counts start from zero; later start()
			// calls clear through the first line instead.
			Harness.server();
		}
	}

	/** A new user logs in: user identify, two logins and user_count. */
	private static void login(String userId) throws Exception {
		start();
		TyrantdbGameTracker.setUser(userId, TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 18, "player01");
		// Waiting for all four requests before clearing keeps them out of the caller's counts.
		await(4);
		Harness.server();
	}

	@Test
	public void startTracking() throws Exception {
		start();
		assertEquals("identify", deviceIdentify.path);
		JSONObject identify = deviceIdentify.json;
		assertEquals("game_analysis-app01", identify.getString("index"));
		assertEquals("GameAnalysis", identify.getString("module"));
		// the excluded advertising ID gives way to the ANID
		assertEquals("0000000000abc123", identify.getString("identify"));
		JSONObject properties = identify.getJSONObject("properties");
		assertEquals("mobile", properties.getString("identifyType"));
		assertEquals("Android", properties.getString("device"));
		assertEquals("channel01", properties.getString("channel"));
		// Only the order of width and height is checked here, not their values.
		assertTrue(properties.getInt("width") >= properties.getInt("height"));
		assertEquals("robolectric robolectric", properties.getString("device_name"));
		assertTrue(properties.getString("system_version").startsWith("Android "));
		assertTrue(properties.has("provider") && properties.has("network"));
		assertEquals("1.2.3", properties.getString("ver"));
		assertEquals("1.8.2", properties.getString("ga_ver"));
		assertEquals("abc123", properties.getString("device_id3"));
		// READ_PHONE_STATE not granted: no IMEI
		assertFalse(properties.has("device_id"));
		// getStartInfo reflects the app ID and channel given to init.
		assertEquals("app01", TyrantdbGameTracker.getStartInfo().get("appId"));
		assertEquals("channel01", TyrantdbGameTracker.getStartInfo().get("channel"));
	}

	@Test
	public void userLogin() throws Exception {
		start();
		TyrantdbGameTracker.setUser("u4", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexFemale, 18, null);
		List<Request> sent = await(4);
		assertEquals(4, sent.size());
		JSONObject user = null, count = null;
		for (Request request : sent) {
			if (request.path.equals("identify") && request.json.getString("identify").equals("u4")) {
				user = request.json.getJSONObject("properties");
			} else if (request.path.equals("identify")) {
				count = request.json.getJSONObject("properties");
			}
		}
		// TGTTypeRegistered is sent as 1 and TGTSexFemale as 1; the null name becomes "undefined".
		assertEquals(1, user.getInt("user_type"));
		assertEquals(1, user.getInt("user_sex"));
		assertEquals(18, user.getInt("user_age"));
		assertEquals("undefined", user.getString("user_name"));
		assertEquals("user", user.getString("identifyType"));
		// The user record links back to the device through mobile_identify.
		assertEquals(deviceIdentify.json.getString("identify"), user.getString("mobile_identify"));
		// Kept so the test can check below that a new user raises user_count by exactly one.
		int users = count.getInt("user_count");
		List<JSONObject> logins = named(sent, "login");
		assertEquals(2, logins.size());

		// the same user again: the two logins only
		Harness.server();
		// The int overload with the same user ID sends only the two logins, with no new identify
		// and no new count.
		TyrantdbGameTracker.setUserDeprecated("u4", 1, 1, 18, null);
		sent = await(2);
		assertEquals(2, named(sent, "login").size());
		assertEquals(2, sent.size());

		// a new user joins the logged users
		Harness.server();
		TyrantdbGameTracker.setUserDeprecated("u4b", 0, 2, 20, "name");
		sent = await(4);
		assertEquals(4, sent.size());
		boolean counted = false;
		for (Request request : sent) {
			JSONObject properties = request.json.optJSONObject("properties");
			// Any request carrying user_count one above the earlier value passes; which of the
			// four requests carries it is not fixed.
			counted |= properties != null && properties.optInt("user_count") == users + 1;
		}
		assertTrue(counted);
	}

	@Test
	public void level() throws Exception {
		login("u5");
		TyrantdbGameTracker.setLevel(5);
		TyrantdbGameTracker.setLevel(6);
		// Puts about 1.5 s between level 6 and level 7, which is reported as a whole-second
		// cost_time of 1.
		Thread.sleep(1500);
		TyrantdbGameTracker.setLevel(7);
		TyrantdbGameTracker.setLevel(9);
		// One level event per setLevel call, in call order.
		List<JSONObject> levels = named(await(4), "level");
		assertEquals(4, levels.size());
		// only 6 -> 7 rises by one from a level whose start was seen
		assertFalse(levels.get(0).getJSONObject("properties").has("cost_time"));
		assertFalse(levels.get(1).getJSONObject("properties").has("cost_time"));
		assertEquals(1, levels.get(2).getJSONObject("properties").getLong("cost_time"));
		assertFalse(levels.get(3).getJSONObject("properties").has("cost_time"));
		assertEquals(9, levels.get(3).getJSONObject("properties").getInt("level"));
	}

	@Test
	public void serverSecondActiveRewardAndItems() throws Exception {
		login("u6");
		TyrantdbGameTracker.setServer("BeiJing");
		// second_active is sent under the device identify, not the user's.
		TyrantdbGameTracker.onSecondActive();
		// A null reason is sent as "undefined".
		TyrantdbGameTracker.onReward(10, null);
		TyrantdbGameTracker.onItemPurchase("item01", 1, 100);
		TyrantdbGameTracker.onItemUse("item01", 2);
		List<Request> sent = await(5);
		assertEquals(5, sent.size());
		assertEquals("BeiJing", named(sent, "server").get(0).getJSONObject("properties").getString("server"));
		assertEquals(deviceIdentify.json.getString("identify"), named(sent, "second_active").get(0).getString("identify"));
		JSONObject reward = named(sent, "reward").get(0).getJSONObject("properties");
		assertEquals(10, reward.getLong("virtual_currency_amount"));
		assertEquals("undefined", reward.getString("reason"));
		JSONObject purchase = named(sent, "item_purchase").get(0).getJSONObject("properties");
		assertEquals(100, purchase.getLong("cost"));
		assertEquals(2, named(sent, "item_use").get(0).getJSONObject("properties").getInt("count"));
	}

	@Test
	public void customEvent() throws Exception {
		login("u7");
		JSONObject properties = new JSONObject().put("shop", "main");
		TyrantdbGameTracker.onEvent("open_shop", properties);
		JSONObject sent = named(await(1), "custom_event").get(0).getJSONObject("properties");
		assertEquals("open_shop", sent.getString("event_name"));
		assertEquals("main", sent.getString("shop"));
		// The caller's JSONObject stays as it was; event_name is added only to the properties that
		// are sent.
		assertEquals("{\"shop\":\"main\"}", properties.toString());
	}

	@Test
	public void chargeByRequest() throws Exception {
		login("u8");
		// Null product, currency and payment are each sent as "undefined".
		TyrantdbGameTracker.onChargeRequest("order1", null, 100, null, 100, null);
		TyrantdbGameTracker.onChargeRequest("order2", "Month card", 1000, "CNY", 1060, "UnionPay");
		TyrantdbGameTracker.onChargeFail("order2", "Canceled by user.");
		TyrantdbGameTracker.onChargeSuccess("order2");
		// Only order1's two successes send a charge; order2, which failed first, sends nothing on
		// its later success.
		TyrantdbGameTracker.onChargeSuccess("order1");
		TyrantdbGameTracker.onChargeSuccess("order1");
		List<Request> sent = await(2);
		assertEquals(2, sent.size());
		for (JSONObject charge : named(sent, "charge")) {
			JSONObject properties = charge.getJSONObject("properties");
			assertEquals("order1", properties.getString("order_id"));
			assertEquals("undefined", properties.getString("product"));
			assertEquals("undefined", properties.getString("currency_type"));
			assertEquals("undefined", properties.getString("payment"));
		}
		// Each charge is sent under its own identify, different from the other's.
		assertFalse(named(sent, "charge").get(0).getString("identify").equals(named(sent, "charge").get(1).getString("identify")));
	}

	@Test
	public void directChargeOnce() throws Exception {
		login("u9");
		TyrantdbGameTracker.onChargeOnlySuccess("order9", "Week card", 100, "CNY", 100, "AliPay");
		// Repeating onChargeOnlySuccess with the same order sends a second charge, again under a
		// different identify.
		TyrantdbGameTracker.onChargeOnlySuccess("order9", "Week card", 100, "CNY", 100, "AliPay");
		List<JSONObject> charges = named(await(2), "charge");
		assertEquals(2, charges.size());
		assertFalse(charges.get(0).getString("identify").equals(charges.get(1).getString("identify")));
		assertEquals("Week card", charges.get(0).getJSONObject("properties").getString("product"));
	}

	@Test
	public void missions() throws Exception {
		login("u13");
		TyrantdbGameTracker.onMissionStart("login", "system");
		TyrantdbGameTracker.onMissionStart("fight", null);
		Thread.sleep(1500);
		TyrantdbGameTracker.onMissionFinish("login");
		TyrantdbGameTracker.onMissionFail("fight", "Cannot connect to server.");
		// Finishing a mission that never started sends nothing, which is why only four requests
		// arrive.
		TyrantdbGameTracker.onMissionFinish("unknown");
		List<Request> sent = await(4);
		assertEquals(4, sent.size());
		assertEquals(2, named(sent, "mission_start").size());
		JSONObject finish = named(sent, "mission_finish").get(0).getJSONObject("properties");
		assertEquals("login", finish.getString("mission_id"));
		// The 1.5 s between start and finish gives a whole-second cost of 1.
		assertEquals(1, finish.getLong("cost"));
		JSONObject fail = named(sent, "mission_fail").get(0).getJSONObject("properties");
		// The fail event carries the type given at start, with null becoming "undefined".
		assertEquals("undefined", fail.getString("mission_type"));
		assertEquals("Cannot connect to server.", fail.getString("reason"));
	}

	@Test
	public void sessions() throws Exception {
		login("u16");
		TyrantdbGameTracker.onResume(activity);
		TyrantdbGameTracker.onStop(activity);
		Thread.sleep(2000);
		// back within 30 s: the session goes on
		TyrantdbGameTracker.onResume(activity);
		TyrantdbGameTracker.onStop(activity);
		// Sleeps past the 30 s timeout, so the session ends and play_game is sent.
		Thread.sleep(31000);
		List<JSONObject> plays = named(await(2), "play_game");
		assertEquals(2, plays.size());
		// play_time covers at least the 2 s between the two pairs of calls.
		assertTrue(plays.get(0).getJSONObject("properties").getLong("play_time") >= 2);
	}
}
