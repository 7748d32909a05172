/*
 * A Handler on the main looper that passes each message to its registered listeners in order until
 * one returns true. The listener set is created lazily, with room for 8, on the first call to
 * listen.
 */
package com.lorrorio.code.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import net.gartevan.lib.array.set.ArraySetOf;

public class MessageHandler extends Handler
{
	protected ArraySetOf<HandlerListener> listeners;

	public MessageHandler(Context context)
	{
		super(context.getMainLooper());
	}

	public void handleMessage(Message msg)
	{
		if (listeners !=null){
			// a listener returning true stops the propagation
			for (HandlerListener listener: listeners)
				if (listener.handleMessage(msg, this))
					break;
		}
	}

	public void listen(HandlerListener listener)
	{
		if (listeners == null)
			listeners = new ArraySetOf<HandlerListener>(HandlerListener.class, 8);
		listeners.addUnique(listener);
	}
}
