/*
 * A listener that repeats on a MessageHandler. Calling on posts a message with its what code after
 * millis, and each handled message queues the next one before onMessage runs, until off clears the
 * flag and removes pending messages. It must also be registered through listen.
 */
package com.lorrorio.code.android.utils;

import android.os.Message;

public abstract class PeriodicStuff implements HandlerListener
{
	protected final long millis;
	public final int what;

	private boolean on;

	protected PeriodicStuff(int what, long millis)
	{
		this.what = what;
		this.millis = millis;
	}

	/**
	 * Called every <code>millis</code> milliseconds.
	 *
	 * @param message
	 * @return true to prevent listeners after this one from hearing the message
	 */
	protected abstract boolean onMessage(Message message);

	@Override
	public boolean handleMessage(Message message, MessageHandler handler)
	{
		if (message.what == this.what){
			// The hasMessages check keeps at most one message pending, so calling on twice does
			// not start a second chain.
			if (on && !handler.hasMessages(this.what))
				handler.sendMessageDelayed(handler.obtainMessage(this.what), this.millis);
			return onMessage(message);
		}
		else
			return false;
	}

	public void off(MessageHandler handler)
	{
		handler.removeMessages(what);
		on = false;
	}

	public void on(MessageHandler handler)
	{
		on = true;
		if (!handler.hasMessages(what))
			handler.sendMessageDelayed(handler.obtainMessage(what), millis);
	}
}
