/*
 * Tracks battery level, plug state, health, temperature and charge status from the system
 * battery-changed broadcast and re-announces each change as a local broadcast. The constructor
 * sets the static instance and registers it through SettingsBroadcasts, which on first
 * registration loads the low-battery threshold and plugged-exemption settings from the
 * "SettingsActivity" preferences and listens for their changes. A critical-level broadcast goes
 * out whenever the level changes or a setting changes while isLowBatt holds.
 */
package net.gartevan.android.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class Battery extends SettingsBroadcasts {

	public static final String
			BROADCAST_BATTERY_STATUS_UPDATED = "net.gartevan.battery.status.updated",
			BROADCAST_BATTERY_TEMPERATURE_UPDATED = "net.gartevan.battery.temperature.updated",
			BROADCAST_BATTERY_LEVEL_UPDATED = "net.gartevan.battery.level.updated",
			BROADCAST_BATTERY_PLUG_STATE_UPDATED = "net.gartevan.battery.plug.updated",
			BROADCAST_BATTERY_CRITICAL_LEVEL = "net.gartevan.battery.lowbatt";

	/**
	 * Default low-battery threshold as a fraction of full charge, 0.05 meaning 5%.
	 */
	public static final float LOW_BATTERY = 0.05f;
	public static final String
			LOW_BATT_THRESHOLD_SETTINGS = "low_batt",
			IGNORE_BATT_THRESHOLD_SETTINGS = "ignore_lowbatt_if_plugged";
	public static final boolean IGNORE_BATT_IF_PLUGGED = true;

	private static Battery singleton;

	private float lowBatteryThreshold = LOW_BATTERY;
	private boolean ignoreBattIfPlugged = IGNORE_BATT_IF_PLUGGED;
	/**
	 * Starting values mark each reading as not yet received; isReady compares against them.
	 */
	private int plugged = -1,
				status = BatteryManager.BATTERY_STATUS_UNKNOWN,
				temperature = -274,
				health = BatteryManager.BATTERY_HEALTH_UNKNOWN;

	private float batteryPercent = -1f;
	
	public Battery() {
		// The Battery instance registers itself both as the system receiver and as a local
		// receiver with the same filter.
		super(new IntentFilter("android.intent.action.BATTERY_CHANGED"), "SettingsActivity");
		singleton = this;
		register(this, filter);
	}

	@Override
	protected void init(SharedPreferences sp) {
		// The threshold is stored as a string; a non-numeric value makes parseFloat throw
		// NumberFormatException.
		lowBatteryThreshold = Float.parseFloat(sp.getString(LOW_BATT_THRESHOLD_SETTINGS, "" + LOW_BATTERY));
		ignoreBattIfPlugged = sp.getBoolean(IGNORE_BATT_THRESHOLD_SETTINGS, IGNORE_BATT_IF_PLUGGED);
	}
	
	public static Battery get() {
		// The constructor assigns singleton, so a null instance is created and registered on first
		// call.
		return singleton != null ? singleton : new Battery();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// compute battery percent
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level 45 at scale 100 gives 0.45; missing extras or a zero scale skip the update, and
		// the result is clamped to 0..1.
		if(level >= 0 && scale > 0) {
			float percent = (float)level / (float)scale;
			if(percent < 0f) percent = 0f;
			else if(percent > 1f) percent = 1f;
			if(batteryPercent != percent) {
				batteryPercent = percent;
				// The critical broadcast is sent before the level-updated broadcast, and only when
				// the percent actually changed.
				if(isLowBatt()) Broadcasts.send(new Intent(BROADCAST_BATTERY_CRITICAL_LEVEL));
				Broadcasts.send(new Intent(BROADCAST_BATTERY_LEVEL_UPDATED));
			}
		}
		
		// battery plug state
		int plugin = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		if(plugin >= 0 && this.plugged != plugin) {
			this.plugged = plugin;
			Broadcasts.send(new Intent(BROADCAST_BATTERY_PLUG_STATE_UPDATED));
		}
		
		// battery health
		int batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		if(batteryHealth >= 0 && batteryHealth != health) {
			health = batteryHealth;
		}
		
		// battery temperature
		final int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -2740) / 10;
		if(temp > 0 && temp != this.temperature) {
			temperature = temp;
			Broadcasts.send(new Intent(BROADCAST_BATTERY_TEMPERATURE_UPDATED));
		}

		// battery status (charging, discharging, full)
		final int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		if(batteryStatus >= 0 && batteryStatus != this.status) {
			status = batteryStatus;
			Broadcasts.send(new Intent(BROADCAST_BATTERY_STATUS_UPDATED));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if(key.equals(LOW_BATT_THRESHOLD_SETTINGS)) {
			// The current threshold is the fallback if the key has no value.
			lowBatteryThreshold = Float.parseFloat(sp.getString(key, "" + lowBatteryThreshold));
		} else if(key.equals(IGNORE_BATT_THRESHOLD_SETTINGS)) {
			ignoreBattIfPlugged = sp.getBoolean(key, IGNORE_BATT_IF_PLUGGED);
		} else {
			// Other keys leave the state unchanged and send nothing.
			return;
		}
		if(isLowBatt()) Broadcasts.send(new Intent(BROADCAST_BATTERY_CRITICAL_LEVEL));
	}
	
	public boolean isReady() {
		// True only once every reading differs from its initial marker.
		return plugged > -1 && status != BatteryManager.BATTERY_STATUS_UNKNOWN && batteryPercent > -1f && temperature > -274 && health != BatteryManager.BATTERY_HEALTH_UNKNOWN;
	}

	public boolean isLowBatt() {
		// Plugged value 0 means running on battery; with the plugged exemption on, a device still
		// at the initial -1 plug state is not low, while with the exemption off the initial -1
		// percent counts as below threshold.
		return (!ignoreBattIfPlugged || plugged == 0) && batteryPercent < lowBatteryThreshold;
	}

	public int getPlugged() {
		return plugged;
	}

	public boolean isPlugged() {
		return plugged > 0;
	}

	public float getBatteryPercent() {
		return batteryPercent;
	}

	public int getStatus() {
		return status;
	}

	public int getTemperature() {
		return temperature;
	}
	
	public int getHealth() {
		return health;
	}

	public float getLowBattThreshold() {
		return lowBatteryThreshold;
	}

	public boolean ignoreBattIfPlugged() {
		return ignoreBattIfPlugged;
	}

	public void setLowBattThreshold(float v) {
		this.lowBatteryThreshold = v;
	}
}
