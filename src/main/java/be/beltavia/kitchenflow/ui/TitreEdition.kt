package be.beltavia.kitchenflow.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** Le titre de la barre, selon qu'on crée un nouveau plat ou qu'on modifie [ModeleEditionPlat.original]. */
@Composable
internal fun TitreEdition(modele: ModeleEditionPlat) {
    // A null original means a new dish is being created.
    val suffixe = if (modele.original == null) "Nouveau plat" else "Modifier le plat « ${modele.original?.nom} »"
    // One line with an ellipsis keeps a long dish name from wrapping the bar.
    Text(suffixe, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
