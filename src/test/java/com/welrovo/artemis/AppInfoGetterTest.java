/*
 * Runs AppInfoGetter's bridge methods against a Robolectric NativeActivity and checks the strings
 * they return: package name, resource lookup, a persisted device UUID, the root flag and the
 * rating dialog's result. Each call passes the activity plus one string argument and gets a string
 * back, with flags as "0"/"1" and "-1" meaning no answer yet.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppInfoGetterTest {
	/**
	 * Built but never taken through its lifecycle; the tests only need it as a Context.
	 */
	private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();

	@Test
	public void packageName() {
		assertEquals("jp.co.nordatra.niladsmp", AppInfoGetter.getPackageName(activity, ""));
	}

	@Test
	public void resourceString() {
		assertEquals("Niladsmp", AppInfoGetter.getResourceString(activity, "app_name"));
		assertThrows(Resources.NotFoundException.class, () -> AppInfoGetter.getResourceString(activity, "no_such_string"));
	}

	@Test
	public void deviceUUIDIsMadeOnceAndKept() throws Exception {
		String uuid = AppInfoGetter.getDeviceUUID(activity, "");
		// Round-tripping through UUID.fromString shows the value is a canonical lower-case UUID
		// string, not just any text.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertEquals(uuid, AppInfoGetter.getDeviceUUID(activity, ""));
		// The UUID is kept in dummy.dat under the files directory, which is why the second call
		// returns the same value.
		assertEquals(uuid, new String(Files.readAllBytes(new File(activity.getFilesDir(), "dummy.dat").toPath())));
	}

	@Test
	public void rootCheck() {
		assertEquals("0", AppInfoGetter.isRootDevice(activity, ""));
		// Only the presence of test-keys in the tag list matters; release-keys alongside it does
		// not clear the flag.
		ShadowBuild.setTags("release-keys,test-keys");
		assertEquals("1", AppInfoGetter.isRootDevice(activity, ""));
	}

	@Test
	public void ratingDialog() {
		AppInfoGetter.openAppRatingCheckWin(activity, "Rate us?,Yes,Later,No");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("-1", AppInfoGetter.getAppRatingCheckWinRet(activity, ""));

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// AlertDialog delivers button clicks through a message on the main looper, so idling it
		// runs the listener before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", AppInfoGetter.getAppRatingCheckWinRet(activity, ""));

		// The engine reads ASCII digits on a device set to Arabic too.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar"));
		try {
			assertEquals("1", AppInfoGetter.getAppRatingCheckWinRet(activity, ""));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
