/*
 * Wraps a bound Android service. The constructor binds right away with auto-create. When the
 * connection arrives, the returned binder is stored as S and onConnect runs. A disconnect clears
 * the binder and calls onDisconnect. Callers should check isReady before touching binder, and call
 * unbind with the same context when done.
 */
package com.lorrorio.code.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.logging.Logger;

public abstract class Api<S extends Binder>
{
	private final static Logger log = Logger.getLogger(Api.class.getName());

	protected S binder;
	protected final Context context;
	protected final ServiceConnection connection;

	/**
	 * True only while a binder has been received and its process is still alive; otherwise a
	 * warning is logged on every call.
	 */
	public boolean isReady()
	{
		if (binder != null && binder.isBinderAlive() )
			return true;
		else
		{
			log.warning(getClass().getSimpleName() + " not ready yet");
			return false;
		}
	}

	protected void onConnect() { log.fine("Connect " + getClass().getSimpleName()); }
	protected void onDisconnect() { log.fine("Disconnect " + getClass().getSimpleName()); }

	public Api(Context context, Intent bindTo)
	{
		log.info("Creating " + getClass().getSimpleName());

		this.context = context;
		this.connection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder service)
			{
				log.info("api " + Api.this.getClass().getSimpleName() + " connected");
				try
				{
					binder = (S)service;
					onConnect();
				}
				catch (ClassCastException e) { log.severe(e.getMessage());
				}
			}
			@Override public void onServiceDisconnected(ComponentName name)
			{
				binder = null;
				onDisconnect();
			}
		};
		bind(context, bindTo, connection);
	}

	/**
	 * Unbinding a connection that is not registered, such as on a second call, throws
	 * IllegalArgumentException, which is logged instead of propagated.
	 */
	public void unbind()
	{
		try {
			log.fine("Unbinding " + getClass().getSimpleName());
			context.unbindService(connection);
		}
		catch (IllegalArgumentException e) {
			log.severe("Cannot unbind " + getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	public static boolean bind(Context context, Intent boundTo, ServiceConnection connection)
	{
		log.fine("TRY TO BIND SERVICE");
		return context.bindService(boundTo, connection, Context.BIND_AUTO_CREATE);
	}

}
