/*
 * Robolectric tests of the page asking for a camera shot through JoulnativeBridgeWeb and opening a
 * file input through the WebView's chrome client. Each helper returns the activity the app started
 * for a result. The test feeds a result back and checks what reached the page: for the camera, a
 * bridge.callbackOnce javascript URL read through AppTests.lastJs; for the chooser, the Uri array
 * handed to its callback. Both helpers return the started intent, so one test can cancel each
 * kind.
 */
package com.lorrorio.code.android.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorrorio.code.android.web.bridge.JoulnativeBridgeWeb;
import com.lorrorio.code.android.web.bridge.JsonSnapshot;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A11 camera and A13 file upload: what the capture or the chooser gives back reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class PageCameraUploadTest {

    /**
     * success and error name the page callbacks that the answer calls; "shot" and "nope" reappear
     * in the javascript checked below.
     */
    private static final String CAMERA = "{\"image\":{},\"success\":\"shot\",\"error\":\"nope\"}";

    private static ShadowActivity.IntentForResult camera(GartevanPublicActivity a) {
        JoulnativeBridgeWeb page = (JoulnativeBridgeWeb) AppTests.bridge(a);
        // ready comes before the request, as in the other bridge tests.
        page.ready();
        page.camera(CAMERA);
        // The capture activity is started from the main looper, so the looper is idled before the
        // started activity is read.
        AppTests.idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The page's file input, as Android 5+ WebViews ask for a file. */
    private static ShadowActivity.IntentForResult upload(GartevanPublicActivity a, Uri[][] got) {
        WebView web = AppTests.web(a);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> got[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPhotoAnswersItsThumbnail() {
        GartevanPublicActivity a = AppTests.start().get();
        ShadowActivity.IntentForResult started = camera(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        String js = AppTests.lastJs(a), prefix = "javascript:bridge.callbackOnce(\"shot\",";
        assertTrue(js, js.startsWith(prefix));
        // The prefix and the closing ")" are cut off to leave the JSON argument. Its base64 field
        // is a PNG data URL.
        String png = GsonWrapper.gson().fromJson(js.substring(prefix.length(), js.length() - 1), JsonSnapshot.class).base64;
        byte[] bytes = Base64.getMimeDecoder().decode(png.substring("data:image/png;base64,".length()));
        // A decoded width of 4 shows the returned bitmap was encoded as PNG at its own size.
        assertEquals(4, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test
    public void fileChooserHandsTheChosenFileToThePage() {
        GartevanPublicActivity a = AppTests.start().get();
        Uri[][] got = {null};
        ShadowActivity.IntentForResult started = upload(a, got);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser wraps an inner intent whose type is the accept type.
        assertEquals("image/*", started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Uri file = Uri.parse("content://media/external/images/7");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The result's data Uri reaches the page as a one-element array.
        assertArrayEquals(new Uri[] {file}, got[0]);
    }

    @Test
    public void canceledCaptureOrChooserAnswersTheFailure() {
        GartevanPublicActivity a = AppTests.start().get();
        // A canceled capture calls the error callback with no argument.
        shadowOf(a).receiveResult(camera(a).intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:bridge.callbackOnce(\"nope\")", AppTests.lastJs(a));

        // got starts non-null, so the null afterwards proves a cancel calls the callback with null
        // rather than leaving it uncalled.
        Uri[][] got = {{Uri.EMPTY}};
        shadowOf(a).receiveResult(upload(a, got).intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
