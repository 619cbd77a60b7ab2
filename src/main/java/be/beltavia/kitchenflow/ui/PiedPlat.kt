package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

/** « Nouvelle étape » : ouvre l'insertion d'une étape en fin de liste. */
@Composable
internal fun LazyItemScope.PiedPlat(
  modele: ModeleEditionPlat,
  ouvrir: (OuvertureEtape) -> Unit,
) {
  /**
   * Inserting at etapes.size puts the new step after the last one, and at index 0 when there are
   * none. The lambda is remembered per ouvrir and model, so adding steps never rebuilds it.
   */
  // La taille de la liste est lue au moment du clic.
  val onClick = remember(ouvrir, modele) {
    { ouvrir(OuvertureEtape.Insertion(modele.etapes.size)) }
  }
  Text(
    "＋  nouvelle étape",
    modifier =
      Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
    style = MaterialTheme.typography.bodyMedium,
    fontStyle = FontStyle.Italic,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}
