/*
 * Runs the example end to end under Robolectric. A local events server receives what the tracker
 * sends, a fake advertising-ID service answers, and GameActivity starts so that onCreate calls
 * init. The run then grants the requested permissions and waits for the first request to land.
 * After that it makes a sequence of user, charge, level, server and mission calls, stops the
 * Activity, and sleeps past the 30 s session timeout before printing every received request.
 */
package com.zenlelix.tyrantdb.example;

import android.os.Looper;

import com.zenlelix.tyrantdb.TyrantdbGameTracker;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;
import com.zenlelix.tyrantdb.stub.AdvertisingIdService;
import com.zenlelix.tyrantdb.stub.EventsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, which Robolectric plays here: it starts the events server's stand-in, makes
 * the Play services stand-in the device's, runs GameActivity, answers its permission prompt, makes
 * the class comment's calls, waits out the session and prints what the events server received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		EventsServer server = new EventsServer();
		// Set before the Activity starts, so that init already sends to this server.
		System.setProperty("tyrantdb.host", server.url());
		AdvertisingIdService.install(RuntimeEnvironment.getApplication(), "38400000-8cf0-11bd-b23e-10b96e40000d");
		// setup() runs create, start and resume, so both onCreate's init and onResume run here.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();

		// the player grants the permissions that the tracker asked for
		PermissionsRequest request;
		// The permission prompt appears asynchronously after init, so this loop polls until
		// Robolectric records it.
		while ((request = shadowOf(activity).getLastRequestedPermission()) == null) {
			Thread.sleep(50);
		}
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		Thread.sleep(500);
		// One 0 (PackageManager.PERMISSION_GRANTED) is given for each requested permission, and
		// two are requested.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0, 0 });
		// Play services' answer comes on the main thread
		while (server.requests.isEmpty()) {
			// Idling the main looper runs the work posted to it; without this, no request is ever
			// sent.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		TyrantdbGameTracker.setUser("001", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 18, "player01");
		TyrantdbGameTracker.onItemPurchase("item01", 1, 100);
		TyrantdbGameTracker.onChargeRequest("orderId001", "Week card", 100, "CNY", 100, "AliPay");
		TyrantdbGameTracker.chargeTo3rd("orderId001", 100, "CNY", "AliPay");
		TyrantdbGameTracker.onChargeRequest("orderId002", "Month card", 1000, "CNY", 1060, "UnionPay");
		TyrantdbGameTracker.onChargeSuccess("orderId001");
		TyrantdbGameTracker.onChargeFail("orderId002", "Canceled by user.");
		TyrantdbGameTracker.setLevel(6);
		TyrantdbGameTracker.setServer("BeiJing");
		TyrantdbGameTracker.onMissionStart("login", "system");
		TyrantdbGameTracker.onMissionFinish("login");
		TyrantdbGameTracker.onMissionStart("fight", "battle");
		TyrantdbGameTracker.onMissionFail("fight", "Cannot connect to server.");
		TyrantdbGameTracker.serverHealth(1658, true, "");

		// the player plays for a few seconds, then leaves the game
		Thread.sleep(3000);
		controller.pause().stop();
		System.out.println("Waiting 30 s for the session to end...");
		// Two seconds past the 30 s session timeout, so the end of the session reaches the server.
		Thread.sleep(32000);
		// The server's thread appends to this list, so it is read under the same lock.
		synchronized (server.requests) {
			for (EventsServer.Request received : server.requests) {
				System.out.println(received);
			}
		}
		server.stop();
	}
}
