/*
 * Stand-in for the InMobi SDK's entry point, which can't be had here: it keeps and prints the log
 * level and the app ID that it is handed.
 */
package com.inmobi.commons;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InMobi {
	public enum LOG_LEVEL { DEBUG }

	public static final List<String> calls = new ArrayList<String>();

	public static void setLogLevel(LOG_LEVEL level) {
		record("setLogLevel " + level);
	}

	public static void initialize(Context context, String appId) {
		record("initialize " + appId);
	}

	private static void record(String call) {
		calls.add(call);
		System.out.println("InMobi: " + call);
	}
}
