/*
 * Schedules one system alarm per upcoming alarm of a cooking session. Each alarm fires a
 * PendingIntent that starts MinuterieService as a foreground service, carrying a title, a text and
 * the menu id. Each alarm's list index is its PendingIntent request code. The number armed is kept
 * in private shared preferences, so the next armer call can cancel the indexes it no longer uses.
 * arreterLaSonnerie sends the stop action to the same service.
 */
package be.beltavia.kitchenflow.alarmes

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import be.beltavia.kitchenflow.MainActivity
import be.beltavia.kitchenflow.session.MomentAlarme
import be.beltavia.kitchenflow.session.SessionCuisine
import java.time.Instant

/**
 * Les alarmes système d'une session : à l'instant de chaque alarme à venir, l'AlarmManager démarre
 * [MinuterieService], qui sonne.
 */
object Alarmes {

    /** Le canal où [MinuterieService] poste sa notification. */
    const val CANAL = "minuteries-sonnerie-2"

    private const val PREFERENCES = "alarmes"
    /**
     * Count of request codes armed by the last armer call; 0 before the first.
     */
    private const val NOMBRE_ARMEES = "nombre-armees"

    fun assurerLeCanal(context: Context) {
        val canal = NotificationChannel(CANAL, "Minuteries", NotificationManager.IMPORTANCE_HIGH)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(canal)
    }

    /**
     * Programme chaque alarme à venir de [session] ; remplace la programmation précédente, et une
     * session arrêtée n'en laisse aucune.
     */
    fun armer(context: Context, session: SessionCuisine) {
        val gestionnaire = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val menuId = session.instantane().id
        val alarmes = session.prochainesAlarmes(Instant.now())
        // The rank doubles as the request code, so alarm n of this call replaces alarm n of the
        // previous call instead of adding one.
        alarmes.forEachIndexed { rang, alarme ->
            val demarrage = Intent(context, MinuterieService::class.java)
                .putExtra(MinuterieService.EXTRA_TITRE, alarme.etapeNom)
                .putExtra(
                    MinuterieService.EXTRA_TEXTE,
                    "${alarme.platNom} · ${if (alarme.moment == MomentAlarme.DEBUT) "à démarrer" else "terminée"}",
                )
                .putExtra(MainActivity.EXTRA_MENU, menuId)
            val quand = alarme.instant.toEpochMilli()
            val action = intentionDeRang(context, rang, demarrage)
            // Below Android 12 exact alarms need no permission; from 12 on, without that
            // permission the inexact call is used, which the system may deliver later than quand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || gestionnaire.canScheduleExactAlarms()) {
                gestionnaire.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, action)
            } else {
                gestionnaire.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, action)
            }
        }
        // Les rangs armés la fois précédente et qui ne servent plus sont annulés.
        for (rang in alarmes.size until preferences.getInt(NOMBRE_ARMEES, 0)) {
            // Cancelling matches on request code and intent target, not on extras, so a bare
            // intent cancels one armed with a title and text. Example: 5 armed before and 3 now
            // cancels ranks 3 and 4.
            gestionnaire.cancel(intentionDeRang(context, rang, Intent(context, MinuterieService::class.java)))
        }
        preferences.edit().putInt(NOMBRE_ARMEES, alarmes.size).apply()
    }

    /** Arrête la sonnerie en cours (l'action [MinuterieService.ACTION_ARRETER]). */
    fun arreterLaSonnerie(context: Context) {
        context.startService(Intent(context, MinuterieService::class.java).setAction(MinuterieService.ACTION_ARRETER))
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent of the same rank;
     * FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
     */
    private fun intentionDeRang(context: Context, rang: Int, intent: Intent): PendingIntent =
        PendingIntent.getForegroundService(
            context,
            rang,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
