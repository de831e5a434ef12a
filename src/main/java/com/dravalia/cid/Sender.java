/*
 * Holds the shared preferences used by every class: settings, de-duplication state and the send
 * log. Call sources first call firstTime to decide whether to send at all, then call send off the
 * main thread. send reads the server settings, posts the number as JSON with retries and records
 * outcomes through log, which the plugin's state() reads back.
 */
package com.dravalia.cid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gelen numarayi sunucunun /api/callerid ucuna gonderir; ulasilamazsa veya sunucu
 * 5xx donerse 1.5 sn arayla toplam 3 kez dener. Her sonuc yerel kayda yazilir.
 */
public class Sender {
    /**
     * Single preference file for settings, de-duplication state and log.
     */
    static final String PREF = "ensari_cid";

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Keeps ASCII digits only; "+90 (555) 123-45-67" becomes "905551234567", and null becomes "".
     */
    public static String digits(String n) {
        StringBuilder r = new StringBuilder();
        if (n != null) for (char ch : n.toCharArray()) if (ch >= '0' && ch <= '9') r.append(ch);
        return r.toString();
    }

    /** Ayni numara (son 10 hane) 30 sn icinde tekrar gelirse false doner. */
    public static synchronized boolean firstTime(Context ctx, String num) {
        SharedPreferences p = prefs(ctx);
        // Because the disabled check is here, turning enabled off stops sending from both
        // CallReceiver and ScreenService.
        if (!p.getBoolean("enabled", true)) return false; // kapaliysa sessiz
        String d = digits(num); long now = System.currentTimeMillis();
        // Numbers with fewer than 7 digits are never sent.
        if (d.length() < 7) return false; // kisa kodlar (dahili/servis) gonderilmez
        // Using the last 10 digits makes the same number match with or without a prefix:
        // "905551234567" and "05551234567" both give "5551234567".
        final String key = d.length() > 10 ? d.substring(d.length() - 10) : d;
        // Only one last number is stored, so a different number arriving in between restarts the
        // 30000 ms window. The method is synchronized, so this check and the write below run as
        // one step within the process.
        if (key.equals(p.getString("lastNum", "")) && now - p.getLong("lastAt", 0) < 30000) return false;
        p.edit().putString("lastNum", key).putLong("lastAt", now).commit(); // commit: es zamanli tetiklemede deger hemen yazilsin
        return true;
    }

    /**
     * Never throws and returns an object with ok and message. It blocks for up to roughly three
     * times the timeouts plus pauses, so it must not run on the main thread.
     */
    public static JSONObject send(Context ctx, String number, boolean test) {
        SharedPreferences p = prefs(ctx);
        final String server = p.getString("server", "").trim();
        final String tenant = p.getString("tenant", "").trim();
        final String key = p.getString("key", "").trim();
        String device = p.getString("device", "").trim();
        // An empty device name falls back to manufacturer and model, the same value state()
        // reports as defaultDevice.
        if (device.isEmpty()) device = Build.MANUFACTURER + " " + Build.MODEL;

        JSONObject out = new JSONObject();
        try {
            // Tenant may be empty; only server and key are required.
            if (server.isEmpty() || key.isEmpty()) {
                out.put("ok", false).put("message", "Ayarlar eksik (sunucu adresi, anahtar).");
                log(ctx, number, false, out.optString("message"), test);
                return out;
            }
            // The body is built once and reused for every attempt.
            byte[] data = new JSONObject().put("tenant", tenant).put("key", key).put("phone", number)
                    .put("device", device + (test ? " (test)" : "")).toString().getBytes(StandardCharsets.UTF_8);

            String last = "";
            // Up to three attempts. The 1.5 s pause also follows the third failure before the
            // final message is written.
            for (int i = 0; i < 3; i++) {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(server + "/api/callerid").openConnection();
                    con.setConnectTimeout(6000); con.setReadTimeout(8000);
                    con.setRequestMethod("POST"); con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = con.getOutputStream(); os.write(data); os.close();
                    int code = con.getResponseCode();
                    // Error responses are read from the error stream. read returns "" for a null
                    // stream, JSON parsing then fails, and the messages fall back to generic text.
                    String resp = read(code < 400 ? con.getInputStream() : con.getErrorStream());
                    JSONObject j;
                    try { j = new JSONObject(resp); } catch (Exception e) { j = new JSONObject(); }
                    // Only 200 counts as success, and the "known" flag in the reply chooses the
                    // message.
                    if (code == HttpURLConnection.HTTP_OK) {
                        String m = j.optBoolean("known") ? "İletildi · kayıtlı müşteri" : "İletildi · yeni numara";
                        out.put("ok", true).put("message", m);
                        log(ctx, number, true, m, test);
                        return out;
                    }
                    // 5xx responses are remembered and retried. Any other non-200 code goes to the
                    // else branch and ends without a retry.
                    if (code >= 500) { last = j.optString("error", "Sunucu hatası (" + code + ")"); }
                    else { // 4xx = yanlis anahtar vb: denenmez
                        String m = j.optString("error", "Sunucu hatası (" + code + ")");
                        out.put("ok", false).put("message", m);
                        log(ctx, number, false, m, test);
                        return out;
                    }
                } catch (Exception e) {
                    // Network and parse exceptions are retried; last keeps the class name and
                    // message, such as "SocketTimeoutException: …".
                    last = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                } finally { if (con != null) con.disconnect(); }
                // An interrupted pause is ignored and the loop continues.
                try { Thread.sleep(1500); } catch (InterruptedException ignore) {}
            }
            out.put("ok", false).put("message", "Sunucuya ulaşılamadı. " + last);
            log(ctx, number, false, out.optString("message"), test);
        } catch (Exception e) {
            // Reached only when building the JSON fails; this outcome is not written to the log.
            try { out.put("ok", false).put("message", String.valueOf(e.getMessage())); } catch (Exception ignore) {}
        }
        return out;
    }

    /**
     * Reads until end of stream and decodes as UTF-8; a null stream gives "".
     */
    static String read(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Son 50 kaydi tutar, en yeni basta. */
    static synchronized void log(Context ctx, String number, boolean ok, String msg, boolean test) {
        try {
            SharedPreferences p = prefs(ctx);
            JSONArray old = new JSONArray(p.getString("log", "[]"));
            JSONArray a = new JSONArray();
            a.put(new JSONObject().put("t", System.currentTimeMillis()).put("n", number).put("ok", ok).put("m", msg).put("test", test));
            // The new entry goes first, followed by at most 49 old ones, keeping 50 in total; with
            // 50 stored, the oldest is dropped.
            for (int i = 0; i < old.length() && i < 49; i++) a.put(old.get(i));
            // The method is synchronized, so concurrent senders in the process cannot overwrite
            // each other's read-modify-write of the log.
            p.edit().putString("log", a.toString()).apply();
        } catch (Exception ignore) {}
    }
}
