/*
 * Tracks the current activity with its lifecycle state, plus an application-wide state, and
 * launches activities only while the app is resumed. set records an activity and state, but a
 * different activity replaces the recorded one only when it arrives RESUMED. Every set overwrites
 * the application state and forwards the activity to Ctx. startActivity reads that application
 * state to refuse launches from the background, while forceStartActivity skips the check.
 */
package net.gartevan.android.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.logging.Logger;

public class UIState {

    /**
     * Key under which the String arguments are put as an array extra.
     */
    public static final String ACTIVITY_INTENT_EXTRAS_KEY = "optional_extras";

    // states of the activity lifecycle
    public static final int UNKNOWN = 0;
    public static final int RESUMED = 1;
    public static final int PAUSED = 2;
    public static int DESTROYED = 3;

    private static final Logger log = Logger.getLogger(UIState.class.getName());

    private Activity activity;
    private int state;
    private int applicationState;

    public void set(Activity activity, int state) {

        if (activity == null) {
            this.activity = null;
            this.state = UNKNOWN;
        } else if (activity == this.activity) {
            this.state = state;
        } else if (this.activity == null) {
            if (state == RESUMED) { // only a resumed activity becomes the current one
                this.activity = activity;
                this.state = state;
            }
        } else {
            if (state == RESUMED) { // replace activity if event activity is resumed
                this.activity = activity;
                this.state = state;
            }
        }

        // Takes the event's state even when the activity was ignored, so a PAUSED event from a
        // non-current activity marks the app as not resumed.
        setApplicationState(state);

        Ctx.get().set(activity);
    }

    public Class<Activity> getActivityClass() {
        // Unchecked cast of the runtime class; null when nothing is recorded.
        return activity == null ? null : (Class<Activity>)activity.getClass();
    }

    public static UIState current() {
        return UIState.Holder.singleton;
    }

    public Activity orNull() {
        return activity;
    }

    public boolean isResumed(Class<? extends Activity> activityClass) {
        // Subclasses of activityClass also match, but only while the recorded state is RESUMED.
        return (activity != null) && activityClass.isAssignableFrom(activity.getClass()) && state == RESUMED;
    }

    // Only succeeds if app in foreground
    public static <T extends Activity> boolean startActivity(Context fromContext, Class<T> activityClass, String... args) {
        Intent intent = new Intent(fromContext, activityClass);
        return startActivity(fromContext, intent, args);
    }

    // Only succeeds if app in foreground
    public static <T> boolean startActivity(Context fromContext, Intent intent, String... args) {
        // Returns false without launching unless the last recorded application state is RESUMED.
        if (current().applicationState == RESUMED) {

            // starting from the same component: use the application context instead
            String fromName = fromContext.getClass().getName();
            String activityName = intent.getComponent().getClassName();
            if(fromName.equals(intent.getComponent()) || fromName.equals(activityName)) {
                Log.d("[DEBUG]", "try to start " + intent + " from the same activity");
                fromContext = Ctx.get().applicationContext();
            }

            // Non-activity contexts need NEW_TASK to start an activity; CLEAR_TOP reuses an
            // existing instance in the task.
            if (!(fromContext instanceof Activity)) {
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            Log.d("[DEBUG]", "startActivity: " + intent + " from " + fromContext);


            if (args != null) intent.putExtra(ACTIVITY_INTENT_EXTRAS_KEY, args);
            fromContext.startActivity(intent);
            return true;
        }

        log.info("Can not restore activity " + intent.getComponent().getClassName() + " from background");

        return false;
    }

    public <T extends Activity> void resumeActivity(Class<T> activityClass, String... args) {
        // Launches from the recorded activity when there is one, otherwise from the application
        // context.
        startActivity(activity == null ? Ctx.get().applicationContext() : activity, activityClass, args);
    }

    public static <T> void forceStartActivity(Context context, Class<T> activityClass, String... extras) {
        // Launches regardless of application state, with the same new-task handling for
        // non-activity contexts.
        Intent intent = new Intent(context, activityClass);
        if (extras != null) intent.putExtra(ACTIVITY_INTENT_EXTRAS_KEY, extras);

        if (!(context instanceof Activity)) {
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    public boolean restorePreviousUI(Context context) {

        // Returns true whenever an activity is recorded. A relaunch is attempted only if it is not
        // resumed, and startActivity may still refuse it while in the background.
        if (activity == null) return false;

        if (state != RESUMED) {
            startActivity(context, activity.getClass());
        }

        return true;
    }

    public void setApplicationState(int state) { this.applicationState = state;}
    public boolean isApplicationResumed() {
        return this.applicationState == RESUMED;
    }

    /**
     * Holder idiom: the instance is created when current() first touches this class.
     */
    private static final class Holder {
        private static final UIState singleton = new UIState();
    }

}
