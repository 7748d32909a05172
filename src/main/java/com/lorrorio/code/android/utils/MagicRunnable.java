/*
 * A concurrent queue that carries its own Runnable. Running that Runnable drains the queue,
 * passing each polled element to magic until the queue is empty.
 */
package com.lorrorio.code.android.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MagicRunnable<E> extends ConcurrentLinkedQueue<E>
{
	private static final long serialVersionUID = -4094627198375194809L;

	protected final Runnable magicRunnable = new Runnable()
	{
		public void run()
		{
			while (!isEmpty())
				magic(poll());
		}
	};

	public Runnable run() { return magicRunnable; }

	public abstract void magic(E element);
}
