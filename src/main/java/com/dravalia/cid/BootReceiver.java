/*
 * On each broadcast it receives, starts KeepService only when the stored settings have both keep
 * and enabled on, using the plugin's defaults.
 */
package com.dravalia.cid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Telefon yeniden acildiginda nobet servisini yeniden baslatir. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        if (Sender.prefs(ctx).getBoolean("keep", false)
                && Sender.prefs(ctx).getBoolean("enabled", true)) KeepService.start(ctx);
    }
}
