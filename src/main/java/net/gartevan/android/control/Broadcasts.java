/*
 * Base for receivers that share one system broadcast registration among many local observers. A
 * counter of observers decides when the subclass instance is registered with or unregistered from
 * the application context, while every observer is registered with LocalBroadcastManager, and send
 * delivers intents through that same manager. Ctx must already hold the application context before
 * any of these calls.
 */
package net.gartevan.android.control;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public abstract class Broadcasts extends BroadcastReceiver {
	
	private final static Logger log = Logger.getLogger(Broadcasts.class.getName());
	
	protected final IntentFilter filter;
	protected final AtomicInteger nObservers = new AtomicInteger();

	protected Broadcasts(IntentFilter filter) {
		this.filter = filter;
	}
	
	public boolean register(BroadcastReceiver receiver, IntentFilter filter) {
		boolean b;
		// Only the first observer registers this receiver with the system, so the return value is
		// true just on that transition.
		if(nObservers.getAndIncrement() == 0) {
			Ctx.get().applicationContext().registerReceiver(this, this.filter);
			b = true;
		} else {
			b = false;
		}
		LocalBroadcastManager.getInstance(Ctx.get().applicationContext()).registerReceiver(receiver, filter);
		return b;
	}
	
	public boolean unregister(BroadcastReceiver receiver) {
		boolean b;
		// The system registration is removed only when the count drops back to zero.
		if(nObservers.decrementAndGet() == 0) {
			Ctx.get().applicationContext().unregisterReceiver(this);
			b = true;
		} else {
			b = false;
		}
		LocalBroadcastManager.getInstance(Ctx.get().applicationContext()).unregisterReceiver(receiver);
		return b;
	}

	public static void send(Intent intent) {
		log.fine("Broadcast intent " + intent.toString());
		LocalBroadcastManager.getInstance(Ctx.get().applicationContext()).sendBroadcast(intent);
	}
}
