/*
 * Ties the tracker to an Activity's life cycle: init runs once in onCreate, then each resume, stop
 * and permission answer is passed on, so the tracker can time sessions and carry on after its
 * permission prompt.
 */
package com.zenlelix.tyrantdb.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenlelix.tyrantdb.TyrantdbGameTracker;

/** A game's Activity, wired to the tracker as TyrantdbGameTracker's class comment shows. */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The final true makes init ask for permissions, and the answer to that request arrives in
		// onRequestPermissionsResult below.
		TyrantdbGameTracker.init(this, "YOUR_APP_ID", "channel01", "1.2.3", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TyrantdbGameTracker.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TyrantdbGameTracker.onStop(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
