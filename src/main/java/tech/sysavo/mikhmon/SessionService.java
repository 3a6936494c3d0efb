package tech.sysavo.mikhmon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

/**
 * Foreground service that keeps an ongoing notification up and, every five minutes, starts a
 * background thread that checks for an update and for new announcements.
 */
public class SessionService extends Service {

    private static final String CANAL = "mikhmon_session";
    private static final int IDENTIFIANT = 42;
    /** Réveil régulier (300 s) : vérif MAJ + annonces. */
    private static final long VEILLE = 5 * 60 * 1000L;
    /**
     * Handler on the main looper; the runnable posts itself again each time, so the check loop
     * runs until its callbacks are removed.
     */
    private final Handler minuterie = new Handler(Looper.getMainLooper());
    private final Runnable veille = new Runnable() {
        @Override
        public void run() {
            // Vérifications réseau hors du thread principal.
            new Thread(() -> {
                // Any Throwable from the checks is swallowed, so one failed check never ends the
                // periodic loop.
                try {
                    Maj.Info maj = Maj.verifier();
                    // A null result means no update was found; only a non-null one is stored and
                    // notified.
                    if (maj != null) {
                        MajMain.retenirPublic(SessionService.this, maj);
                        MajMain.notifier(SessionService.this, maj);
                    }
                    List<Annonces.Message> nouvelles =
                            Annonces.nouveautes(SessionService.this, true);
                    // Returned messages are marked seen at once, so the next wake only reports
                    // newer ones.
                    Annonces.marquerVus(SessionService.this, nouvelles);
                } catch (Throwable ignored) {
                }
            }).start();
            // The repost does not wait for the thread to finish.
            minuterie.postDelayed(this, VEILLE);
        }
    };

    @Override
    public int onStartCommand(Intent intention, int drapeaux, int demarrage) {
        // On API 26+ the channel must exist before a notification can be posted on it.
        creerCanal();

        Intent retour = new Intent(this, MainActivity.class);
        retour.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        PendingIntent tap = PendingIntent.getActivity(
                this, 0, retour, PendingIntent.FLAG_IMMUTABLE);

        Notification notif = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this))
                .setContentTitle("Mikhmon")
                .setContentText("Session active — création de tickets en cours")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(tap)
                .build();

        // If startForeground throws, the notification is removed and the service asks to stop.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ : type explicite pour le FGS.
                startForeground(IDENTIFIANT, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(IDENTIFIANT, notif);
            }
        } catch (Throwable t) {
            // Refus silencieux si la condition FGS n'est pas remplie (ex : start en arrière-plan).
            stopForeground(true);
            stopSelf();
        }

        // (Ré)arme la vérification périodique MAJ + annonces.
        Outils.preparerCanaux(this);
        // Removing first keeps repeated start commands from running parallel loops; each start
        // resets the delay to five minutes.
        minuterie.removeCallbacks(veille);
        minuterie.postDelayed(veille, VEILLE);

        // START_STICKY asks the system to recreate the service after it is killed, which re-arms
        // the timer.
        return START_STICKY;
    }

    private void creerCanal() {
        // Channels exist only from API 26; the older builder takes no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CANAL, "Session Mikhmon", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Maintient la console ouverte pendant les créations de tickets");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // The check loop ends with the service.
        minuterie.removeCallbacks(veille);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intention) {
        // Started-only service; binding is not supported.
        return null;
    }
}
