/*
 * Drives every AppInfoGetter and Downloader bridge method in the order a caller would: device
 * queries, the rating dialog, then an info fetch followed by one download per file name.
 * Endpoints, file names and dialog texts come from system properties with local defaults. Each
 * call goes through call, which prints it, and each asynchronous step is followed by poll, which
 * waits for the status to leave "0" and prints the outcome.
 */
package com.welrovo.artemis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for the game's native engine, which is not rebuilt: builds the app's NativeActivity under
 * Robolectric and calls the Java bridge methods by name, as the engine does through JNI, printing each
 * call and its result. Surefire's name patterns leave it out of the tests; the README starts it with
 * mvn -q test -Dtest=EngineExample -Dinfo.url=URL -Dbase.url=URL -Dfiles=a,b -Drating="message,positive,neutral,negative"
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	private static final long POLL_LIMIT_MILLIS = 60000;
	private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();

	private String call(Class<?> bridge, String name, String param) throws Exception {
		// Takes the first public method with that name and invokes it statically with the activity
		// and param, so overloads are not told apart.
		for (Method method : bridge.getMethods()) {
			if (method.getName().equals(name)) {
				String result = (String) method.invoke(null, activity, param);
				System.out.println(bridge.getSimpleName() + "." + name + "(" + param + ") = " + result);
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private void poll(boolean showPercent) throws Exception {
		long end = System.currentTimeMillis() + POLL_LIMIT_MILLIS;
		while (call(Downloader.class, "download_status_get", "").equals("0")) {
			// Past the limit it prints a message and stops waiting instead of failing, and the
			// error and error code are printed whatever the outcome.
			if (System.currentTimeMillis() > end) {
				System.out.println("gave up: still running after " + POLL_LIMIT_MILLIS + " ms");
				break;
			}
			// Percent is printed only for file downloads, once per 100 ms poll.
			if (showPercent) call(Downloader.class, "download_file_percent_get", "");
			Thread.sleep(100);
		}
		call(Downloader.class, "download_error_get", "");
		call(Downloader.class, "download_error_code_get", "");
	}

	@Test
	public void run() throws Exception {
		String baseURL = System.getProperty("base.url", "http://127.0.0.1:8080/");

		call(AppInfoGetter.class, "getPackageName", "");
		call(AppInfoGetter.class, "getResourceString", "app_name");
		call(AppInfoGetter.class, "getDeviceUUID", "");
		call(AppInfoGetter.class, "isRootDevice", "");
		call(AppInfoGetter.class, "openAppRatingCheckWin", System.getProperty("rating", "Rate this game?,Rate,Later,No"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog shows: " + shadowOf(dialog).getMessage()
				+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
				+ "] [" + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText()
				+ "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		call(AppInfoGetter.class, "getAppRatingCheckWinRet", "");

		// download_init comes before any other Downloader call and download_exit closes the run,
		// the same pairing as DownloaderTest's setup and teardown.
		call(Downloader.class, "download_init", "");
		call(Downloader.class, "info_url_set", System.getProperty("info.url", baseURL + "info.json"));
		call(Downloader.class, "download_exec_file_info", "");
		poll(false);
		// The files property is split on commas; each name's version and size from the info JSON
		// are printed before its download.
		for (String name : System.getProperty("files", "a.bin,b.bin,c.bin").split(",")) {
			call(Downloader.class, "file_info_version_get", name);
			call(Downloader.class, "file_info_size_get", name);
			// base_url_set is repeated before each file_name_set and download_exec so every file
			// is fetched from baseURL.
			call(Downloader.class, "base_url_set", baseURL);
			call(Downloader.class, "file_name_set", name);
			call(Downloader.class, "download_exec", "");
			poll(true);
			call(Downloader.class, "download_received_bytes_get", "");
			call(Downloader.class, "file_size_get", name);
		}
		call(Downloader.class, "file_save_path_get", "");
		call(Downloader.class, "download_exit", "");
	}
}
