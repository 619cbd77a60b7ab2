package be.beltavia.kitchenflow.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.beltavia.kitchenflow.KitchenFlowApplication
import be.beltavia.kitchenflow.alarmes.Alarmes
import be.beltavia.kitchenflow.session.AlarmeEcue
import be.beltavia.kitchenflow.session.MomentAlarme
import be.beltavia.kitchenflow.session.SessionCuisine
import be.beltavia.kitchenflow.session.persisterDans
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pilote une [SessionCuisine] pour la timeline : préparation, évaluation chaque seconde et
 * gestes de l'utilisateur, exécutés hors du fil d'interface.
 */
class ModeleTimeline(
    application: Application,
    menuId: String,
) : AndroidViewModel(application) {

    private val depot = (application as KitchenFlowApplication).depot
    private val depotParametres = (application as KitchenFlowApplication).depotParametres

    /** La session en cours, dès qu'elle est ouverte. */
    var session by mutableStateOf<SessionCuisine?>(null)
        private set

    /** Un échec de préparation (menu inconnu, par exemple). */
    var erreur by mutableStateOf<String?>(null)
        private set

    /** Les alarmes qui sonnent en ce moment. */
    var sonneries by mutableStateOf<List<AlarmeEcue>>(emptyList())
        private set

    /** Vrai tant qu'une minuterie sonne. */
    var sonnerieActive by mutableStateOf(false)
        private set

    /** Compteur incrémenté à chaque évaluation. */
    var battement by mutableStateOf(0L)
        private set

    /** L'heure de la dernière évaluation. */
    var maintenant by mutableStateOf(Instant.now())
        private set

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Le modèle naît pendant une composition : ses états ne s'écrivent qu'une fois celle-ci publiée.
            withContext(Dispatchers.Main) {}
            try {
                val reglages = depotParametres.assurerLesReglages()
                val menu = depot.menu(menuId) ?: throw IllegalArgumentException("menu '$menuId' inconnu")
                val instant = Instant.now()
                val s = SessionCuisine(menu, instant, reglages)
                s.persisterDans(depot)
                // Session must be set before evaluer, which returns at once while session is null.
                session = s
                erreur = null
                evaluer()
                // Canal de notification et armement des alarmes système dès l'ouverture.
                Alarmes.assurerLeCanal(getApplication())
                Alarmes.armer(getApplication(), s)
                // battre loops until viewModelScope is cancelled, so nothing placed after it in
                // this block would run.
                battre()
            } catch (e: Exception) {
                // On failure session stays null, so every gesture through agir does nothing.
                erreur = "Préparation illisible : ${e.message}"
            }
        }
    }

    private suspend fun battre() {
        while (viewModelScope.isActive) {
            // Wait first: evaluer has just run during preparation.
            delay(1000)
            evaluer()
        }
    }

    /** Met à jour l'heure, les alarmes échues et l'état des sonneries. */
    fun evaluer() {
        val s = session ?: return
        maintenant = Instant.now()
        s.alarmesEchues(maintenant)
        sonneries = s.sonneriesEnCours()
        sonnerieActive = s.aDesMinuteriesEnSonnerie()
        // Changes on every evaluation, even when the other values are unchanged.
        battement += 1
    }

    fun jouer() = agir { it.jouer(Instant.now()) }

    fun arreter() = agir { it.arreter() }

    /** Démarrer ou terminer une étape arrête la sonnerie. */
    fun demarrer(etapeId: String) = gesteQuiSatisfait { it.demarrer(etapeId, Instant.now()) }

    fun terminer(etapeId: String) = gesteQuiSatisfait { it.terminer(etapeId, Instant.now()) }

    fun acquitterLaSonnerie() {
        Alarmes.arreterLaSonnerie(getApplication())
        agir { it.acquitterLaSonnerie() }
    }

    private fun gesteQuiSatisfait(geste: (SessionCuisine) -> Unit) {
        // Silenced on the calling thread, before the gesture is launched on IO.
        Alarmes.arreterLaSonnerie(getApplication())
        agir(geste)
    }

    /** Arme ou désarme une alarme d'étape ; [agir] réarme ensuite les alarmes système. */
    fun armerAlarme(etapeId: String, moment: MomentAlarme, armee: Boolean) =
        agir { it.armerAlarme(etapeId, moment, armee) }

    fun ajusterDuree(etapeId: String, duree: Duration) = agir { it.ajusterDuree(etapeId, duree) }

    fun retablirDuree(etapeId: String) = agir { it.retablirDuree(etapeId) }

    /** Fixe une nouvelle heure de service. */
    fun changerLeService(nouvelle: Instant) = agir { it.changerHeureCible(nouvelle, Instant.now()) }

    /** Décale l'heure de service de [minutes]. */
    fun decalerLeService(minutes: Long) = agir {
        // Negative minutes move service earlier: -15 turns 19:00 into 18:45.
        val cible = it.heureCible.plus(Duration.ofMinutes(minutes))
        it.changerHeureCible(cible, Instant.now())
    }

    /** Adopte l'heure de service proposée par la session. */
    fun proposerLeService() = agir {
        val cible = it.heureServiceProposee(Instant.now())
        it.changerHeureCible(cible, Instant.now())
    }

    private fun agir(geste: (SessionCuisine) -> Unit) {
        // Reads session once; a gesture before preparation completes is dropped.
        val s = session ?: return
        // Order matters: gesture, then evaluer so displayed state reflects it, then re-arm the
        // system alarms from the updated session.
        viewModelScope.launch(Dispatchers.IO) {
            geste(s)
            evaluer()
            // Tout geste réarme les alarmes système.
            Alarmes.armer(getApplication(), s)
        }
    }
}
