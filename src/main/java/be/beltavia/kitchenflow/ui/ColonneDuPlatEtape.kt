package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import be.beltavia.kitchenflow.domain.Etape

/**
 * L'item de la colonne d'étapes d'un plat : l'étape d'indice donné, rendue par [LigneEtapeDePlat] avec ses
 * callbacks (ouverture de l'étape, actions sur le modèle).
 */
private class ColonneDuPlatEtape(
    private val items: List<Etape>,
    private val modele: ModeleEditionPlat,
    private val nomsParId: Map<String, String>,
    private val ouvrir: (Int?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Both open callbacks pass index i, as do move and delete. So i must match in items and
        // modele.etapes, whose size is passed as the count.
        LigneEtapeDePlat(
            items[i],
            i,
            modele.etapes.size,
            nomsParId,
            { ouvrir(i) },
            { ouvrir(i) },
            { modele.retirer(i) },
            { modele.monter(i) },
            { modele.descendre(i) },
        )
    }
}
