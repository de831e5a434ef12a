/*
 * Delivers phone-state and boot broadcasts, a call screening bind and a KeepService start the way
 * Android would under Robolectric. It then checks what reaches the POS server through Pos.next,
 * what the prefs log holds, and what the services return. Settings are written straight into
 * Sender.prefs, not through the plug-in. A send can finish after the broadcast returns, so log
 * polls the prefs until entries appear, and Pos.next waits with a timeout. A null from a short
 * wait shows that nothing was posted.
 */
package com.dravalia.cid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.ICallScreeningAdapter;
import com.android.internal.telecom.ICallScreeningService;
import com.dravalia.callerid.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCallScreeningService;

/** Calls, boot and the keep-alive service as Android starts them, and Sender's rules. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Enabled is left unset here, and the ringing test still expects a post, so an unset enabled
     * counts as forwarding on.
     */
    private void settings(String server, String key, boolean keep) {
        Sender.prefs(ctx).edit().putString("server", server).putString("tenant", Pos.TENANT).putString("key", key)
                .putString("device", "Kasa 2").putBoolean("keep", keep).apply();
    }

    private void broadcast(Intent intent) {
        ctx.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ring(String state, String number) {
        // Uses the extras the platform puts on this broadcast for the call state and the caller's
        // number.
        broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state).putExtra("incoming_number", number));
    }

    /** The log once it holds n entries, waited for while a send finishes. */
    private JSONArray log(int n) throws Exception {
        JSONArray a = new JSONArray();
        // Polls up to 100 times at 50 ms, about 5 s. It returns the last read even if it is
        // shorter, so callers still assert the length.
        for (int i = 0; i < 100 && a.length() < n; i++, Thread.sleep(50)) a = new JSONArray(Sender.prefs(ctx).getString("log", "[]"));
        return a;
    }

    @Test public void ringingCallIsSentOnce() throws Exception {
        settings(Pos.url, Pos.KEY, false);
        ring(TelephonyManager.EXTRA_STATE_RINGING, Pos.KNOWN);
        // The first ringing call is posted and printed with device "Kasa 2".
        assertEquals("ornek-magaza | Kasa 2 | " + Pos.KNOWN + " | kayıtlı müşteri", Pos.next(5000));
        ring(TelephonyManager.EXTRA_STATE_RINGING, "05321112233"); // same last 10 digits, within 30 s
        // The idle and offhook states, the six-digit number and the call made after enabled is
        // switched off are all expected to post nothing.
        ring(TelephonyManager.EXTRA_STATE_IDLE, "05551112233");
        ring(TelephonyManager.EXTRA_STATE_OFFHOOK, "05551112234");
        ring(TelephonyManager.EXTRA_STATE_RINGING, "112233");
        Sender.prefs(ctx).edit().putBoolean("enabled", false).apply();
        ring(TelephonyManager.EXTRA_STATE_RINGING, "05551112235");
        // A single 500 ms wait checks that none of the five later broadcasts posted.
        assertNull(Pos.next(500));
        JSONArray log = log(1);
        // Exactly one entry, the delivered one, so the skipped broadcasts were not logged by then.
        assertEquals(1, log.length());
        assertTrue(log.getJSONObject(0).getBoolean("ok"));
        assertEquals("İletildi · kayıtlı müşteri", log.getJSONObject(0).getString("m"));
    }

    @Test public void screenedCallIsSentAndAllowed() throws Exception {
        settings(Pos.url, Pos.KEY, false);
        ScreenService service = Robolectric.buildService(ScreenService.class).create().get();
        // Binds through the telecom binder interface, so screenCall goes through
        // CallScreeningService's own dispatch as it does on a device.
        ICallScreeningService binder = ICallScreeningService.Stub.asInterface(service.onBind(new Intent(CallScreeningService.SERVICE_INTERFACE)));
        ShadowCallScreeningService screen = shadowOf(service);
        // Outgoing first, then incoming. Each call must get a response that lets it through
        // untouched, but only the incoming call is posted.
        for (int direction : new int[]{Call.Details.DIRECTION_OUTGOING, Call.Details.DIRECTION_INCOMING}) {
            binder.screenCall(new ICallScreeningAdapter.Default(), new ParcelableCall.ParcelableCallBuilder().setId("c" + direction)
                    .setHandle(Uri.fromParts("tel", "05559876543", null)).setCallDirection(direction)
                    .setChildCallIds(java.util.List.of()).setConferenceableCallIds(java.util.List.of()).createParcelableCall());
            shadowOf(Looper.getMainLooper()).idle();
            CallScreeningService.CallResponse r = screen.getLastRespondToCallInput().get().getCallResponse();
            assertFalse(r.getDisallowCall() || r.getRejectCall() || r.getSilenceCall() || r.getSkipNotification());
            if (direction == Call.Details.DIRECTION_OUTGOING) assertNull(Pos.next(500));
        }
        // 05559876543 is expected to be unknown to the POS, so the line ends in yeni numara.
        assertEquals("ornek-magaza | Kasa 2 | 05559876543 | yeni numara", Pos.next(5000));
        ring(TelephonyManager.EXTRA_STATE_RINGING, "05559876543"); // the same call, seen by CallReceiver too
        // Nothing posted here shows the repeat check covers a call seen first by the screening
        // service and then by the broadcast.
        assertNull(Pos.next(500));
    }

    @Test public void bootStartsKeepServiceWhenKept() {
        // Server and key are empty in both rounds, so the boot start depends only on keep.
        settings("", "", false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        settings("", "", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(KeepService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void keepServiceRunsInForeground() {
        KeepService service = Robolectric.buildService(KeepService.class).create().get();
        // Starting the service returns START_STICKY and posts a foreground notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(ctx, KeepService.class), 0, 1));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("cid_aktif", n.getChannelId());
        assertEquals("DravaLia Caller ID", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gelen aramalar POS'a iletiliyor", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The small icon must be a real drawable named cid_bildirim; a zero id fails before the
        // comparison.
        int icon = ctx.getResources().getIdentifier("cid_bildirim", "drawable", ctx.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, n.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void senderStopsOn4xxAndTriesThriceOtherwise() throws Exception {
        settings(Pos.url, "yanlis", false);
        long t = System.currentTimeMillis();
        // The key yanlis makes the POS answer 403 with Anahtar geçersiz. Under 1.5 s elapsed shows
        // that this 4xx was not retried.
        assertEquals("Anahtar geçersiz", Sender.send(ctx, Pos.KNOWN, false).getString("message"));
        assertTrue(System.currentTimeMillis() - t < 1500); // no retry pause

        AtomicInteger tries = new AtomicInteger();
        // A local server answers 503 to every request and counts attempts; three are expected
        // before the send gives up.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            tries.incrementAndGet();
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        broken.start();
        settings("http://127.0.0.1:" + broken.getAddress().getPort(), Pos.KEY, false);
        assertEquals("Sunucuya ulaşılamadı. Sunucu hatası (503)", Sender.send(ctx, Pos.KNOWN, false).getString("message"));
        assertEquals(3, tries.get());
        broken.stop(0);
        // With the server stopped the connection is refused, and the message carries the
        // exception's class name.
        assertTrue(Sender.send(ctx, Pos.KNOWN, false).getString("message").startsWith("Sunucuya ulaşılamadı. ConnectException"));
        // All three failed sends are logged.
        assertEquals(3, log(3).length());
    }

    @Test public void logKeepsNewestFifty() throws Exception {
        // With no settings, the 51 sends n0 to n50 each fail yet are logged. The log keeps 50,
        // newest first, so n0 is the one dropped.
        for (int i = 0; i <= 50; i++) assertFalse(Sender.send(ctx, "n" + i, false).getBoolean("ok")); // no settings
        JSONArray log = log(50);
        assertEquals(50, log.length());
        assertEquals("n50", log.getJSONObject(0).getString("n"));
        assertEquals("n1", log.getJSONObject(49).getString("n"));
    }
}
