/*
 * Checks, with the test config's IDs, what init, setUser and chargeTo3rd report to InMobi, Unity
 * install tracking, and AdWords conversion and remarketing. It reads the call lists that those
 * classes record as plain strings.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.InMobi;
import com.unity3d.ads.installtracking.UnityAdsInstallTracking;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkTest {

	@Test
	public void reportsToTheGamesAdNetworks() throws Exception {
		Harness.server();
		Activity activity = Harness.activity();
		// opened before, the same UTC+8 day: this init is the second login
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putLong("__TyrantdbGameTracker_FirstOpenTime__", System.currentTimeMillis()).commit();
		// With false, no permission prompt holds init back, so its reports are visible as soon as
		// it returns.
		TyrantdbGameTracker.init(activity, "app01", "channel01", "1.2.3", false);
		assertEquals(Arrays.asList("setLogLevel DEBUG", "initialize inmobi01"), InMobi.calls);
		assertEquals(Arrays.asList("unity01"), UnityAdsInstallTracking.gameIds);
		// Both conversions are reported at init in this order: activation first, then second login
		// because of the first-open time stored above.
		assertEquals(Arrays.asList("activate01 activateLabel 0 true", "secondLogin01 secondLoginLabel 0 true"),
				AdWordsConversionReporter.reports);

		TyrantdbGameTracker.setUser("001", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
				TyrantdbGameTracker.TGTUserSex.TGTSexMale, 18, "player01");
		// setUser adds the user conversion as the third report and an InMobi createUser goal.
		assertEquals("user01 userLabel 0 true", AdWordsConversionReporter.reports.get(2));
		assertEquals(Arrays.asList("createUser"), InMobiAnalytics.goals);

		TyrantdbGameTracker.chargeTo3rd("orderId001", 1060, "CNY", "AliPay");
		// The amount is divided by 100, so 1060 is reported as 10.6 in both the conversion and the
		// remarketing parameters.
		assertEquals("charge01 chargeLabel 10.6 true", AdWordsConversionReporter.reports.get(3));
		String remarketing = AdWordsRemarketingReporter.reports.get(0);
		assertTrue(remarketing.startsWith("charge01 ") && remarketing.contains("action_type=charge")
				&& remarketing.contains("value=10.6"));
		assertEquals(Arrays.asList("createUser", "charge"), InMobiAnalytics.goals);
	}
}
