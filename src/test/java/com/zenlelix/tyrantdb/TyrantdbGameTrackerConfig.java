/*
 * Test values for the ad-network IDs, each one distinct, so that AdNetworkTest can tell from the
 * InMobi, Unity and AdWords reports which field was read.
 */
package com.zenlelix.tyrantdb;

/** The game's ad-network IDs, which TyrantdbGameTracker finds by name. */
public class TyrantdbGameTrackerConfig {
	public static String inmobiID = "inmobi01";
	public static String activateConversionID = "activate01";
	public static String activateLabel = "activateLabel";
	public static String secondLoginConversionID = "secondLogin01";
	public static String secondLoginLabel = "secondLoginLabel";
	public static String unity3dAdsGameId = "unity01";
	public static String userConversionID = "user01";
	public static String userLabel = "userLabel";
	public static String chargeConversionID = "charge01";
	public static String chargeLabel = "chargeLabel";
}
