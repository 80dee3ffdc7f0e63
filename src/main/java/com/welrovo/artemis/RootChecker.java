/*
 * Reports a device as rooted when Build.TAGS contains "test-keys" or an su binary exists at any of
 * three fixed paths; pass returns true only when neither holds.
 */
package com.welrovo.artemis;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class RootChecker {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

	// true when the device shows no sign of root: no su binary and no build signed with test keys.
	public static boolean pass(Context context) {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) return false;
		for (String path : SU_PATHS) {
			if (new File(path).exists()) return false;
		}
		return true;
	}
}
