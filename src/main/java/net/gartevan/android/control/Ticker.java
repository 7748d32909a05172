/*
 * Runs a callback repeatedly on its own background thread with a fixed delay between runs. The
 * thread starts in the constructor, resume sets the running flag and calls tick, which invokes the
 * callback and posts a delayed message whose handling calls tick again; pause clears the flag and
 * drops the pending message, and destroy stops the thread.
 */
package net.gartevan.android.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class Ticker implements Handler.Callback {

	private final static int ON_TICK = 10;

	protected final int delayMillis;
	protected final HandlerThread handlerThread;
	protected final Handler handler;
	protected final Callback tickCallback;

	protected boolean running;

	public Ticker(int delayMillis, int threadPriority, Callback tickCallback) {
		this.delayMillis = delayMillis;
		// The thread is named after the runtime class and started at once so its looper exists for
		// the handler.
		this.handlerThread = new HandlerThread(getClass().getName(), threadPriority);
		this.handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper(), this);
		this.tickCallback = tickCallback;
		running = false;
	}

	public void destroy() {
		handlerThread.quit();
	}

	@Override
	public boolean handleMessage(Message message) {
		// Only ON_TICK messages are handled; others are passed on by returning false.
		if(message.what == ON_TICK) {
			tick();
			return true;
		} else {
			return false;
		}
	}

	public Ticker resume() {
		running = true;
		// This first tick runs the callback on the caller's thread; the following ones run on the
		// handler thread. Each call to resume starts its own chain of delayed messages.
		tick();
		return this;
	}

	public Ticker pause() {
		running = false;
		handler.removeMessages(ON_TICK);
		return this;
	}

	protected void tick() {
		if(running) {
			tickCallback.onTick();
			// Scheduling after the callback makes the period equal to delayMillis plus the
			// callback's run time.
			handler.sendMessageDelayed(handler.obtainMessage(ON_TICK), delayMillis);
		}
	}

	public interface Callback {
		void onTick();
	}
}
