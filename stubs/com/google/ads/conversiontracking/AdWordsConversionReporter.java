/*
 * Stand-in for the AdWords conversion-tracking SDK's conversion reporter, which can't be had here:
 * it keeps and prints each report that it is handed.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
	public static final List<String> reports = new ArrayList<String>();

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
		String report = conversionId + " " + label + " " + value + " " + repeatable;
		reports.add(report);
		System.out.println("AdWordsConversionReporter: " + report);
	}
}
