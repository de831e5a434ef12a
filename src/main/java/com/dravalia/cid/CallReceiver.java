package com.dravalia.cid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Gelen aramayi yakalar: telefon caliyorken (EXTRA_STATE_RINGING) numarayi sunucuya iletir.
 * firstTime, ayni arama ScreenService uzerinden de tetiklense tek kez gonderilmesini saglar.
 */
public class CallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        if (in == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(in.getAction())) return;
        // Only the ringing state is reported; idle and off-hook broadcasts are ignored.
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(in.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
        String num = in.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (num == null) return;
        final Context app = ctx.getApplicationContext();
        // Ayni numara kisa sure once gonderildiyse tekrar gonderme.
        if (!Sender.firstTime(app, num)) return;
        // goAsync keeps the broadcast alive while the network send runs off the main thread, and
        // finally guarantees finish is called.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> { try { Sender.send(app, num, false); } finally { pr.finish(); } }).start();
    }
}
