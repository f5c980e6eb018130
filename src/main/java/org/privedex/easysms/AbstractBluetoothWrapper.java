/*
 * Maps a wrapper class to the qualified name of the Bluetooth class it stands for, using the
 * wrapper's simple name.
 */
package org.privedex.easysms;

import android.os.Build;

/**
 * Base of the reflective Bluetooth wrappers. Before Eclair (SDK 5) the platform has no Bluetooth
 * API, so the backport library and the old Contacts API are used instead.
 */
public abstract class AbstractBluetoothWrapper {

	/** SDK number of the platform; Build.VERSION.SDK is the form that exists since SDK 1. */
	@SuppressWarnings("deprecation")
	static final int BUILD_VERSION = Integer.parseInt(Build.VERSION.SDK);

	static final boolean USE_BACKPORT = BUILD_VERSION < Build.VERSION_CODES.ECLAIR;

	private static final String BACKPORT_PACKAGE = "backport.android.bluetooth.";

	private static final String ANDROID_PACKAGE = "android.bluetooth.";

	/** The class of the platform (or backport) that a wrapper class stands for. */
	static String calcClassname(Class<?> wrapper) {
		return calcClassname(wrapper.getSimpleName());
	}

	static String calcClassname(String simpleName) {
		// The wrapper's simple name must match the target class. On SDK 4, "BluetoothSocket"
		// yields backport.android.bluetooth.BluetoothSocket; from SDK 5 it yields
		// android.bluetooth.BluetoothSocket.
		return (USE_BACKPORT ? BACKPORT_PACKAGE : ANDROID_PACKAGE) + simpleName;
	}
}
