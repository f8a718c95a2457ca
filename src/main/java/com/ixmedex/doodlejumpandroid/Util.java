/*
 * Static device helpers. ifga runs a license check that first looks for a fixed installed package
 * and falls back to a native check. Two methods grade the device: one by total RAM read from
 * /proc/meminfo, one by display width in pixels. The constants are the three resolution levels
 * returned by getDeviceResolutionLevel.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class Util {

	// native license check, used when the package check fails
	private static native boolean plca();
	

	public static boolean ifga(Context context) {
		boolean result = false;

		// A null context or missing PackageManager skips the package lookup and leaves the
		// decision to the native check.
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm == null) {
				Log.w("DoodleJump", "License check unable to find PackageManager, returning false.");
			} else {
				try {
					pm.getPackageInfo("com.realarcade.DOJ", PackageManager.GET_ACTIVITIES);
					Log.i("DoodleJump", "License check successfully found package: com.realarcade.DOJ" );
					result = true;
				} catch (PackageManager.NameNotFoundException e) {
					Log.i("DoodleJump", "License check unable to find package: com.realarcade.DOJ" );
					result = false;
				}
			}
		}

		// The native check runs only when the package lookup did not succeed.
		if (!result) {
			result = Util.plca();
		}

		return result;
	}

	public static final int DEVICE_RES_LOW = 0;
	public static final int DEVICE_RES_MED = 1;
	public static final int DEVICE_RES_HIGH = 2;

	public static int deviceRamSize() {
		int ramSize = 0;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String firstLine = reader.readLine();

			// Reads the first line of /proc/meminfo and replaces it with the digits after
			// "MemTotal:". For "MemTotal: 1024000 kB" that gives "1024000", which is in kB.
			String ramValue = Pattern.compile("MemTotal:\\s*(\\d*).*").matcher(firstLine).replaceAll("$1");
			if (ramValue != null) {
				// A line that does not match stays unchanged, so parseInt throws and the method
				// returns 0.
				ramSize = Integer.parseInt(ramValue);

				Log.i("INFO", "Ram: " + ramValue);
			}

			reader.close();
		} catch (Exception ex) {
			Log.i("INFO", "RAM info error: " + ex);
		}
		
		return ramSize;
	}

	// 640 * 512
	public static boolean isLowMemoryDevice() {
		boolean result = false;

		int ramSize = deviceRamSize();

		// If total memory size is not recognized, keep result as false.
		if (ramSize > 0) {

			// 640 * 512 = 327680 kB, so a device below that is treated as low-memory. A failed
			// read gives 0 and is treated as not low.
			if (ramSize < 640 * 512) {
				result = true;
			}
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	public static int getDeviceResolutionLevel(Activity a) {
		int result = DEVICE_RES_LOW;

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = a.getWindowManager().getDefaultDisplay();

		display.getMetrics(metrics);

		// Uses the width in the current orientation: 720 gives HIGH, 480 gives MED and 320 gives
		// LOW.
		if (metrics.widthPixels >= 560)
			result = DEVICE_RES_HIGH;
		else if (metrics.widthPixels >= 400)
			result = DEVICE_RES_MED;

		return result;
	}
}
