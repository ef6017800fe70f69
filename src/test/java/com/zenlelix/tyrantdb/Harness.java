/*
 * Test helpers share one events server per JVM through a static field. server() starts it or
 * clears it, and activity() builds a device with fixed IDs. await, received and named poll and
 * filter what has arrived. Reads copy the list under its lock, because the server adds to it from
 * its own thread.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenlelix.tyrantdb.stub.EventsServer;
import com.zenlelix.tyrantdb.stub.EventsServer.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** The events server's stand-in, shared by the tests of one JVM, and a game's Activity. */
final class Harness {
	static EventsServer server;

	/** Starts the stand-in once per JVM and points Tyrantdb at it; forgets what it received. */
	static EventsServer server() throws IOException {
		// The tracker reads tyrantdb.host, so the server is started and the property set only
		// once; later calls only clear the list.
		if (server == null) {
			server = new EventsServer();
			System.setProperty("tyrantdb.host", server.url());
		}
		synchronized (server.requests) {
			server.requests.clear();
		}
		return server;
	}

	/** A resumed Activity whose device has ANDROID_ID "abc123" and IMEI "860000000000001". */
	static Activity activity() {
		// setup() drives create, start and resume.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		return activity;
	}

	/**
	 * Waits, running the main looper's posted work, until count requests have arrived, then half a
	 * second more for any that should not come, and returns all that arrived.
	 */
	static List<Request> await(int count) throws InterruptedException {
		// Runs at most 300 rounds of 50 ms, about 15 s. On timeout it returns whatever has
		// arrived, so the caller's asserts report the shortfall.
		for (int i = 0; i < 300 && received().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(500);
		return received();
	}

	/** The events of that name among the requests. */
	static List<JSONObject> named(List<Request> requests, String name) {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (Request request : requests) {
			// Requests without a name give "" here, so they never match a non-empty name.
			if (name.equals(request.json.optString("name"))) {
				events.add(request.json);
			}
		}
		return events;
	}

	static List<Request> received() {
		synchronized (server.requests) {
			return new ArrayList<Request>(server.requests);
		}
	}
}
