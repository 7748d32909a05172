/*
 * Base activity that runs subclass setup in a fixed order and gives subclasses a main-thread
 * Handler for messages. onCreate creates the handler and collects broadcast actions from
 * registerActions, registering a local receiver only if any were added. Then, if checkIntent
 * accepts the launch intent, it runs onSetup, sets the view from createViews and calls
 * onAfterSetup. The message helpers queue work that the subclass's handleMessage receives on the
 * main looper. Resume and pause are recorded in UIState, and onDestroy runs its hook before
 * unregistering the receiver.
 */
package com.lorrorio.code.android.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.logging.Logger;

import net.gartevan.android.control.UIState;

public abstract class JoulActivity
extends
    Activity
implements
    Handler.Callback {

    private static final Logger log = Logger.getLogger(JoulActivity.class.getName());

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even for messages sent from
     * bridge or worker threads.
     */
    protected Handler handler;

    /** Hosts hidden views added through addHiddenView() */
    protected ViewGroup container;

    /** Use method registerAction() to populate */
    private IntentFilter intentFilter;

    /** Use method onReceive() to catch broadcasts */
    private BroadcastReceiver receiver;

    /**
     * Set by the first checkResuming call and cleared at the end of onResume; volatile so each
     * thread sees the latest value.
     */
    private volatile boolean resuming;

    @Override
    protected void onCreate(final Bundle savedState) {

        super.onCreate(savedState);

        // Handler will be used by onSetup and beyond
        handler = new Handler(getMainLooper(), this);

        // Optionally register broadcast receptions
        intentFilter = new IntentFilter();
        // The filter must exist before registerActions runs, because registerAction adds to it
        // directly.
        registerActions();
        if (intentFilter.countActions() > 0) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    JoulActivity.this.onReceive(context, intent);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        }

        // Setup the UI
        if (checkIntent(getIntent())) {
            // When checkIntent refuses the intent, none of the setup hooks run and no content view
            // is set.
            onSetup(savedState);
            setContentView(createViews(savedState));
            onAfterSetup(savedState);
        }
    }

    protected void registerActions() {
        // Override to register actions
    }

    protected IntentFilter registerAction(final String action) {

        intentFilter.addAction(action);
        return intentFilter;
    }

    protected boolean onReceive(final Context context, final Intent intent) {

        // Override to catch broadcast actions
        return false;
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        // A refused intent is dropped entirely: getIntent keeps the previous one and
        // afterNewIntent is not called.
        if (checkIntent(intent)) {
            setIntent(intent);
            super.onNewIntent(intent);
            afterNewIntent(intent);
        }
    }

    protected abstract void onSetup(Bundle savedState);

    protected boolean checkIntent(final Intent intent) {

        return true;
    }

    protected abstract void afterNewIntent(Intent intent);

    protected abstract ViewGroup createViews(Bundle savedState);

    protected void onAfterSetup(final Bundle savedState) {

        // Default to no-op
    }

    protected Handler handler() {

        return handler;
    }

    public void message(final int what) {

        handler.sendMessage(handler.obtainMessage(what));
    }

    public void message(final int what, final Object obj) {

        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /** Send a message, removing the pending messages of the same type */
    public void messageUnique(final int what, final Object obj) {

        // Removes every pending message with this what, whatever its obj.
        handler.removeMessages(what);
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void messageUnique(final int what) {

        handler.removeMessages(what);
        handler.sendMessage(handler.obtainMessage(what));
    }

    /** Send a message, removing the pending messages of the opposite type */
    public void messageOpposite(final int what, final int opposite) {

        handler.removeMessages(opposite);
        handler.sendMessage(handler.obtainMessage(what));
    }

    public void messageNuke(final int what) {

        handler.removeMessages(what);
    }

    /**
     * If a message of the same type is pending, does nothing.
     */
    public boolean messageUniqueDelayed(final int what, final long delay) {

        // A pending message keeps its original due time, and the new delay is not applied.
        if (handler.hasMessages(what)) {
            return false;
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(what), delay);
            return true;
        }
    }

    public boolean messageDelayedUniqueWhat(final int what, final Object obj, final long delay) {

        if (handler.hasMessages(what)) {
            return false;
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
            return true;
        }
    }

    public boolean messageDelayedUniqueWhatAndObj(final int what, final Object obj, final long delay) {

        // Here both what and obj must match, and the Handler compares obj by reference.
        if (handler.hasMessages(what, obj)) {
            return false;
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
            return true;
        }
    }

    public void messageDelayed(final int what, final Object obj, final long delay) {

        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
    }

    public void addHiddenView(final View hidden) {

        // The subclass must assign container before this is called, and the view is added at 0 by
        // 0 size.
        container.addView(hidden, new ViewGroup.LayoutParams(0, 0));
    }

    /**
     * The first call sets the flag and returns false. A call while the flag is still set goes
     * straight to Activity.onResume, skipping the UIState update, and returns true.
     */
    protected boolean checkResuming() {

        if (resuming) {
            super.onResume();
            return true;
        } else {
            resuming = true;
            return false;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        UIState.current().set(this, UIState.RESUMED);
        resuming = false;
    }

    @Override
    protected void onPause() {

        super.onPause();
        UIState.current().set(this, UIState.PAUSED);
    }

    protected boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // Default to unhandled
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // Unhandled results are only logged, and Activity.onActivityResult is not called.
        if (!handleActivityResult(requestCode, resultCode, intent)) {
            log.warning("Activity result not handled by JoulActivity: code "
                        + requestCode + ", result " + resultCode);
        }
    }

    @Override
    public void finish() {

        log.fine("Explicitly quitting main activity");
        // The hook runs before the finish request reaches Activity.
        onBeforeFinish();
        super.finish();
    }

    protected void onBeforeFinish() {

        // Default to no-op
    }

    @Override
    protected void onDestroy() {

        // The hook runs while the receiver is still registered; receiver is null when no actions
        // were registered.
        onBeforeDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    protected void onBeforeDestroy() {

        // Default to no-op
    }
}
