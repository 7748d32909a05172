package com.lorrorio.code.android;

/**
 * Latest lifecycle state of the application, used to decide how the connection with the servers
 * should be kept when the user comes back to the application.<br/>
 * Each state carries a numeric code.
 */
public enum AppState {
	/**
	 * Codes do not follow declaration order, so persist getCode() rather than ordinal().
	 */
	UNKNOWN(0), QUITTING(3), RESUMED(1), PAUSED(2), RESUMING_FROM_NOTIF(11);
	private final int code;
	private AppState(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}
