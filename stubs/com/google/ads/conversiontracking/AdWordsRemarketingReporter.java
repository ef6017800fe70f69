/*
 * Stand-in for the AdWords conversion-tracking SDK's remarketing reporter, which can't be had
 * here: it keeps and prints each report that it is handed.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdWordsRemarketingReporter {
	public static final List<String> reports = new ArrayList<String>();

	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
		String report = conversionId + " " + customParameters;
		reports.add(report);
		System.out.println("AdWordsRemarketingReporter: " + report);
	}
}
