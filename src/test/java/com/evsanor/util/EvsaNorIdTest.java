/*
 * Pins down the choice that EvsaNorId.getEvsaNorId makes. A well-formed advertising ID wins. An
 * excluded or misshapen one falls back to the ANDROID_ID, left-padded with zeros to 16 characters.
 * When neither is usable, a new random 36-character UUID comes back on each call.
 */
package com.evsanor.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class EvsaNorIdTest {
	private static final String AAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

	@Test
	public void advertisingIdFirst() {
		assertEquals(AAID, EvsaNorId.getEvsaNorId(AAID, "abc"));
	}

	@Test
	public void excludedOrMisshapenAdvertisingIdGivesPaddedAndroidId() {
		assertEquals("0000000000000abc", EvsaNorId.getEvsaNorId("00000000-0000-0000-0000-000000000000", "abc"));
		assertEquals("0000000000000abc", EvsaNorId.getEvsaNorId("ffffffff-ffff-ffff-ffff-ffffffffffff", "abc"));
		// Dropping the first character makes the advertising ID misshapen, so the 16-character
		// ANDROID_ID is returned as is.
		assertEquals("1234567890abcdef", EvsaNorId.getEvsaNorId(AAID.substring(1), "1234567890abcdef"));
	}

	@Test
	public void noUsableIdGivesRandomUuid() {
		for (String anid : new String[] { null, "", "9774d56d682e549c", "0000000000000000", "ffffffffffffffff", "1234567890abcdef0" }) {
			String id = EvsaNorId.getEvsaNorId(null, anid);
			assertEquals(36, id.length());
			assertNotEquals(id, EvsaNorId.getEvsaNorId(null, anid));
		}
	}
}
