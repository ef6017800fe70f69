/*
 * Stand-in for the InMobi analytics SDK, which can't be had here: it keeps and prints each custom
 * goal that it is handed.
 */
package com.inmobi.analytics;

import java.util.ArrayList;
import java.util.List;

public class InMobiAnalytics {
	public static final List<String> goals = new ArrayList<String>();

	public static void reportCustomGoal(String goal) {
		goals.add(goal);
		System.out.println("InMobiAnalytics: " + goal);
	}
}
