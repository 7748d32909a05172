/*
 * Base service that gives subclasses a Handler on its own background HandlerThread, created in
 * onCreate and quit in onDestroy. Subclasses receive messages in handleMessage on that thread, not
 * on the main thread. Every message helper first checks that the thread is alive, so calls made
 * after the thread has ended are dropped and the boolean helpers return false.
 */
package com.lorrorio.code.android.main;

import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;

public abstract class JoulService
extends
    Service
implements
    Handler.Callback {

    protected Handler handler;

    protected HandlerThread handlerThread;

    protected Handler handler() {

        return handler;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The thread is named after the concrete class and uses priority 0, the default thread
        // priority.
        handlerThread = new HandlerThread(getClass().getName(), 0);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    @Override
    public void onDestroy() {

        // Quitting discards messages still queued, delayed ones included.
        handlerThread.quit();
        super.onDestroy();
    }

    /**
     * handlerThread is null until onCreate, so none of these helpers may be called before it.
     */
    public void message(final int what) {

        if (handlerThread.isAlive()) {
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    public void message(final int what, final Object obj) {

        if (handlerThread.isAlive()) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    /** Send a message, removing the pending messages of the same type */
    public void messageUnique(final int what, final Object obj) {

        if (handlerThread.isAlive()) {
            handler.removeMessages(what);
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    public void messageUnique(final int what) {

        if (handlerThread.isAlive()) {
            handler.removeMessages(what);
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    /**
     * If a message of the same type is pending, does nothing.
     */
    public boolean messageUniqueDelayed(final int what, final long delay) {

        // Returns false both when the thread is not alive and when a message with this what is
        // already pending; in that case the pending message keeps its due time.
        if (handlerThread.isAlive() && !handler.hasMessages(what)) {
            handler.sendMessageDelayed(handler.obtainMessage(what), delay);
            return true;
        } else {
            return false;
        }
    }

    public boolean messageDelayedUniqueWhat(final int what, final Object obj, final long delay) {

        if (handlerThread.isAlive() && !handler.hasMessages(what)) {
            handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
            return true;
        } else {
            return false;
        }
    }

    public boolean messageDelayedUniqueWhatAndObj(final int what, final Object obj, final long delay) {

        // Unlike messageDelayedUniqueWhat, a pending message with the same what but another obj
        // does not block this one.
        if (handlerThread.isAlive() && !handler.hasMessages(what, obj)) {
            handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
            return true;
        } else {
            return false;
        }
    }

    public void messageDelayed(final int what, final Object obj, final long delay) {

        if (handlerThread.isAlive()) {
            handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
        }
    }

    /** Send a message, removing the pending messages of the opposite type */
    public void messageOpposite(final int what, final int opposite) {

        if (handlerThread.isAlive()) {
            handler.removeMessages(opposite);
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    public void messageNuke(final int what) {

        if (handlerThread.isAlive()) {
            handler.removeMessages(what);
        }
    }

    public void messageNukeAll() {

        if (handlerThread.isAlive()) {
            // A null token removes all pending callbacks and messages, not only those with a given
            // what.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
