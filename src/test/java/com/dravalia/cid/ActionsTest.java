/*
 * Runs each CallerId action the way the page does, through a fresh Host built before every test,
 * and checks answers of the form "S01 " followed by JSON. Actions that finish at once use call.
 * For perms and role the test uses exec, acts on the shadowed device (grants permissions, delivers
 * a result), then calls answer, because their reply waits for that step. Sends go to the POS
 * server process run by Pos, whose printed lines are read with Pos.next. That queue is static and
 * shared by every test in the JVM, so a test takes the lines its own sends produce.
 */
package com.dravalia.cid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The plug-in's actions, as the page reaches them through MainActivity's Cordova bridge. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application, used to grant permissions and to read which services were started
     * or stopped.
     */
    private final ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
    private Host app;
    private ShadowActivity screen;

    @Before public void start() {
        app = new Host();
        screen = shadowOf(app.activity);
    }

    /**
     * Requires a success answer with keep flag 0 and status 1, then parses the JSON after the
     * four-character prefix. On failure the whole answer becomes the assertion message.
     */
    private JSONObject ok(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("S01 "));
        return new JSONObject(answer.substring(4));
    }

    /**
     * Values are padded with spaces, the tenant has capitals and the server has a trailing slash,
     * so set's normalising shows in what it returns. Keep is off unless a test turns it on.
     */
    private JSONObject settings(String key) throws Exception {
        return new JSONObject().put("server", Pos.url + "/").put("tenant", " Ornek-Magaza ").put("key", key)
                .put("device", " Kasa 1 ").put("enabled", true).put("keep", false);
    }

    @Test public void getReportsTheDevice() throws Exception {
        // Only READ_PHONE_STATE is granted, so phone is true while calllog and notif stay false.
        // The role is made available but not held.
        device.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        shadowOf(ctx.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        JSONObject s = ok(app.call("get"));
        assertTrue(s.getBoolean("phone"));
        assertFalse(s.getBoolean("calllog"));
        assertFalse(s.getBoolean("notif"));
        assertTrue(s.getBoolean("battery"));
        assertTrue(s.getBoolean("roleAvail"));
        assertFalse(s.getBoolean("role"));
        assertEquals("robolectric robolectric", s.getString("defaultDevice"));
    }

    /**
     * The first set has keep and enabled on and starts KeepService. The second turns enabled off;
     * it stops the service and starts nothing, even though keep is still true.
     */
    @Test public void setStoresTrimmedAndRunsKeepService() throws Exception {
        JSONObject s = ok(app.call("set", settings(" k ").put("keep", true)));
        assertEquals(Pos.url, s.getString("server"));
        assertEquals("ornek-magaza", s.getString("tenant"));
        assertEquals("k", s.getString("key"));
        assertEquals("Kasa 1", s.getString("device"));
        assertEquals(KeepService.class.getName(), device.getNextStartedService().getComponent().getClassName());
        ok(app.call("set", settings("k").put("keep", true).put("enabled", false)));
        assertEquals(KeepService.class.getName(), device.getNextStoppedService().getComponent().getClassName());
        assertNull(device.getNextStartedService());
    }

    @Test public void testSendsToThePosAndLogs() throws Exception {
        app.call("set", settings(Pos.KEY));
        // A test send to KNOWN answers ok with the customer found. The POS prints the line with
        // the device marked "(test)".
        assertEquals("{\"ok\":true,\"message\":\"İletildi · kayıtlı müşteri\"}", app.call("test", Pos.KNOWN).substring(4));
        assertEquals("ornek-magaza | Kasa 1 (test) | " + Pos.KNOWN + " | kayıtlı müşteri", Pos.next(5000));
        assertEquals("İletildi · yeni numara", ok(app.call("test", "05550000000")).getString("message"));
        // Drains the second printed line so it does not linger in the shared queue for later
        // tests.
        Pos.next(5000);
        // The log lists newest first: entry 0 is the 05550000000 send and entry 1 the KNOWN one,
        // and both are flagged as tests.
        JSONArray log = ok(app.call("get")).getJSONArray("log");
        assertEquals(2, log.length());
        assertTrue(log.getJSONObject(0).getBoolean("test"));
        assertEquals(Pos.KNOWN, log.getJSONObject(1).getString("n"));

        assertEquals(0, ok(app.call("clearLog")).getJSONArray("log").length());
        assertEquals(0, ok(app.call("get")).getJSONArray("log").length());
    }

    /**
     * With an empty key, test answers ok false with the missing-settings message. Nothing is
     * posted within 500 ms, yet the message is still logged as the first entry.
     */
    @Test public void testWithoutKeySendsNothing() throws Exception {
        app.call("set", settings(""));
        JSONObject r = ok(app.call("test", Pos.KNOWN));
        assertFalse(r.getBoolean("ok"));
        assertEquals("Ayarlar eksik (sunucu adresi, anahtar).", r.getString("message"));
        assertNull(Pos.next(500));
        assertEquals(r.getString("message"), ok(app.call("get")).getJSONArray("log").getJSONObject(0).getString("m"));
    }

    @Test public void permsAsksForWhatIsMissing() throws Exception {
        device.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE is already held, so the request names only READ_CALL_LOG and
        // POST_NOTIFICATIONS, in that order. The callback stays open until the result is
        // delivered.
        String cb = app.exec("perms");
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS),
                java.util.Arrays.asList(asked.requestedPermissions));
        // The grants go in before the result is delivered, so the state the callback reports reads
        // both as held.
        device.grantPermissions(asked.requestedPermissions);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        JSONObject s = ok(app.answer(cb));
        assertTrue(s.getBoolean("calllog") && s.getBoolean("notif"));

        assertTrue(ok(app.call("perms")).getBoolean("phone")); // nothing missing: at once
    }

    @Test public void batteryAndAppSettingsOpenTheirScreens() throws Exception {
        // Both actions answer the string OK at once and open the system screen for this app's
        // package.
        assertEquals("S01 sOK", app.call("battery"));
        Intent i = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.dravalia.callerid", i.getDataString());
        assertEquals("S01 sOK", app.call("appSettings"));
        i = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.dravalia.callerid", i.getDataString());
    }

    @Test public void roleIsRequestedUntilHeld() throws Exception {
        RoleManager roles = ctx.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        // exec leaves the callback open while the role request activity runs; the test expects
        // request code 7302.
        String cb = app.exec("role");
        ShadowActivity.IntentForResult asked = screen.getNextStartedActivityForResult();
        assertEquals(7302, asked.requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.intent.getAction());
        // The role is marked held before the result comes back, so the answer reports role true.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        screen.receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(ok(app.answer(cb)).getBoolean("role"));

        // Once the role is held, a second role call answers at once and starts no request
        // activity.
        assertTrue(ok(app.call("role")).getBoolean("role"));
        assertNull(screen.getNextStartedActivityForResult());
    }
}
