/*
 * Public static, non-final strings give the example game one InMobi ID, one Unity game ID, and a
 * conversion ID with a label for each of activation, second login, user and charge.
 */
package com.zenlelix.tyrantdb;

/** The example game's ad-network IDs, which TyrantdbGameTracker finds by this class name. */
public class TyrantdbGameTrackerConfig {
	public static String inmobiID = "example-inmobi-app";
	public static String activateConversionID = "example-activate";
	public static String activateLabel = "example-activate-label";
	public static String secondLoginConversionID = "example-second-login";
	public static String secondLoginLabel = "example-second-login-label";
	public static String unity3dAdsGameId = "example-unity-game";
	public static String userConversionID = "example-user";
	public static String userLabel = "example-user-label";
	public static String chargeConversionID = "example-charge";
	public static String chargeLabel = "example-charge-label";
}
