/*
 * Robolectric tests of JoulnativeBridgeWeb as the page calls it. Calls made before ready are held
 * and answered when ready comes. webView and containerView change the layout, URL, snapshot and
 * touch propagation. The outgoing methods start activities with intents built from their JSON.
 * Malformed arguments start nothing and load nothing. Answers are bridge.callbackOnce javascript
 * URLs loaded in the WebView and read back through AppTests.lastJs; started intents are popped
 * from the shadow activity, most recent first.
 */
package com.lorrorio.code.android.web.bridge;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrorio.code.android.web.JoulWebView;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;
import com.lorrorio.code.lib.security.MuySeguroKeyPair;

import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private static JoulnativeBridgeWeb bridge(GartevanPublicActivity a) {
        return (JoulnativeBridgeWeb) AppTests.bridge(a);
    }

    /** The argument the page's callback got. */
    private static JsonObject answer(String js, String callback) {
        // Pulls the first JSON object passed to the named callback. The non-greedy match stops at
        // the first "})", which is enough for the flat objects these answers hold.
        Matcher m = Pattern.compile("bridge\\.callbackOnce\\(\"" + callback + "\",(\\{.*?\\})\\)").matcher(js);
        assertTrue(js, m.find());
        return JsonParser.parseString(m.group(1)).getAsJsonObject();
    }

    @Test
    public void readyFlushesQueuedCallsAndInfosAndKeysAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set before app.onCreate so the app reads it at boot. deviceId is
        // "android-id-" followed by it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        app.onCreate(); // the app boots on a device that has an Android id
        GartevanPublicActivity a = AppTests.start().get();
        bridge(a).getInfos("cb1");
        bridge(a).generateIdKeyPair("cb2");
        // Before ready, neither call has loaded any javascript; the last thing loaded is still the
        // start URL.
        assertEquals("http://localhost:8080/app/", AppTests.lastJs(a));

        bridge(a).ready();
        // Both answers are found in this one string, so ready loads them together.
        String js = AppTests.lastJs(a);
        JsonObject infos = answer(js, "cb1");
        assertEquals("android-id-a1b2c3", infos.get("deviceId").getAsString());
        assertEquals("1.0", infos.get("appVersion").getAsString());
        // OS is "Android" plus the SDK level these tests run at, here 35, then a slash.
        assertTrue(infos.get("OS").getAsString().startsWith("Android35/"));
        JsonObject keys = answer(js, "cb2");
        // id is the public key derived from the returned private key.
        assertEquals(MuySeguroKeyPair.makePublicFromPrivate(keys.get("key").getAsString()), keys.get("id").getAsString());
    }

    @Test
    public void webViewAndContainerFollowThePage() {
        GartevanPublicActivity a = AppTests.start().get();
        JoulnativeBridgeWeb b = bridge(a);
        JoulWebView web = (JoulWebView) AppTests.web(a);
        b.ready();
        b.webView("{\"top\":\"10\",\"left\":\"5\",\"width\":\"50\",\"height\":\"100\",\"callback\":\"laidOut\"}");
        // Idling 500 ms lets the layout change and its callback run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("javascript:bridge.callbackOnce(\"laidOut\")", AppTests.lastJs(a));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
        float d = a.getDensity();
        // JSON sizes are in dp: each is multiplied by density and truncated, so left 5 becomes
        // leftMargin (int)(5*d).
        assertArrayEquals(new int[] {(int) (5 * d), (int) (10 * d), (int) (50 * d), (int) (100 * d)},
                new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});

        b.webView("{\"translate\":{\"x\":\"20\",\"y\":\"30\"}}");
        AppTests.idle();
        // translate sets the margins to x and y rather than adding to them: 20*d, not 25*d.
        assertEquals((int) (20 * d), lp.leftMargin);
        assertEquals((int) (30 * d), lp.topMargin);
        b.webView("{\"width\":\"fill\",\"height\":\"fill\"}"); // no margin is left over
        AppTests.idle();
        // "fill" becomes -1, that is MATCH_PARENT, for both width and height.
        assertArrayEquals(new int[] {0, 0, 0, 0, -1, -1},
                new int[] {lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin, lp.width, lp.height});

        // A url with reload is loaded at once and saved in the "SettingsActivity" preferences
        // under jsUrl.
        b.webView("{\"url\":\"http://localhost:8080/app/next\",\"reload\":true}");
        assertEquals("http://localhost:8080/app/next", AppTests.lastJs(a));
        assertEquals("http://localhost:8080/app/next", a.getSharedPreferences("SettingsActivity", 0).getString("jsUrl", null));

        b.ready();
        // Robolectric lays nothing out, so the view's bounds are set directly to give the snapshot
        // a 50 by 100 size.
        ReflectionHelpers.setField(web, "mRight", 50); // the size a device gives the page's view
        ReflectionHelpers.setField(web, "mBottom", 100);
        b.webView("{\"snapshot\":\"png\",\"callback\":\"snap\"}");
        String png = answer(AppTests.lastJs(a), "snap").get("base64").getAsString();
        assertTrue(png.startsWith("data:image/png;base64,"));
        // 22 is the length of "data:image/png;base64,".
        byte[] bytes = Base64.getMimeDecoder().decode(png.substring(22));
        assertEquals(50, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

        b.containerView("{\"height\":\"50%\"}");
        b.lockWebViewPropagation(true);
        AppTests.idle();
        View container = (View) AppTests.get(a, "container");
        // "50%" sets the container's height to half of getHeightAvailable, by integer division.
        assertEquals(a.getHeightAvailable() / 2, container.getLayoutParams().height);
        // lockWebViewPropagation(true) is stored in the web view's lockWebPropagationArea field.
        assertEquals(Boolean.TRUE, AppTests.get(web, "lockWebPropagationArea"));
    }

    @Test
    public void outgoingIntents() {
        GartevanPublicActivity a = AppTests.start().get();
        JoulnativeBridgeWeb b = bridge(a);
        b.sendSms("hi");
        b.sendEmail("{\"to\":\"a@b.c\",\"subject\":\"S\",\"body\":\"B\"}");
        b.sendEmail("{\"to\":\"a@b.c\",\"subject\":\"S\",\"body\":\"B\",\"sendNow\":true}");
        b.share("{\"subject\":\"S\",\"body\":\"B\"}");
        b.openWebUrl("https://localhost/x");
        b.callPhoneNumber("123");
        b.addToCalendar("{\"title\":\"T\",\"startTime\":1000,\"location\":\"L\"}");

        // Popped most recent first, so the calendar intent comes off before the others. startTime
        // becomes the long extra beginTime.
        Intent i = next(a, Intent.ACTION_EDIT);
        assertEquals("T", i.getStringExtra("title"));
        assertEquals(1000L, i.getLongExtra("beginTime", 0));
        assertEquals("L", i.getStringExtra("eventLocation"));
        assertEquals("tel:123", next(a, Intent.ACTION_VIEW).getDataString());
        assertEquals("https://localhost/x", next(a, Intent.ACTION_VIEW).getDataString());
        Intent share = next(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("B", share.getStringExtra(Intent.EXTRA_TEXT));
        // With sendNow the mail goes through a chooser whose inner intent carries EXTRA_EMAIL. The
        // mail without it, sent earlier, is a plain ACTION_SEND.
        Intent mailNow = next(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"a@b.c"}, mailNow.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent mail = next(a, Intent.ACTION_SEND);
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The SMS intent is an ACTION_VIEW carrying the text in sms_body.
        assertEquals("hi", next(a, Intent.ACTION_VIEW).getStringExtra("sms_body"));
    }

    @Test
    public void invalidArgumentsStartNothing() {
        GartevanPublicActivity a = AppTests.start().get();
        // Clears what starting the app launched, so only the calls below count.
        shadowOf(a).clearNextStartedActivities();
        JoulnativeBridgeWeb b = bridge(a);
        b.sendEmail("{\"to\":");
        b.share("[1]");
        // None of these arguments is usable: truncated JSON, an array instead of an object, a
        // calendar event without startTime, and a null URL.
        b.addToCalendar("{\"title\":\"T\"}");
        b.openWebUrl(null);
        b.webView("{");
        b.containerView("{");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Nothing was loaded either; the start URL is still the last javascript.
        assertEquals("http://localhost:8080/app/", AppTests.lastJs(a));
    }

    /** The last activity the page started, which must have the given action. */
    private static Intent next(GartevanPublicActivity a, String action) {
        // Pops one started activity. When none is left this gives null, and getAction then fails
        // the test.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(action, i.getAction());
        return i;
    }
}
