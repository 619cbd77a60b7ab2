/*
 * Forwards the notification's stop broadcast to Alarmes.arreterLaSonnerie; intents with any other
 * action are ignored.
 */
package be.beltavia.kitchenflow.alarmes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reçoit l'action « J'ai entendu » de la notification de [MinuterieService] et arrête la sonnerie. */
class ArretSonnerieReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == MinuterieService.ACTION_ARRETER) Alarmes.arreterLaSonnerie(context)
    }
}
