/*
 * Tests alarm scheduling and the ringing service under Robolectric shadows of AlarmManager and
 * NotificationManager. sessionEnMarche builds a running session of the demonstration menu with one
 * start alarm armed. sonner creates the channel, schedules that session, takes the intent out of
 * the single scheduled PendingIntent, and starts MinuterieService with it as if the alarm had
 * fired. The tests then check that scheduled alarms are replaced, that the foreground notification
 * carries its open and stop actions, and that the service stops itself after PLAFOND_MS.
 */
package be.beltavia.kitchenflow.alarmes

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.beltavia.kitchenflow.MainActivity
import be.beltavia.kitchenflow.persistance.Demonstration
import be.beltavia.kitchenflow.session.MomentAlarme
import be.beltavia.kitchenflow.session.SessionCuisine
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Alarmes programme les minuteries d'une session ; MinuterieService sonne, et s'arrête. */
@RunWith(AndroidJUnit4::class)
class AlarmesTest {
    private val contexte = ApplicationProvider.getApplicationContext<Application>()
    private val alarmes = shadowOf(contexte.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(contexte.getSystemService(NotificationManager::class.java))

    @Before
    fun sonnerie() {
        // Le lecteur de Robolectric doit connaître la durée de la sonnerie : une heure, qu'aucun test
        // ne joue jusqu'au bout (la boucle y tournerait sans fin).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    }

    /** Le menu de démonstration en marche, l'alarme de début de « Cuire les lardons » armée. */
    private fun sessionEnMarche() = SessionCuisine(Demonstration.menus.single(), Instant.now()).apply {
        jouer(Instant.now())
        // Arms the start alarm of step quiche-lardons so the session has something to schedule.
        armerAlarme("quiche-lardons", MomentAlarme.DEBUT, true)
    }

    private fun sonner(): org.robolectric.android.controller.ServiceController<MinuterieService> {
        // The channel is created first so the service's notification has a channel to post to.
        Alarmes.assurerLeCanal(contexte)
        Alarmes.armer(contexte, sessionEnMarche())
        // single() also asserts that exactly one alarm was scheduled; savedIntent is the service
        // intent wrapped in its PendingIntent.
        val demarrage = shadowOf(alarmes.scheduledAlarms.single().operation).savedIntent
        // Delivers that intent with start id 1; the later stop command uses id 2.
        return Robolectric.buildService(MinuterieService::class.java, demarrage).create().startCommand(0, 1)
    }

    @Test
    fun `chaque armement remplace le précédent, et une session arrêtée n'en laisse aucun`() {
        val session = sessionEnMarche()
        Alarmes.armer(contexte, session)
        // Arming the same session twice must leave one alarm, not two.
        Alarmes.armer(contexte, session)
        assertEquals(1, alarmes.scheduledAlarms.size)
        // Once the session is stopped, arming clears the scheduled alarm instead of adding one.
        session.arreter()
        Alarmes.armer(contexte, session)
        assertEquals(0, alarmes.scheduledAlarms.size)
    }

    @Test
    fun `la minuterie sonne au premier plan, rouvre son menu, et « J'ai entendu » l'arrête`() {
        val service = sonner()
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The notification must be posted on exactly this channel id.
        assertEquals("minuteries-sonnerie-2", notification.channelId)
        val ouverture = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, ouverture.component!!.className)
        // Tapping the notification targets MainActivity with the menu id in EXTRA_MENU, the extra
        // that MenuDemandeTest exercises.
        assertEquals("menu-demo", ouverture.getStringExtra(MainActivity.EXTRA_MENU))

        val action = notification.actions.single()
        assertEquals("J'ai entendu", action.title)
        // The action's PendingIntent wraps a broadcast; calling the receiver directly takes the
        // place of system delivery, and it must start the service with ACTION_ARRETER.
        ArretSonnerieReceiver().onReceive(contexte, shadowOf(action.actionIntent).savedIntent)
        val arret = shadowOf(contexte).nextStartedService
        assertEquals(MinuterieService.ACTION_ARRETER, arret.action)
        service.withIntent(arret).startCommand(0, 2)
        // The stop command ends the service and removes its notification.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun `au bout de 120 s la sonnerie se tait d'elle-même, la notification reste`() {
        val service = sonner()
        // Advances the main looper by PLAFOND_MS so the service's delayed stop runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MinuterieService.PLAFOND_MS))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The notification stays posted after the service has stopped itself.
        assertEquals(1, notifications.allNotifications.size)
    }
}
