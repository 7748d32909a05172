package com.lorrorio.code.gartevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLoadsTheWebAppAndRegistersTheBridge() {
        GartevanPublicActivity a = AppTests.start().get();
        assertTrue(a.getApplication() instanceof TestGartevanPublicApplication);
        assertEquals("http://localhost:8080/app/", shadowOf(AppTests.web(a)).getLastLoadedUrl());
        assertNotNull(AppTests.bridge(a));
    }

    @Test
    public void secondStartBootsAgain() {
        GartevanPublicActivity a = AppTests.start().get();
        assertSame(a.getApplicationContext(), net.gartevan.android.control.Ctx.get().applicationContext());
    }
}
