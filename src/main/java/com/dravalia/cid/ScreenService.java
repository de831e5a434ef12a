package com.dravalia.cid;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * Arama tarama servisi (Android 10+ CALL_SCREENING rolu ile): gelen aramanin numarasini
 * sunucuya iletir, aramaya dokunmadan izin verir. firstTime tekrar gonderimi engeller.
 */
public class ScreenService extends CallScreeningService {
    @Override public void onScreenCall(Call.Details d) {
        try {
            // Direction is only read from API 29; below that every screened call counts as
            // incoming.
            final boolean giden = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && d.getCallDirection() != Call.Details.DIRECTION_INCOMING;
            Uri h = d.getHandle();
            final String num = h != null ? h.getSchemeSpecificPart() : null;
            if (!giden && num != null && Sender.firstTime(getApplicationContext(), num))
                new Thread(() -> Sender.send(getApplicationContext(), num, false)).start();
        } catch (Exception e) { }
        // Always reached, even after an exception; the empty response lets the call through
        // unchanged.
        respondToCall(d, new CallScreeningService.CallResponse.Builder().build());
    }
}
