/*
 * Static helpers that each take an activity or context plus a string parameter and return a
 * string: package name, a named string resource, a UUID kept in app-private storage, a root-check
 * flag, and a three-button dialog. The dialog works in two steps: openAppRatingCheckWin resets the
 * shared result to -1 and shows the dialog later on the UI thread, then getAppRatingCheckWinRet is
 * polled until a button click sets 0, 1 or 2.
 */
package com.welrovo.artemis;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class AppInfoGetter {
	public static String getPackageName(NativeActivity nativeActivity, String param) {
		return nativeActivity.getPackageName();
	}

	public static String getResourceString(Context context, String param) {
		Resources resources = context.getResources();
		// getIdentifier yields 0 when no string resource has this name, and getString(0) then
		// throws Resources.NotFoundException.
		int id = resources.getIdentifier(param, "string", context.getPackageName());
		return resources.getString(id);
	}

	// Generates a random UUID on first call and persists it in "dummy.dat"; later calls read it back.
	public static String getDeviceUUID(NativeActivity nativeActivity, String param) {
		String uuidString = "";
		
		File filesDir = nativeActivity.getFilesDir();
		File dummyFile = new File(filesDir, "dummy.dat");
		// File existence alone decides between creating a new UUID and reading the stored one.
		if (!dummyFile.exists()) {
			uuidString = UUID.randomUUID().toString();
			
			FileOutputStream fos = null;
			try {
				fos = nativeActivity.openFileOutput("dummy.dat", Context.MODE_PRIVATE);
				// No newline is written, so the read branch gets back exactly the ASCII UUID text.
				fos.write(uuidString.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			FileInputStream fis = null;
			InputStreamReader isr = null;
			try {
				fis = nativeActivity.openFileInput("dummy.dat");
				isr = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				// If reading fails, the exception is only printed and the empty string is
				// returned.
				uuidString = builder.toString();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) fis.close();
					if (isr != null) isr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return uuidString;
	}
	
	// "0" when the root check passes, "1" otherwise.
	public static String isRootDevice(NativeActivity nativeActivity, String param) {
		boolean result = RootChecker.pass(nativeActivity);
		return result ? "0" : "1";
	}
	
	/**
	 * -1 means no button pressed yet; 0, 1 and 2 are positive, neutral and negative.
	 */
	private static int _appRatingRet = -1;
	private static AlertDialog.Builder _builder = null;

	// param is "message,positive,neutral,negative"; the chosen button index is read via getAppRatingCheckWinRet.
	public static String openAppRatingCheckWin(NativeActivity nativeActivity, String param) {
		_appRatingRet = -1;
		// Limit 2 splits at the first comma only, e.g. "Rate?,Yes,Later,No" gives message "Rate?"
		// and titles Yes, Later, No; at least three titles are required.
		final String[] parts = param.split(",", 2);
		final String message = parts[0];
		final String[] buttonTitle = parts[1].split(",");
		_builder = new AlertDialog.Builder(nativeActivity);
	    _builder.setMessage(message);
	    _builder.setPositiveButton(buttonTitle[0], new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		_appRatingRet = 0;
	    		_builder = null;
	        }
	    });
	    _builder.setNeutralButton(buttonTitle[1], new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		_appRatingRet = 1;
	    		_builder = null;
	        }
	    });
	    _builder.setNegativeButton(buttonTitle[2], new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		_appRatingRet = 2;
	    		_builder = null;
	        }
	    });
	    // With no way to cancel, the dialog can close only through a button that sets the result.
	    _builder.setCancelable(false);

	    // The method returns before the user answers, so callers must poll for the result.
	    nativeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_builder.create().show();	
			}
	    });

		return "";
	}
	
	public static String getAppRatingCheckWinRet(NativeActivity nativeActivity, String param) {
		return String.valueOf(_appRatingRet);
	}
}
