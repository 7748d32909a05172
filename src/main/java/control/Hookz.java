/*
 * Wires up the application when constructed: it starts Tracking with GeolocService, registers
 * itself as a local broadcast receiver for a set of actions, marks tracking as background and
 * boots ApplicationConfig. On a permissions-granted broadcast it boots again and calls Tracking's
 * lazy step. On CLEAR_JS_DATA_MESSAGE, which ErrorFragment's dialog sends, it deletes files under
 * the app data root and clears the SettingsActivity preferences. release reverses the construction
 * by unregistering, quitting tracking and setting Ctx to null.
 */
package control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrorio.code.android.location.GeolocService;
import com.lorrorio.code.gartevan.android.web.ErrorFragment;

import java.io.File;
import java.util.logging.Logger;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Ctx;
import net.gartevan.android.control.Tracking;

public class Hookz extends BroadcastReceiver {
	private static final Logger log = Logger.getLogger(Hookz.class
			.getName());

	public static final String BROADCAST_LOCAL_ACTION_EXTRA = "localBroadcastAction";

	public static final String PREF_TRACKING_STARTED = "gartevanDriverTrackingStarted";
	public static final String SHARED_DRIVER_NAME = "gartevanDriverPrefrences";
	
	final IntentFilter intentFilter;

	public Hookz(Application context) {
		super();

		log.info("Init application");
		// Tracking service
		Tracking.init(GeolocService.class);

		// intent filter for tracking flags
		intentFilter = new IntentFilter();
		// Only PERMISSIONS_GRANTED and CLEAR_JS_DATA_MESSAGE lead to work in onReceive. The other
		// actions are received but change nothing.
		intentFilter.addAction("net.gartevan.android.TRACE_UPDATED");
		intentFilter.addAction("net.gartevan.android.TRACE_SAME");
		intentFilter.addAction("net.gartevan.android.TRACKING_EXPIRED");
		intentFilter.addAction("net.gartevan.android.STOP_TRACKING_ON_LOWBATT");
		intentFilter.addAction("net.gartevan.android.TRACKING_CONTROL_ACQUIRED");
		intentFilter.addAction("net.gartevan.android.TRACKING_CONTROL_RELEASED");
		intentFilter.addAction("net.gartevan.android.TRACKING_STARTED");
		intentFilter.addAction("net.gartevan.android.TRACKING_STOPPED");
		intentFilter.addAction("net.gartevan.network.BROADCAST_HTTP_ERROR");
		intentFilter.addAction("net.gartevan.android.WEBVIEW_HTTP_ERROR");
		intentFilter.addAction(ErrorFragment.CLEAR_JS_DATA_MESSAGE);
		intentFilter.addAction("net.gartevan.android.PERMISSIONS_GRANTED");
		// Registered on the local manager, so only broadcasts sent in this process through
		// LocalBroadcastManager reach onReceive. release removes the registration.
		LocalBroadcastManager.getInstance(Ctx.get().applicationContext())
				.registerReceiver(this, intentFilter);

		// background/foreground
		Tracking.get().config().setForeground(false);

		// one boot
		boot(context);
	}

	private void boot(Context context) {
		log.info("Booting");

		// boot
		ApplicationConfig.get().onDirectoryPermissionGranted(context).onPhoneStatePermissionGranted(context);
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("net.gartevan.android.PERMISSIONS_GRANTED".equals(action)) {
			// Runs boot again now that permissions are granted, using the application context
			// rather than the context passed to onReceive.
			boot(Ctx.get().applicationContext());
			Tracking.get().lazy();

		} else if ("net.gartevan.android.TRACKING_EXPIRED".equals(action)) {
			// nothing

		} else if ("net.gartevan.network.BROADCAST_HTTP_ERROR".equals(action)
				|| "net.gartevan.android.WEBVIEW_HTTP_ERROR".equals(action)) {
			// nothing

		} else if (ErrorFragment.CLEAR_JS_DATA_MESSAGE.equals(action)) {
			File cacheDir = ApplicationConfig.get().getCacheDir();

			if (cacheDir != null) {
				// The parent of the cache directory is used as the data root, and each entry in it
				// except lib is passed to deleteFileOrDirectory.
				File root = new File(cacheDir.getParent());

				if (root.exists()) {
					for (String file : root.list()) {
						if (!file.equals("lib")) {
							deleteFileOrDirectory(new File(root, file));
						}
					}
				}
			}

			// Also empties the SettingsActivity preferences, and commit writes the change
			// synchronously.
			SharedPreferences pref = Ctx.get()
					.applicationContext()
					.getSharedPreferences("SettingsActivity",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			ed.clear()
			.commit();
		}
	}

	/**
	 * Recurses into directories and calls delete on each non-directory file it reaches. A null
	 * argument is ignored.
	 */
	public void deleteFileOrDirectory(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					deleteFileOrDirectory(new File(file, children[i]));
				}
			} else {
				file.delete();
			}
		}
	}

	/**
	 * Reverses the constructor: unregisters from the local manager, quits tracking and sets Ctx to
	 * null.
	 */
	public void release() {
		LocalBroadcastManager.getInstance(Ctx.get().applicationContext())
				.unregisterReceiver(this);
		Tracking.get().quit();
		Ctx.get().set(null);
	}

	/**
	 * The driver preferences file, which is separate from the SettingsActivity file cleared on
	 * CLEAR_JS_DATA_MESSAGE.
	 */
	public static SharedPreferences getPrefs() {
		return Ctx.get().applicationContext().getSharedPreferences(
				SHARED_DRIVER_NAME, Context.MODE_PRIVATE);
	}
}
