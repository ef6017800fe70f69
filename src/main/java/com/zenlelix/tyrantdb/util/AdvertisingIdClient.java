/*
 * Binds to the Play services advertising-ID service and waits on a latch for the binder that
 * onServiceConnected hands over. It then makes one raw binder transaction and reads the ID string
 * from the reply. Every failure path returns null, and once the bind has succeeded the finally
 * block frees both parcels and unbinds.
 */
package com.zenlelix.tyrantdb.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services' advertising-ID service for the device's advertising ID. It blocks
 * while it waits for the service, so it must not run on the main thread.
 */
public class AdvertisingIdClient {

	public static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Returns null when Play services is absent, gives no binder within 10 seconds, or fails.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) {
		try {
			// If Play services is missing, this throws NameNotFoundException, which ends the call
			// with null before any bind is attempted.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		// A one-slot array lets the connection callback hand the binder over to this waiting
		// thread.
		final IBinder[] binder = new IBinder[1];
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			return null;
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// Waits ten seconds at most; a timeout or a null binder gives null, and the finally
			// block still unbinds.
			if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) {
				return null;
			}
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			binder[0].transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Rethrows an exception reported by the service; the catch below turns it into null.
			reply.readException();
			return new AdInfo(reply.readString());
		} catch (Exception e) {
			return null;
		} finally {
			data.recycle();
			reply.recycle();
			context.unbindService(connection);
		}
	}
}
