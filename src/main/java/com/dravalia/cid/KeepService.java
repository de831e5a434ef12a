/*
 * Keeps the app's process in the foreground with a persistent, minimum-importance notification and
 * does no network or call work itself. The static start and stop helpers swallow every exception
 * so callers never fail. Each start command recreates the channel, builds the notification and
 * promotes the service to foreground. If promotion throws, the service stops itself and asks not
 * to be recreated.
 */
package com.dravalia.cid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Arka plan nobeti: ayarlardaki "keep" acikken calisan on plan servisi.
 * Sunucuya baglanmaz; yalnizca sureci canli tutmak icin kalici bildirim gosterir.
 * Arama algilama CallReceiver'da kalir.
 */
public class KeepService extends Service {
    /**
     * Channel id. Creating a channel with an existing id again is allowed, so repeating it on each
     * start command is harmless.
     */
    static final String CH = "cid_aktif";

    public static void start(Context c) {
        try {
            Intent i = new Intent(c, KeepService.class);
            // From Android 8, startForegroundService obliges the service to call startForeground
            // shortly afterwards, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) { }
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, KeepService.class)); } catch (Exception e) { }
    }

    @SuppressWarnings("deprecation")
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH, "Caller ID aktif", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(this, CH);
        } else b = new Notification.Builder(this);
        // Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        final Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) b.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // getIdentifier returns 0 when no drawable named cid_bildirim exists, and then the app
        // icon is used.
        int ic = getResources().getIdentifier("cid_bildirim", "drawable", getPackageName());
        if (ic == 0) ic = getApplicationInfo().icon;
        final Notification n = b.setContentTitle("DravaLia Caller ID")
                .setContentText("Gelen aramalar POS'a iletiliyor")
                .setSmallIcon(ic).setOngoing(true).build();
        try {
            // On Android 14+ a foreground service type must be passed and must match the one
            // declared for the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); // ozel kullanim (specialUse) servis tipi
            else startForeground(1, n);
            // START_STICKY asks the system to recreate the service after it kills the process.
            return START_STICKY;
        } catch (Exception e) {
            // If startForeground throws, for example when foreground start is not allowed, the
            // service ends and START_NOT_STICKY prevents a restart.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
