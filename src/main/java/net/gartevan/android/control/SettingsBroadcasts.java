/*
 * Extends the shared-registration broadcast base with a preferences file that is tied to the
 * system registration. When the first observer registers, init loads the current values and this
 * instance starts listening for preference changes; when the last observer unregisters, it stops
 * listening.
 */
package net.gartevan.android.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

public abstract class SettingsBroadcasts extends Broadcasts implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected final String sharedPreferencesFile;

	protected SettingsBroadcasts(IntentFilter filter, String sharedPreferencesFile) {
		// The filter is copied, so later changes to the caller's filter do not affect the system
		// registration.
		super(new IntentFilter(filter));
		this.sharedPreferencesFile = sharedPreferencesFile;
	}

	public SharedPreferences getSharedPreferences() {
		// Needs the context stored in Ctx; the file is private to the app.
		return Ctx.get().applicationContext().getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
	}

	@Override
	public boolean register(BroadcastReceiver receiver, IntentFilter filter) {
		if(super.register(receiver, filter)) {
			SharedPreferences sharedPreferences = getSharedPreferences();
			// init runs before the change listener is attached, so subclasses start from the
			// stored values.
			init(sharedPreferences);
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean unregister(BroadcastReceiver receiver) {
		if(super.unregister(receiver)) {
			getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called with the preferences each time the first observer registers.
	 */
	protected abstract void init(SharedPreferences sp);
}
