/*
 * Stand-in for Google Play services' advertising-ID service, which these machines lack: a Binder
 * that answers the getId call with the ID that the run hands it. install() makes it the device's
 * Play services under Robolectric.
 */
package com.zenlelix.tyrantdb.stub;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import static org.robolectric.Shadows.shadowOf;

public class AdvertisingIdService extends Binder {
	private final String id;

	public AdvertisingIdService(String id) {
		this.id = id;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		// Only getId, the first call, is answered; other codes, such as Play services'
		// limit-ad-tracking query, get false here.
		if (code != FIRST_CALL_TRANSACTION) {
			return false;
		}
		data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		reply.writeNoException();
		reply.writeString(id);
		return true;
	}

	public static void install(Application application, String id) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(application.getPackageManager()).installPackage(gms);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(gms.packageName, "AdvertisingIdService"), new AdvertisingIdService(id));
	}
}
