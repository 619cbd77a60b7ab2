/*
 * Loops an alarm sound in a foreground service until it is stopped by the user or by a time cap.
 * Each start intent builds the notification from its title, text and menu extras, moves the
 * service to the foreground, starts playback if none is running and re-arms the cap timer. The
 * "J'ai entendu" action sends an ACTION_ARRETER broadcast to ArretSonnerieReceiver. The player and
 * the main-thread handler holding the cap runnable are shared by every path, and both arreter and
 * onDestroy release them.
 */
package be.beltavia.kitchenflow.alarmes

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import be.beltavia.kitchenflow.MainActivity
import be.beltavia.kitchenflow.R

/**
 * Joue la sonnerie en boucle dans un service de premier plan.
 *
 * Le service porte une notification persistante et s'arrête de lui-même
 * au-delà de [PLAFOND_MS].
 */
class MinuterieService : Service() {

    /**
     * Runs on the main looper, so the cap runnable executes on the same thread as the lifecycle
     * callbacks that touch lecteur.
     */
    private val minuteur = Handler(Looper.getMainLooper())
    /**
     * Null while nothing is playing.
     */
    private var lecteur: MediaPlayer? = null

    /**
     * When the cap is reached, the sound stops but the notification stays visible.
     */
    private val plafond = Runnable { arreter(retenirLaNotification = true) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, drapeaux: Int, idDemarrage: Int): Int {
        if (intent?.action == ACTION_ARRETER) {
            arreter(retenirLaNotification = false)
            return START_NOT_STICKY
        }

        // A missing intent or extra gives the title "Minuterie" and empty text.
        val titre = intent?.getStringExtra(EXTRA_TITRE) ?: "Minuterie"
        val texte = intent?.getStringExtra(EXTRA_TEXTE).orEmpty()
        val menuId = intent?.getStringExtra(MainActivity.EXTRA_MENU)

        val notification = notification(titre, texte, menuId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(ID_NOTIFICATION, notification)
        }

        jouer()
        // Each start restarts the countdown. A second start 90 s in pushes the stop to 120 s after
        // that second start.
        minuteur.removeCallbacks(plafond)
        minuteur.postDelayed(plafond, PLAFOND_MS)
        return START_NOT_STICKY
    }

    private fun jouer() {
        // A repeated start refreshes the notification but never creates a second player.
        if (lecteur != null) return
        lecteur = MediaPlayer().apply {
            // Joue sur le flux des alarmes.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            resources.openRawResourceFd(R.raw.sonnerie)?.use { fd ->
                setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            isLooping = true
            // Playback begins only after asynchronous preparation completes, so onStartCommand
            // returns before any sound is heard.
            setOnPreparedListener { start() }
            prepareAsync()
        }
    }

    private fun arreter(retenirLaNotification: Boolean) {
        minuteur.removeCallbacks(plafond)
        lecteur?.apply {
            // stop() can throw while the player is still preparing. runCatching lets release() run
            // anyway.
            runCatching { stop() }
            release()
        }
        lecteur = null
        if (retenirLaNotification) {
            // Au plafond : la notification reste, détachée du service.
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            NotificationManagerCompat.from(this).cancel(ID_NOTIFICATION)
        }
        // onDestroy follows and finds lecteur already null.
        stopSelf()
    }

    /**
     * Covers destruction that does not pass through arreter.
     */
    override fun onDestroy() {
        minuteur.removeCallbacks(plafond)
        lecteur?.apply {
            runCatching { stop() }
            release()
        }
        lecteur = null
        super.onDestroy()
    }

    private fun notification(titre: String, texte: String, menuId: String?): Notification {
        // Effleurer la notification rouvre l'application sur le menu ; elle
        // reste là tant qu'on n'a pas dit « j'ai entendu ».
        val ouvrir = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        if (menuId != null) ouvrir.putExtra(MainActivity.EXTRA_MENU, menuId)
        // Because of the fixed request code and FLAG_UPDATE_CURRENT, a later start replaces the
        // extras of the existing PendingIntent instead of adding another one.
        val surEffleurement = PendingIntent.getActivity(this, ID_NOTIFICATION, ouvrir, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val arreter = PendingIntent.getBroadcast(
            this,
            ID_NOTIFICATION,
            Intent(this, ArretSonnerieReceiver::class.java).setAction(ACTION_ARRETER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The notification is ongoing, so it cannot be swiped away while the service runs.
        return NotificationCompat.Builder(this, Alarmes.CANAL)
            .setSmallIcon(R.drawable.ic_minuterie)
            .setContentTitle(titre)
            .setContentText(texte)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(surEffleurement)
            .addAction(R.drawable.ic_minuterie, "J'ai entendu", arreter)
            .build()
    }

    companion object {
        const val ACTION_ARRETER = "be.beltavia.kitchenflow.action.ARRETER_LA_SONNERIE"
        const val EXTRA_TITRE = "be.beltavia.kitchenflow.extra.TITRE"
        const val EXTRA_TEXTE = "be.beltavia.kitchenflow.extra.TEXTE"

        /**
         * Shared by startForeground, cancel and both PendingIntent request codes.
         */
        private const val ID_NOTIFICATION = 1001

        /** Durée maximale de la sonnerie ; au-delà, on s'arrête. */
        const val PLAFOND_MS = 120_000L
    }
}
