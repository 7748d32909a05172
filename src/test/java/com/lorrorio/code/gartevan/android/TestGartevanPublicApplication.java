/*
 * An Application subclass that clears the JVM-wide singletons before the real startup runs.
 */
package com.lorrorio.code.gartevan.android;

/**
 * The application under test: Robolectric builds a new one for every test, while the app's
 * singletons live in the JVM; they are cleared before the app boots again.
 */
public class TestGartevanPublicApplication extends GartevanPublicApplication {
    @Override
    public void onCreate() {
        // Must run before super.onCreate, so the app builds its singletons fresh instead of
        // reusing the previous test's.
        AppTests.reset();
        super.onCreate();
    }
}
