/*
 * Builds a view intent aimed at the messaging app, with the body text in the sms_body extra.
 */
package com.lorrorio.code.android.utils;

import android.content.Intent;

public class SMSIntent extends Intent
{
	public SMSIntent()
	{
		super(ACTION_VIEW);
		setType("vnd.android-dir/mms-sms");
	}

	public SMSIntent body(String pText)
	{
		putExtra("sms_body", pText);
		return this;
	}
}
