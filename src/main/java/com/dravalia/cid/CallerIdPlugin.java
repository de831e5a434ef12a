/*
 * Bridges a Cordova web app to native settings, permissions and system screens. execute dispatches
 * each action: it reads or writes the preferences shared through Sender.prefs, starts or stops
 * KeepService, sends a test number with Sender.send on a worker thread, or opens system settings
 * screens. Most actions answer with state(), a JSON snapshot of settings, permission grants,
 * battery exemption, call-screening role and the send log. Permission and role requests are
 * asynchronous: the callback is parked in permCb or roleCb and answered when Android returns a
 * result with the matching request code, REQ or 7302.
 */
package com.dravalia.cid;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdPlugin extends CordovaPlugin {
    /**
     * Request code that ties permission results back to the "perms" action; results with any other
     * code are ignored.
     */
    static final int REQ = 7301;
    /**
     * Pending "perms" callback, set just before the request and cleared after answering; only one
     * is held at a time.
     */
    private CallbackContext permCb;
    /**
     * Pending "role" callback, handled the same way as permCb but answered from onActivityResult.
     */
    private CallbackContext roleCb;

    /** Arama tarama rolu dialogunun sonucu. */
    @Override public void onActivityResult(int req, int result, Intent data) {
        // The result code is not examined; the state snapshot reports whether the role is now
        // actually held.
        if (req != 7302 || roleCb == null) return;
        roleCb.success(state(cordova.getActivity().getApplicationContext()));
        roleCb = null;
    }

    /**
     * Returns true for each known action and false otherwise, which tells Cordova the action is
     * unknown. Known actions answer cb either right away or later from a result callback.
     */
    @Override public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
        Context ctx = cordova.getActivity().getApplicationContext();
        SharedPreferences p = Sender.prefs(ctx);
        switch (action) {
            case "get":
                cb.success(state(ctx)); return true;

            case "set": { // server, tenant, key, device, enabled, keep
                JSONObject c = args.optJSONObject(0);
                // A missing config object becomes empty, so every field takes its default: empty
                // strings, enabled true, keep false.
                if (c == null) c = new JSONObject();
                String server = c.optString("server", "").trim();
                while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
                // Tenant is lowercased with Locale.ROOT so the device language's case rules cannot
                // change it. apply updates the in-memory values at once, so state() below already
                // sees them.
                p.edit()
                 .putString("server", server)
                 .putString("tenant", c.optString("tenant", "").trim().toLowerCase(Locale.ROOT))
                 .putString("key", c.optString("key", "").trim())
                 .putString("device", c.optString("device", "").trim())
                 .putBoolean("enabled", c.optBoolean("enabled", true))
                 .putBoolean("keep", c.optBoolean("keep", false))
                 .apply();
                // Arka plan nobeti acik + kayit acik ise servisi ayaga kaldir; kapaliysa indir.
                if (c.optBoolean("keep", false) && c.optBoolean("enabled", true)) KeepService.start(ctx);
                else KeepService.stop(ctx);
                cb.success(state(ctx)); return true;
            }

            case "test": { // test gonderimi arka planda
                String num = args.optString(0, "");
                // Sender.send blocks on the network with up to three attempts and pauses, so it
                // runs on Cordova's thread pool. A missing first argument sends an empty number,
                // which Sender rejects only if server or key are unset.
                cordova.getThreadPool().execute(() -> cb.success(Sender.send(ctx, num, true)));
                return true;
            }

            case "clearLog":
                // Resets the log to an empty JSON array, the same default that state() and
                // Sender.log read.
                p.edit().putString("log", "[]").apply();
                cb.success(state(ctx)); return true;

            case "perms": { // calisma zamani izinlerini topluca iste
                List<String> need = new ArrayList<>();
                // Only permissions not yet granted are requested; if none are missing, the current
                // state is answered at once.
                for (String perm : wanted()) if (!cordova.hasPermission(perm)) need.add(perm);
                if (need.isEmpty()) { cb.success(state(ctx)); return true; }
                permCb = cb;
                // The answer comes later from onRequestPermissionsResult once the user closes the
                // system dialog.
                cordova.requestPermissions(this, REQ, need.toArray(new String[0]));
                return true;
            }

            case "battery": // pil optimizasyonu muafiyet penceresi
                try {
                    // Tries the per-app exemption prompt first. If no activity handles it, the
                    // general battery optimization list opens instead, and a failure there is
                    // ignored.
                    cordova.getActivity().startActivity(new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + ctx.getPackageName())));
                } catch (Exception e) {
                    try { cordova.getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Exception e2) { }
                }
                // Answers immediately, before the user decides; the caller must call "get" later
                // to see the new battery flag.
                cb.success(); return true;

            case "role": // Arama tarama (CALL_SCREENING) rolunu iste
                // The role dialog is shown only on Android 10+, and only when the role exists and
                // is not yet held. Otherwise, or on any exception, the current state is returned
                // at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
                        if (rm != null
                                && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                                && !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                            roleCb = cb;
                            // The outcome arrives in onActivityResult with request code 7302.
                            cordova.startActivityForResult(this,
                                    rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 7302);
                            return true;
                        }
                    } catch (Exception e) { }
                }
                cb.success(state(ctx)); return true;

            case "appSettings": // Uygulama bilgi ekrani
                try {
                    cordova.getActivity().startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + ctx.getPackageName())));
                } catch (Exception e) { }
                // Answers without a payload whether or not the settings screen could be opened.
                cb.success(); return true;
        }
        // Unknown action names fall through here and return false.
        return false;
    }

    /**
     * On Android 13+ POST_NOTIFICATIONS is a runtime permission and is added to the list; earlier
     * versions request only the two phone permissions.
     */
    static String[] wanted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.POST_NOTIFICATIONS};
        return new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG};
    }

    /** Cordova 10 hands permission results to this older name. */
    @Override public void onRequestPermissionResult(int req, String[] perms, int[] res) throws JSONException {
        onRequestPermissionsResult(req, perms, res);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) throws JSONException {
        // Answers regardless of which permissions were granted; state() reports each grant
        // separately.
        if (req != REQ || permCb == null) return;
        permCb.success(state(cordova.getActivity().getApplicationContext()));
        permCb = null;
    }

    /**
     * The whole body is inside one catch, so an exception leaves the object holding only the
     * fields put before it.
     */
    private JSONObject state(Context ctx) {
        SharedPreferences p = Sender.prefs(ctx);
        JSONObject o = new JSONObject();
        try {
            o.put("server", p.getString("server", ""))
             .put("tenant", p.getString("tenant", ""))
             .put("key", p.getString("key", ""))
             .put("device", p.getString("device", ""))
             .put("enabled", p.getBoolean("enabled", true))
             .put("keep", p.getBoolean("keep", false))
             .put("defaultDevice", Build.MANUFACTURER + " " + Build.MODEL)
             .put("sdk", Build.VERSION.SDK_INT);
            o.put("phone", cordova.hasPermission(Manifest.permission.READ_PHONE_STATE));
            o.put("calllog", cordova.hasPermission(Manifest.permission.READ_CALL_LOG));
            // Below Android 13 notifications need no runtime grant, so the flag is reported true.
            o.put("notif", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS));
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager is reported as exempt.
            o.put("battery", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            // Android 10+: arama tarama rolu mevcut mu, bizde mi
            boolean roleAvail = false, roleHeld = false;
            // Roles exist only from Android 10, so on earlier versions both flags stay false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
                    if (rm != null) {
                        roleAvail = rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
                        roleHeld = rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
                    }
                } catch (Exception e) { }
            }
            o.put("roleAvail", roleAvail).put("role", roleHeld);
            // The stored log string is parsed back into an array; if it is not valid JSON, the
            // exception ends the snapshot without a log field.
            o.put("log", new JSONArray(p.getString("log", "[]")));
        } catch (Exception ignore) {}
        return o;
    }
}
