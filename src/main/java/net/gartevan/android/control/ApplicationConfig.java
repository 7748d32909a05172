/*
 * Holds process-wide app configuration: host URL, OS and version strings, user agent, tablet flag,
 * cache directories and a list of device identifiers. boot builds the single instance from the
 * Application and also seeds Ctx with the application context, and get returns that instance, or
 * null before boot. Device identifiers exist only after onPhoneStatePermissionGranted, which
 * restores stored ids from private shared preferences, reads IMEI and Android ID for those still
 * missing, saves them back and builds prefixed id strings. setManualId and enableDeveloperMode
 * change that result only if called before it.
 */
package net.gartevan.android.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.lorrorio.code.android.utils.JoulLogManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import net.gartevan.lib.io.json.JSONStringBuilder;

public class ApplicationConfig {
	
	private final static Logger log = Logger.getLogger(ApplicationConfig.class.getName());
	
	/**
	 * Computed once in the constructor from the context and boot arguments.
	 */
	public final String hostUrl,
						OS,
						appVersion,
						userAgentSuffix;
	public final boolean isTablet;
	private final File cacheDir;

	/**
	 * Assigned by boot right after construction, not by the constructor.
	 */
	private Application application;
	private PendingIntent pendingIntentOnCrash;
	
	private boolean developerModeFlag;
	private String
			manualId,
			imei,
			androidId,
			mac,
			serial,
			userAgent;
	private File
			externalDir;
	private String[]
			deviceIds;
	
	private volatile static ApplicationConfig instance;
	
	/**
	 * Only the call that finds no instance builds one; later calls ignore their arguments and
	 * return the existing instance.
	 */
	public static ApplicationConfig boot(String hostUrl, String userAgentPrefix, Application application) {
		if(instance == null) {
			Context appContext = application.getApplicationContext();
			instance = new ApplicationConfig(hostUrl, userAgentPrefix, appContext);
			instance.application = application;
			Ctx.get().set(appContext);
		}
		return instance;
	}

	public static ApplicationConfig get() {
		return instance;
	}
	
	/**
	 * Keys of the private preferences file where ids persist between runs; DEVELOPER_DEVICE_ID is
	 * returned as the only id in developer mode.
	 */
	private static final String
			DEVELOPER_DEVICE_ID = "android-id-developertest",
			PREFERENCES_PRIVATE_ID = "PREFERENCES_PRIVATE_ID",
			GARTEVAN_IMEI_ID = "GARTEVAN_IMEI_ID",
			GARTEVAN_ANDROID_ID = "GARTEVAN_ANDROID_ID",
			GARTEVAN_SERIAL_ID = "GARTEVAN_SERIAL_ID",
			GARTEVAN_MAC_ID = "GARTEVAN_MAC_ID",
			GARTEVAN_MANUAL_ID = "GARTEVAN_MANUAL_ID";
	
	public String[] getDeviceIds() {
		return deviceIds;
	}
	
	/**
	 * Joins ids with ", ", so {"imei-1", "android-id-a"} gives "imei-1, android-id-a"; empty until
	 * ids have been computed.
	 */
	public String getDeviceIdsHumanReadable() {
		return deviceIds == null ? "" : String.join(", ", deviceIds);
	}

	/**
	 * In developer mode returns just the developer id and skips preferences and hardware reads
	 * entirely.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	private String[] computeDeviceIds(Context context) {
		if(developerModeFlag) {
			log.info("[NATIVE] Setting device Id with devMode: " + DEVELOPER_DEVICE_ID);
			return new String[] {DEVELOPER_DEVICE_ID};
		}

		// Stored ids are restored first so the hardware reads below run only for ids still null,
		// and saveIds then persists what was found.
		readSharedPreferences(context);
		readIMEI(context);
		readAndroidId(context);
		saveIds(context);
		
		// At most seven entries can be filled (IMEI, Android ID and manual id once each, MAC and
		// serial twice each), so eight slots never overflow; copyOf trims to the k used, e.g. IMEI
		// plus Android ID gives length 2.
		String[] result = new String[8];
		
		int k = 0;
		if(imei != null) {
			result[k] = "imei-" + imei;
			log.info("[NATIVE] Setting device Id with IMEI: " + result[k]);
			k++;
		}
		if(androidId != null) {
			result[k] = "android-id-" + androidId;
			log.info("[NATIVE] Setting device Id with ANDROID ID: " + result[k]);
			k++;
		}
		if(manualId != null) {
			// The manual id is used as given, without a prefix.
			result[k] = manualId;
			log.info("[NATIVE] Setting device Id with manual ID: " + result[k]);
			k++;
		}
		// MAC and serial each yield two entries, one with their own prefix and one with the
		// "unknown-" prefix.
		if(mac != null) {
			result[k] = "mac-" + mac;
			log.info("[NATIVE] Setting device Id with MAC address: " + result[k]);
			k++;
			result[k] = "unknown-" + mac;
			log.info("[NATIVE] Setting device Id with MAC address (unknown prefix): " + result[k]);
			k++;
		}
		if(serial != null) {
			result[k] = "serial-" + serial;
			log.info("[NATIVE] Setting device Id with Serial ID: " + result[k]);
			k++;
			result[k] = "unknown-" + serial;
			log.info("[NATIVE] Setting device Id with Serial ID (unknown prefix): " + result[k]);
			k++;
		}
		
		return Arrays.copyOf(result, k);
	}

	private ApplicationConfig(String hostUrl, String userAgentPrefix, Context ctx) {
		this.hostUrl = hostUrl;
		
		try {
			// Logging is configured from the logging.properties asset before any other step logs;
			// a missing asset only produces a warning.
			JoulLogManager.configure(ctx.getAssets().open("logging.properties"), ctx);
		} catch(IOException e) {
			Log.w(ApplicationConfig.class.getName(), e);
		}
		
		// Remote WebView debugging follows the app's debuggable flag.
		boolean isDebugEnabled = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		WebView.setWebContentsDebuggingEnabled(isDebugEnabled);
		
		// For SDK 33 this gives "Android33/" followed by the device model.
		OS = "Android" + Build.VERSION.SDK_INT + "/" + Build.MODEL;

		String version;
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			log.severe("Could not retrieve Application version name");
			// The version falls back to "?" so userAgentSuffix is still built.
			version = "?";
		}
		appVersion = version;
		// With prefix "App/" and version "2.1" the suffix is "App/2.1; gzip".
		userAgentSuffix = userAgentPrefix + appVersion + "; gzip";

		// Large and extra-large screen size classes both count as tablets.
		isTablet = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		cacheDir = ctx.getCacheDir();
		log.info("Config application os=" + OS + ", application version=" + appVersion);
	}

	/**
	 * Reloads the logging configuration and records the external cache directory; that directory
	 * can be null when external storage is unavailable.
	 */
	public ApplicationConfig onDirectoryPermissionGranted(Context context) {
		try {
			JoulLogManager.configure(context.getAssets().open("logging.properties"), context);
		} catch(IOException e) {
			Log.w(ApplicationConfig.class.getName(), e);
		}
		externalDir = context.getExternalCacheDir();
		return this;
	}

	/**
	 * Must run after any setManualId or enableDeveloperMode call that should affect the ids.
	 */
	public ApplicationConfig onPhoneStatePermissionGranted(Context context) {
		deviceIds = computeDeviceIds(context);
		return this;
	}
	
	public void setUserAgentWebView(String userAgentWebView) {
		// Replaces the default OS-based user agent returned by getUserAgent.
		userAgent = userAgentWebView + " " + userAgentSuffix;
	}
	
	public static boolean isNullOrEmpty(String v) {
		return null == v || v.isEmpty();
	}

	/**
	 * True in developer mode or when at least one id field is non-empty; the fields stay null
	 * until onPhoneStatePermissionGranted has run.
	 */
	public boolean hasUniqueId() {
		return developerModeFlag || !(isNullOrEmpty(androidId) && isNullOrEmpty(imei) && isNullOrEmpty(manualId) && isNullOrEmpty(mac) && isNullOrEmpty(serial));
	}

	public File getCacheDir() {
		return cacheDir;
	}
	
	public File getExternalDir() {
		return externalDir;
	}

	public File getExternalDirBackupToCacheDir() {
		// Falls back to the internal cache directory when the external one was never set or was
		// null.
		return externalDir != null ? externalDir : cacheDir;
	}

	public String getUserAgent() {
		// Before setUserAgentWebView this is OS plus the suffix, e.g. "Android33/<model> App/2.1;
		// gzip".
		return userAgent == null ? OS + " " + userAgentSuffix : userAgent;
	}
	
	public String getHostUrl() {
		return hostUrl;
	}

	private void readSharedPreferences(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_PRIVATE_ID, Context.MODE_PRIVATE);
		imei = sp.getString(GARTEVAN_IMEI_ID, null);
		androidId = sp.getString(GARTEVAN_ANDROID_ID, null);
		serial = sp.getString(GARTEVAN_SERIAL_ID, null);
		mac = sp.getString(GARTEVAN_MAC_ID, null);
		// A manual id already set in memory wins over the stored one.
		if(manualId == null) manualId = sp.getString(GARTEVAN_MANUAL_ID, null);
		if(imei != null) {
			// Blank or whitespace-only stored values are treated as absent.
			if(imei.trim().isEmpty()) imei = null;
			else log.info("restoring imei " + imei + " from shared preferences");
		}
		if(androidId != null) {
			if(androidId.trim().isEmpty()) androidId = null;
			else log.info("restoring androidId " + androidId + " from shared preferences");
		}
		if(serial != null) {
			if(serial.trim().isEmpty()) serial = null;
			else log.info("restoring Serial ID " + serial + " from shared preferences");
		}
		if(mac != null) {
			if(mac.trim().isEmpty()) mac = null;
			else log.info("restoring MAC address " + mac + " from shared preferences");
		}
		if(manualId != null) {
			if(manualId.trim().isEmpty()) manualId = null;
			else log.info("restoring manualId " + manualId + " from shared preferences");
		}
	}
	
	/**
	 * Writes only IMEI, Android ID and manual id; MAC and serial are read from preferences but not
	 * written here. commit writes synchronously.
	 */
	private void saveIds(Context context) {
		SharedPreferences.Editor spe = context.getSharedPreferences(PREFERENCES_PRIVATE_ID, Context.MODE_PRIVATE).edit();
		if(imei != null) spe.putString(GARTEVAN_IMEI_ID, imei);
		if(androidId != null) spe.putString(GARTEVAN_ANDROID_ID, androidId);
		if(manualId != null) spe.putString(GARTEVAN_MANUAL_ID, manualId);
		spe.commit();
	}
	
	public void setManualId(String manualId) {
		if(manualId == null || manualId.trim().isEmpty()) this.manualId = null;
		else this.manualId = manualId;
	}
	
	public void enableDeveloperMode() {
		this.developerModeFlag = true;
	}
	
	@SuppressLint("MissingPermission")
	private void readIMEI(Context ctx) {
		// IMEI is read only when none was restored and READ_PHONE_STATE is granted.
		if(imei == null && ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				// Android O and later use getImei, older versions getDeviceId; a SecurityException
				// leaves the IMEI null.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) imei = telephonyManager.getImei();
				else imei = telephonyManager.getDeviceId();
			} catch(SecurityException e) {
				imei = null;
			}
		}
	}
	
	private void readAndroidId(Context context) {
		// A restored Android ID is kept; any failure while reading it leaves it null.
		if(androidId != null) return;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch(Throwable ignored) {
			androidId = null;
		}
	}
	
	/**
	 * Produces an object with deviceId (the joined id list), appVersion and OS; an IOException is
	 * swallowed and whatever was written so far is returned.
	 */
	public String toJson() {
		JSONStringBuilder out = new JSONStringBuilder(new StringBuilder());
		try {
			out.nextLevelObj();
			out.writeKeyUnsafe("deviceId");
			out.writeValue(getDeviceIdsHumanReadable());
			out.writeKeyUnsafe("appVersion"); out.writeValue(appVersion);
			out.writeKeyUnsafe("OS"); out.writeValue(OS);
			out.previousLevelObj();
		} catch(IOException ignored) {
		}
		return out.toString();
	}
	
	public void setOnCrashIntent(PendingIntent pendingIntentOnCrash) {
		this.pendingIntentOnCrash = pendingIntentOnCrash;
	}
	
	public PendingIntent getPendingIntentOnCrash() {
		return pendingIntentOnCrash;
	}
	
	public Application getApplication() {
		return application;
	}
	
	public String getAndroidId() {
		return androidId;
	}
}
