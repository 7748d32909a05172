/*
 * Shows notifications as long toasts. It keeps one Toast per notification id in a static map, so a
 * repeated id updates and re-shows the same toast.
 */
package com.lorrorio.code.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.lorrorio.code.android.web.bridge.JsonNotif;

import java.util.HashMap;

public class ToastHelper
{
	static final HashMap<String, Toast> notifs = new HashMap<String, Toast>();

	public static void show(JsonNotif notif, Context context)
	{
		Toast toast;
		if (!notifs.containsKey(notif.id)){
			toast = Toast.makeText(context, notif.desc, Toast.LENGTH_LONG);
			notifs.put(notif.id, toast);
		} else {
			toast = notifs.get(notif.id);
			toast.setText(notif.desc);
		}
		toast.show();
	}
}
