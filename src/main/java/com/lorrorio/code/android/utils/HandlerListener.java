package com.lorrorio.code.android.utils;

import android.os.Message;

/**
 * Every listener sees every message, so each must check message.what itself.
 */
public abstract interface HandlerListener
{
	/**
	 * When a new message arrives in the queue
	 *
	 * @param message
	 * @param handler
	 * @return true to prevent listeners after this one from hearing the message
	 */
	public abstract boolean handleMessage(Message message, MessageHandler handler);
}
