package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.persistance.DepotDeroulement
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import java.time.Instant

/**
 * Branche une [SessionCuisine] à un dépôt durable. Chaque changement (menu ou
 * plat) est d'abord consigné dans [enregistreur] s'il est fourni, puis rangé
 * dans [depot].
 *
 * Les échecs de l'enregistreur sont ignorés ; ceux du dépôt sont transmis à
 * [surEchec], sans effet par défaut.
 */
fun SessionCuisine.persisterDans(
    depot: DepotKitchenFlow,
    enregistreur: DepotDeroulement? = null,
    surEchec: (Throwable) -> Unit = {},
) {
    // Replaces any earlier handler. The journal entry is written first, and its failure never
    // stops the depot write. Each write reads its own Instant.now(), so the two timestamps can
    // differ slightly.
    surChangement = { changement ->
        enregistreur?.runCatching { enregistrer(changement, Instant.now()) }
        runCatching {
            when (changement) {
                is ChangementSession.MenuModifie -> depot.enregistrerMenu(changement.menu)
                is ChangementSession.PlatModifie ->
                    depot.modifierPlat(changement.plat, Instant.now())
            }
        }.onFailure(surEchec)
    }
}

private fun DepotDeroulement.enregistrer(changement: ChangementSession, instant: Instant) {
    when (changement) {
        is ChangementSession.MenuModifie -> ecrireAvisMenu(changement.menu, instant)
        is ChangementSession.PlatModifie -> ecrireAvisPlat(changement.plat, instant)
    }
}
