/*
 * Drives Tyrantdb directly, with each test making fresh instances on the application context
 * against the shared events server that setUp clears. It checks account index naming, saving the
 * identify to preferences and external storage, alias, and events with and without an identify. It
 * also checks URL-encoded bodies, up to three tries on a non-200 status, and dropping the queue
 * with a queueFullError once 500 operations are pending. await counts every request since setUp,
 * so each count includes earlier identifies.
 */
package com.zenlelix.tyrantdb;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenlelix.tyrantdb.stub.EventsServer;
import com.zenlelix.tyrantdb.stub.EventsServer.Request;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static com.zenlelix.tyrantdb.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TyrantdbTest {
	private EventsServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = Harness.server();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Every call makes a new instance, so a later store() knows only what an earlier one saved.
	 */
	private Tyrantdb store(String account, boolean debug) {
		Tyrantdb store = new Tyrantdb();
		store.setAccount(context, account, "GameAnalysis", "game_mobile", debug);
		return store;
	}

	@Test
	public void accountAndIdentity() throws Exception {
		// Mounted external storage lets the identify be saved there as well as in preferences.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Tyrantdb store = store("acme", true);
		assertEquals("acme", store.getAccount());
		store.identify("id1", new JSONObject().put("level", 3));
		JSONObject sent = await(1).get(0).json;
		// With debug on, the index is the account name with "-debug" appended.
		assertEquals("acme-debug", sent.getString("index"));
		assertEquals("id1", sent.getString("identify"));
		assertEquals("GameAnalysis", sent.getString("module"));
		assertEquals(3, sent.getJSONObject("properties").getInt("level"));

		// a new instance finds the identify, in SD storage once preferences lose it
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		Tyrantdb again = store("acme", true);
		assertTrue(again.hasSavedIdentify());
		assertEquals("id1", again.getSavedIdentify());
		again.autoIdentify(new JSONObject().put("level", 4));
		again.setProperties(new JSONObject().put("level", 5));
		// Three requests: the first store's identify, plus the autoIdentify and setProperties
		// requests.
		List<Request> requests = await(3);
		assertEquals("id1", requests.get(1).json.getString("identify"));
		assertEquals(5, requests.get(2).json.getJSONObject("properties").getInt("level"));
		// The non-debug store of the same account does not find the debug store's identify.
		assertFalse(store("acme", false).hasSavedIdentify());

		again.clearIdentify();
		assertFalse(store("acme", true).hasSavedIdentify());
		// An empty account leaves getAccount null and sends nothing, so the count stays at three.
		Tyrantdb none = store("", false);
		none.identify("id2");
		assertNull(none.getAccount());
		assertEquals(3, await(3).size());
	}

	@Test
	public void alias() throws Exception {
		Tyrantdb store = store("acme", false);
		store.identify("old");
		// The alias request carries the old identify; after it, both events and the saved identify
		// use the new one.
		store.alias("new");
		store.event("login");
		List<Request> sent = await(3);
		assertEquals("alias", sent.get(1).path);
		assertEquals("old", sent.get(1).json.getString("identify"));
		assertEquals("new", sent.get(1).json.getString("alias"));
		assertEquals("new", sent.get(2).json.getString("identify"));
		assertEquals("new", store("acme", false).getSavedIdentify());
	}

	@Test
	public void event() throws Exception {
		// An event sent before any identify sends nothing, which is why only two requests arrive.
		store("acme", false).event("no_identify");
		Tyrantdb store = store("acme", false);
		store.identify("id1");
		store.event("charge", new JSONObject().put("amount", 100), "127.0.0.1", "1700000000");
		List<Request> sent = await(2);
		assertEquals(2, sent.size());
		JSONObject event = sent.get(1).json;
		assertEquals("event", sent.get(1).path);
		assertEquals("charge", event.getString("name"));
		assertEquals(100, event.getJSONObject("properties").getInt("amount"));
		assertEquals("127.0.0.1", event.getString("ip"));
		assertEquals("1700000000", event.getString("timestamp"));
	}

	@Test
	public void delivery() throws Exception {
		Tyrantdb store = store("acme", false);
		store.identify("id1");
		for (int i = 0; i < 20; i++) {
			store.event("e" + i, new JSONObject().put("text", "a b+c"));
		}
		List<Request> sent = await(21);
		for (int i = 0; i < 20; i++) {
			assertEquals("e" + i, sent.get(i + 1).json.getString("name"));
		}
		// The form body is URL-encoded, with space as %20 and plus as %2B, while the server's
		// parsed JSON holds the original text.
		assertTrue(sent.get(1).body.contains("a%20b%2Bc"));
		assertEquals("a b+c", sent.get(1).json.getJSONObject("properties").getString("text"));

		// not 200: tried three times at most
		Harness.server();
		server.status = 500;
		store.event("retried");
		// With status 500, each event is tried three times at most.
		assertEquals(3, Harness.named(await(3), "retried").size());
		server.status = 200;

		// 500 pending: the queue is dropped and queueFullError sent
		Harness.server();
		for (int i = 0; i < 600; i++) {
			store.event("flood");
		}
		// After the flood, the pending count is below 500 because the full queue was dropped.
		assertTrue(store.getOperationCount() < 500);
		List<Request> flood = await(1);
		// Runs up to 200 rounds, each waiting for one more request, until queueFullError shows up.
		for (int i = 0; i < 200 && Harness.named(flood, "queueFullError").isEmpty(); i++) {
			flood = await(flood.size() + 1);
		}
		assertEquals(1, Harness.named(flood, "queueFullError").size());
		assertTrue(flood.size() < 600);
	}
}
