/*
 * Robolectric tests of the page's toast and contact requests through JoulnativeBridgeWeb. Contacts
 * is an in-memory ContentProvider registered under ContactsContract.AUTHORITY, so the app's
 * contact lookup reads its rows. The last test leaves it unregistered to reach the error path.
 * Answers reach the page as the last javascript loaded, read through AppTests.lastJs.
 */
package com.lorrorio.code.android.web;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorrorio.code.android.web.bridge.JoulnativeBridgeWeb;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A9 toast and A10 contacts, asked by the page through joulnative. */
@RunWith(RobolectricTestRunner.class)
public class PageToastContactsTest {

    /** The phone's contacts: one row per data item, as ContactsContract.Data serves them. */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate; it lives only as long as the provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns follow ContactsContract.Data. For a name row, the expected answer takes
            // nickname from data1, firstName from data2 and lastName from data3. Phone and email
            // rows keep their value in data1.
            db.execSQL("CREATE TABLE data (contact_id TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            String[][] rows = {{"1", "vnd.android.cursor.item/name", "Ada L.", "Ada", "Lovelace"},
                    {"1", "vnd.android.cursor.item/phone_v2", "+33100", null, null},
                    {"1", "vnd.android.cursor.item/email_v2", "ada@example.org", null, null},
                    {"2", "vnd.android.cursor.item/name", "Bob", "Bob", null}};
            for (String[] row : rows) {
                db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, ?)", row);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The uri is ignored. Projection, selection, arguments and order go straight to the
            // table, so whatever filter the app builds by contact id and mimetype runs here as
            // SQL.
            return db.query("data", columns, where, args, null, null, order);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void toastFromTheBridgeThreadIsShown() throws InterruptedException {
        GartevanPublicActivity a = AppTests.start().get();
        // The first toast comes from a thread other than the main one. The test waits for that
        // thread, then idles the main looper so the toast is shown.
        Thread page = new Thread(() -> ((JoulnativeBridgeWeb) AppTests.bridge(a)).toast("{\"id\":\"t1\",\"desc\":\"Bus in 2 min\"}"));
        page.start();
        page.join();
        AppTests.idle();
        assertEquals("Bus in 2 min", ShadowToast.getTextOfLatestToast());
        Object first = ShadowToast.getLatestToast();
        ((JoulnativeBridgeWeb) AppTests.bridge(a)).toast("{\"id\":\"t1\",\"desc\":\"Bus now\"}");
        AppTests.idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertSame(first, ShadowToast.getLatestToast()); // its id's toast, new text
        assertEquals("Bus now", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactAnswersTheContactsAskedFor() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        GartevanPublicActivity a = AppTests.start().get();
        JoulnativeBridgeWeb page = (JoulnativeBridgeWeb) AppTests.bridge(a);
        page.ready();
        // Only contact "1" is asked for, so contact 2 is left out. Its email and phone rows become
        // one-element arrays.
        page.contact("{\"uris\":[\"1\"],\"success\":\"ok\",\"error\":\"ko\"}");
        assertEquals("javascript:bridge.callbackOnce(\"ok\",[{\"uri\":\"1\",\"firstName\":\"Ada\",\"lastName\":\"Lovelace\","
                + "\"nickname\":\"Ada L.\",\"emails\":[\"ada@example.org\"],\"phoneNumbers\":[\"+33100\"]}])", AppTests.lastJs(a));
    }

    @Test
    public void contactWithoutContactsProviderAnswersError() {
        // With no provider registered, the lookup fails and the page gets "ko" with no argument.
        GartevanPublicActivity a = AppTests.start().get();
        JoulnativeBridgeWeb page = (JoulnativeBridgeWeb) AppTests.bridge(a);
        page.ready();
        page.contact("{\"uris\":[\"1\"],\"success\":\"ok\",\"error\":\"ko\"}");
        assertEquals("javascript:bridge.callbackOnce(\"ko\")", AppTests.lastJs(a));
    }
}
