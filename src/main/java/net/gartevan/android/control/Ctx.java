/*
 * Keeps the application context and the currently resumed activity for code that has no context of
 * its own. The static holder class creates the single instance on first get, set stores only the
 * first non-null context, and onResume and onPause toggle isResumed.
 */
package net.gartevan.android.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

public class Ctx {
	
	public static Ctx get() {
		return Holder.singleton;
	}
	
	Activity currentActivity;
	
	Context applicationContext;

	private static final class Holder {
		/**
		 * The nested holder defers creation until get is first called, relying on class
		 * initialization.
		 */
		private final static Ctx singleton = new Ctx();
	}
	
	public Context applicationContext() {
		return applicationContext;
	}
	
	@SuppressLint("HardwareIds")
	public String androidId() {
		// Uses the same "android-id-" prefix as the device ids built in ApplicationConfig;
		// requires set to have run.
		return "android-id-" + Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void set(Context applicationContext) {
		// Later calls are ignored once a context is stored, and the application context is kept
		// instead of the one passed.
		if(applicationContext != null && this.applicationContext == null) {
			this.applicationContext = applicationContext.getApplicationContext();
		}
	}
	
	public void onPause() {
		currentActivity = null;
	}
	
	public void onResume(Activity activity) {
		currentActivity = activity;
	}
	
	public boolean isResumed() {
		return currentActivity != null;
	}
}
