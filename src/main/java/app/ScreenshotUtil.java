/*
 * Keeps app-wide state in static fields and provides helpers for logging, preferences, the
 * screenshot folder, toasts, media scanning and vibration. Every preference helper reads and
 * writes the same private "squick" SharedPreferences file. getScreenshotDir and ensureDirectory
 * work together: the first time a fallback folder is created, its path is saved as SCREENSHOT_DIR,
 * so later calls return that folder first. buildFilePath builds on getScreenshotDir to name new
 * screenshot files.
 */
package app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import app.screenshot.callback.BackPressListener;
import app.screenshot.callback.ActionListener;
import app.screenshot.callback.MainCallbacks;
import app.screenshot.callback.Refreshable;
import app.screenshot.callback.ListCallbacks;
import app.screenshot.callback.Updatable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ScreenshotUtil {

	public static float density;
	public static boolean gridResumed, donationShowing, colorPickerShowing;

	public static ActionListener screenshotCallback;
	public static BackPressListener backPressListener;
	public static Updatable dialogCallback;
	public static Refreshable pageTapCallback;
	public static MainCallbacks mainCallbacks;
	public static ListCallbacks listener;
	public static Intent shareIntent;

	/**
	 * Final, so callers change its contents but never replace the list itself.
	 */
	public static final ArrayList<String> pathList = new ArrayList<>();
	public static ArrayList<String> selectedPaths = new ArrayList<>();

	public static int scrollPosition = 0, currentPosition = 0;

	public static boolean widgetRunning, recreateFragment, dialogShowing, screenshotAvailable, isDeleting;



    public static void logException(Object data, Throwable t) {
        // Everything, including data.toString(), is inside the try, so a null data or a reporting
        // error is only printed and never reaches the caller.
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("EXCEPTION LOG : " + data.toString() + "     EXCEPTION GENERATED MESSAGE : " + t.getMessage());
            crashlytics.recordException(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String buildFilePath(Context context) {
        // The pattern yields an 18-character stamp (8 date digits, an underscore, 9 time digits
        // down to milliseconds), so two calls in the same millisecond give the same name; the
        // extension is the SS_TYPE preference.
        String formattedDate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());
        return getScreenshotDir(context).getAbsolutePath() + File.separator + formattedDate + "."+ getPref(context, "SS_TYPE");
    }

	public static void logInfo(Object data) {
		try {
			FirebaseCrashlytics.getInstance().log("PRINT LOG : "+data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasPref(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("squick", Context.MODE_PRIVATE);
		return preferences.contains(key);
	}

	public static Object getPref(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("squick", Context.MODE_PRIVATE);
		// Returns the raw stored object, or null for a missing key, so callers cast it and must
		// allow for absence.
		Map<String, ?> allEntries = pref.getAll();
		return allEntries.get(key);
	}

	public static void putPref(Context context, String key, Object value) {
		SharedPreferences sp = context.getSharedPreferences("squick", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Only String, Boolean and Integer are written; values of any other type, and null, store
		// nothing, though apply still runs.
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}
		editor.apply();
	}

	// Falls back from the saved directory to DCIM, Pictures, the storage root and finally the app's files dir.
	public static File getScreenshotDir(Context context) {
		// The saved SCREENSHOT_DIR comes first; ensureDirectory either finds it or creates it and
		// saves it again.
		File dirFqn = new File((String) getPref(context, "SCREENSHOT_DIR"));

		if (ensureDirectory(context, dirFqn)) return dirFqn;

		dirFqn = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");

		// The DCIM folder is used only if it already exists; unlike the other candidates it is
		// never created.
		if (dirFqn.exists()) return dirFqn;

		dirFqn = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");

		if (ensureDirectory(context, dirFqn)) return dirFqn;

		dirFqn = new File(Environment.getExternalStorageDirectory(), "Screenshots");
		if (ensureDirectory(context, dirFqn)) return dirFqn;

		dirFqn = new File(context.getFilesDir(), "Screenshots");
		// The app's private files folder is the last fallback.
		if (ensureDirectory(context, dirFqn)) return dirFqn;

		logInfo("This device is not allowing an access to the " + "sdCard. Screenshots will be available in app's gallery only");
		// Reached only if every candidate fails, and the files-folder path is returned even though
		// it could not be created.
		return dirFqn;
	}


	public static void showShortToast(Context context, String msg) {
		if (context == null || msg == null) return;
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// Bottom-aligned and shifted 200 pixels up so it shows above the bottom of the screen.
		toast.setGravity(Gravity.BOTTOM, 0, 200);
		toast.show();
	}

	public static void showLongToast(Context context, String msg) {
		// Unlike showShortToast, a null context is not checked here.
		if (msg == null) return;
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 200);
		toast.show();
	}

	public static void refreshMediaAll(String tag, Context context, String[] paths) {
		// On Android N and later the whole array goes to MediaScannerConnection in one call,
		// logging each scanned path; older versions send one scan broadcast per path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			MediaScannerConnection.scanFile(context, paths, null, (path, uri) -> logInfo("REFRESHED " + tag + " : " + path));
		} else {
			for (String path : paths) {
				scanFile(context, path);
			}
		}
	}

	public static void refreshMedia(String tag, Context context, String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			MediaScannerConnection.scanFile(context, new String[]{path}, null, (_path, _uri) -> logInfo("REFRESHED " + tag + " : " + _path));
		} else {
			scanFile(context, path);
		}
	}

	public static void scanFile(Context context, String path) {
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		context.sendBroadcast(scanFileIntent);
	}

	public static Boolean ensureDirectory(Context context, File file) {
		if (file.exists()) return true;
		else {
			// mkdir creates only the last path element, so the parent must already exist. On
			// success the folder is saved as SCREENSHOT_DIR, REFRESH_ALL is reset to false and any
			// registered screenshotCallback is told.
			if (file.mkdir()) {
				putPref(context, "SCREENSHOT_DIR", file.getAbsolutePath());
				putPref(context, "REFRESH_ALL", false);
				if (screenshotCallback != null) screenshotCallback.onFolderCreated(file);
				return true;
			} else return false;
		}
	}

	public static void vibrate(Context context) {
		// Unboxes the SS_DELETE_HF preference directly, so that key must have been stored as a
		// Boolean before this is called.
		if ((boolean) getPref(context, "SS_DELETE_HF")) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)
					== PackageManager.PERMISSION_GRANTED) {

				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Both branches vibrate for 30 ms; the VibrationEffect form is used from
						// Android O on, with the default amplitude.
						vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
					} else {
						vibrator.vibrate(30);
					}
				}
			}
		}
	}

}
