/*
 * Posts the app's notifications on one of two channels. notifier calls preparerCanaux first on
 * every call, so the channel exists before anything is posted. When miseAJour is true, notifier
 * uses the update channel and adds the "ouvrir_maj" extra to the MainActivity intent; otherwise it
 * uses the announcements channel. MajMain.notifier calls it with ID_NOTIFICATION 71 and miseAJour
 * set to true.
 */
package tech.sysavo.mikhmon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Notifications de l'application : canaux et envoi. */
public final class Outils {

    public static final String CANAL_ANNONCES = "mikhmon_annonces";
    public static final String CANAL_MAJ = "mikhmon_maj";

    private Outils() {
    }

    public static void preparerCanaux(Context c) {
        // Channels only exist from Android 8.0 on, so earlier versions skip this and post without
        // a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel maj = new NotificationChannel(CANAL_MAJ, "Mises à jour",
                NotificationManager.IMPORTANCE_DEFAULT);
        maj.setDescription("Nouvelles versions de Mikhmon Ultimate Unlimited");
        nm.createNotificationChannel(maj);
        NotificationChannel msg = new NotificationChannel(CANAL_ANNONCES, "Messages de Kestrel Labs",
                NotificationManager.IMPORTANCE_DEFAULT);
        msg.setDescription("Informations et annonces envoyées depuis le serveur");
        nm.createNotificationChannel(msg);
    }

    public static void notifier(Context c, int id, String titre, String detail, boolean miseAJour) {
        // Any failure, including an Error, is swallowed, and the notification is simply not shown.
        try {
            preparerCanaux(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent ouvrir = new Intent(c, MainActivity.class);
            // With SINGLE_TOP, an already visible MainActivity receives the intent instead of a
            // new copy being started.
            ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (miseAJour) ouvrir.putExtra("ouvrir_maj", true);
            // The notification id is used as the request code, so notifications with different ids
            // get separate PendingIntents. Without it, the extras of one could be reused by
            // another. FLAG_IMMUTABLE is required from Android 12 on.
            PendingIntent pi = PendingIntent.getActivity(c, id, ouvrir, PendingIntent.FLAG_IMMUTABLE);
            String canal = miseAJour ? CANAL_MAJ : CANAL_ANNONCES;
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, canal) : new Notification.Builder(c);
            // Posting again with the same id replaces the earlier notification. BigTextStyle lets
            // a long detail expand, and auto-cancel removes the notification when it is tapped.
            nm.notify(id, b.setContentTitle(titre).setContentText(detail)
                    .setStyle(new Notification.BigTextStyle().bigText(detail))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build());
        } catch (Throwable ignore) {
        }
    }
}
