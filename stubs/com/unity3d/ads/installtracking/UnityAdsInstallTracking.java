/*
 * Stand-in for Unity Ads' install tracking, which can't be had here: it keeps and prints each game
 * ID that it is handed.
 */
package com.unity3d.ads.installtracking;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityAdsInstallTracking {
	public static final List<String> gameIds = new ArrayList<String>();

	public static void track(Activity activity, String gameId) {
		gameIds.add(gameId);
		System.out.println("UnityAdsInstallTracking: " + gameId);
	}
}
