/*
 * Launches GartevanPublicActivity through Robolectric, drains the main looper, and reads private
 * fields by reflection so tests can reach the activity's views and the joulnative bridge. reset
 * nulls the static singleton fields of four control classes and refills Ctx and JSCallBuffer in
 * place, because Robolectric keeps one JVM across tests. The reflection helpers search up the
 * class chain. They turn any reflective failure into an AssertionError, so a wrong field name
 * fails the test.
 */
package com.lorrorio.code.gartevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the app as Android does (the Application, then GartevanPublicActivity), after
 * clearing the process-wide singletons that an earlier test in the same JVM left behind.
 */
public final class AppTests {
    private AppTests() {
    }

    public static ActivityController<GartevanPublicActivity> start() {
        // ACTION_MAIN mirrors a launcher start; deep-link tests pass their own intent instead.
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<GartevanPublicActivity> start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible; idle then runs the work the
        // activity posted to the main looper during those steps.
        ActivityController<GartevanPublicActivity> c =
                Robolectric.buildActivity(GartevanPublicActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Clears the singletons; TestGartevanPublicApplication calls it before the app boots. */
    public static void reset() {
        set("net.gartevan.android.control.ApplicationConfig", "instance", null);
        set("net.gartevan.android.control.Tracking", "singleton", null);
        set("net.gartevan.android.control.Battery", "singleton", null);
        set("net.gartevan.android.control.Notifications", "singleton", null);
        // These two are refilled by renew instead of nulled, so the object their get() returns
        // stays the same while its fields go back to fresh values.
        renew(net.gartevan.android.control.Ctx.get());
        renew(com.lorrorio.code.android.web.JSCallBuffer.get());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView web(GartevanPublicActivity a) {
        return (WebView) get(a, "mWeb");
    }

    /** The object the page calls as {@code joulnative}. */
    public static Object bridge(GartevanPublicActivity a) {
        // Robolectric's WebView shadow records objects added with addJavascriptInterface; this
        // returns the one registered under joulnative, or null if none was.
        return shadowOf(web(a)).getJavascriptInterface("joulnative");
    }

    /** What the activity last sent to the page. */
    public static String lastJs(GartevanPublicActivity a) {
        // Idles first so JS the activity posted has been loaded; the shadow reports the last
        // loadUrl argument, so JS sent through loadUrl shows up here.
        idle();
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    public static Object get(Object o, String name) {
        try {
            // Starts the lookup from the runtime class, so fields declared in a superclass are
            // found too.
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up from c through its superclasses; the first class declaring the name wins, so a
        // subclass field hides a parent field of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    private static void set(String cls, String name, Object v) {
        try {
            // The null target means the field must be static.
            field(Class.forName(cls), name).set(null, v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives a final singleton the state of a newly built one. */
    private static void renew(Object o) {
        try {
            // Needs a no-argument constructor, private ones included; the fresh instance supplies
            // the default field values to copy.
            Constructor<?> k = o.getClass().getDeclaredConstructor();
            k.setAccessible(true);
            Object fresh = k.newInstance();
            for (Field f : o.getClass().getDeclaredFields()) {
                // Only instance fields are copied; static fields are left as they are.
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    // References are copied, not deep copies: objects the fresh instance built are
                    // now held by o, and fresh itself is dropped.
                    f.set(o, f.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
