/*
 * Builds a full-screen form that edits one step through an EditeurEtape session, created once from
 * the incoming step, transition and default tolerance. Each field keeps its own Compose state.
 * Every edit assigns that state and then calls relever, which copies the whole form back into the
 * session and recomputes the validation message. The Valider button is enabled only while that
 * message is null, and it hands the step built by the session to onValider. The system back
 * action, the arrow and Annuler all call onAnnuler. The private rows at the end make the whole
 * line of a checkbox or radio clickable, label included.
 */
package be.beltavia.kitchenflow.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.KeyboardType

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.session.EditeurEtape

import java.time.Duration

/**
 * Décide quelles étapes proposer en « rendez-vous » pour une étape donnée.
 *
 * Une étape en CHAÎNE ne peut attendre que des étapes en parallèle. Une étape
 * EN PARALLÈLE, elle, n'a pas de chaîne à confier : elle peut attendre n'importe laquelle
 * des autres. Une étape déjà cochée reste proposée.
 */
internal fun ciblesDeRendezVous(
    etapeDansLaChaine: Boolean,
    autres: List<Etape>,
    dejaCochees: Set<String>,
) = autres.map { autre -> autre to (!etapeDansLaChaine || autre.parallele || autre.id in dejaCochees) }

/**
 * Panneau d'édition d'une étape : nom, durée, type de transition et rendez-vous auxquels
 * elle participe. Tout passe par la session [EditeurEtape].
 *
 * @param toleranceParDefaut la tolérance héritée quand l'étape n'a pas la sienne, rappelée
 *  dans la note sous la case de tolérance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanneauEtape(
    etape: Etape?,
    transition: Transition?,
    autres: List<Etape>,
    toleranceParDefaut: Duration,
    onAnnuler: () -> Unit,
    onValider: (Etape) -> Unit,
) {
    // `etape` et `transition` ne servent qu'à amorcer la session : un changement ultérieur est ignoré.
    val editeur = remember { EditeurEtape(etape, transition, toleranceParDefaut) }
    // Every field mirrors the session value it was seeded from. Numeric values are held as text so
    // that an empty or half-typed field shows exactly as typed; they are only converted back to
    // numbers in relever.
    var nom by remember { mutableStateOf(editeur.nom) }
    var minutes by remember { mutableStateOf(editeur.minutes.toString()) }
    var tache by remember { mutableStateOf(editeur.tache) }
    var instructions by remember { mutableStateOf(editeur.instructions ?: "") }
    var alarmeDebut by remember { mutableStateOf(editeur.alarmeDebut) }
    var alarmeFin by remember { mutableStateOf(editeur.alarmeFin) }
    var tolerancePersonnalisee by remember { mutableStateOf(editeur.tolerancePersonnalisee) }
    var toleranceSecondes by remember { mutableStateOf(editeur.toleranceSecondes.toString()) }
    var type by remember { mutableStateOf(editeur.type) } // modifiable seulement pour une étape en chaîne
    var marge by remember { mutableStateOf(editeur.margeMinutes.toString()) } // seules les flottantes-bornées en ont une
    var parallele by remember { mutableStateOf(editeur.parallele) }
    // Held as a set so that a step id can be checked at most once.
    var attendFinDe by remember { mutableStateOf(editeur.attendFinDe.toSet()) }
    // The message is computed from the freshly seeded session before any edit, so a form that
    // starts invalid shows its error and a disabled Valider button right away.
    var message by remember { mutableStateOf<String?>(editeur.validation()) }

    // Retour système = annuler.
    BackHandler(onBack = onAnnuler)

    // Une étape en parallèle qu'aucune autre n'attend est orpheline.
    val idEdite = editeur.idEdite
    // For a new step idEdite is null, so a parallel step counts as orphan whatever the others wait
    // for. For example, an edited id "e3" stops being orphan once some other step lists "e3" in
    // attendFinDe. Unchecking parallele always clears the flag.
    val orpheline = parallele && !(idEdite != null && autres.any { idEdite in it.attendFinDe })

    // Pushes the whole form into the session on every edit, not just the changed field, so the
    // session and message always match the latest state. Each caller assigns its state variable
    // first and only then calls this.
    fun relever() {
        editeur.nom = nom
        // Empty or non-numeric duration text is stored as 0 minutes.
        editeur.minutes = minutes.toIntOrNull() ?: 0
        editeur.instructions = instructions
        editeur.tache = tache
        editeur.alarmeDebut = alarmeDebut
        editeur.alarmeFin = alarmeFin
        editeur.tolerancePersonnalisee = tolerancePersonnalisee
        // Un champ mal formé donne -1, pas zéro.
        editeur.toleranceSecondes = toleranceSecondes.toIntOrNull() ?: -1
        editeur.type = type
        // The margin is written even when the step is parallel or not bounded-floating and its
        // field is hidden; text that cannot be parsed becomes 0.
        editeur.margeMinutes = marge.toIntOrNull() ?: 0
        editeur.parallele = parallele
        // The session receives a list built from the set, so no id appears twice in it.
        editeur.attendFinDe = attendFinDe.toList()
        message = editeur.validation()
    }

    // Les rendez-vous possibles dépendent de ce que l'étape en cours d'édition accepte d'être :
    // voir [ciblesDeRendezVous].
    val cibles = ciblesDeRendezVous(!parallele, autres, attendFinDe)

    // The scaffold's inner padding is applied to the outer column, keeping the content clear of
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Étape") },
                navigationIcon = {
                    IconButton(onClick = onAnnuler) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Annuler")
                    }
                },
            )
        },
    ) { margeEcran ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(margeEcran),
        ) {
            // weight(1f) gives the scrolling fields all the height left over by the button row.
            // The buttons therefore stay visible at the bottom instead of scrolling away.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = nom,
                    onValueChange = { nom = it; relever() },
                    label = { Text("Nom") },
                    placeholder = { Text("ex. mijoter les ris") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                LigneNombre("Durée", minutes, "min") { minutes = it; relever() }
                // The seconds field is passed as the row's detail, so it sits on the checkbox's
                // line and is shown whether or not the box is checked.
                LigneCase(
                    tolerancePersonnalisee,
                    "Tolérance au retard",
                    { tolerancePersonnalisee = it; relever() },
                    {
                        LigneNombre("Secondes", toleranceSecondes, "s") {
                            toleranceSecondes = it; relever()
                        }
                    },
                )
                // The default tolerance is formatted with enTexte so the note shows the value the
                // step falls back to when the box is unchecked.
                Note(
                    "Un démarrage ou un arrêt qui tombe dans la tolérance après sa sonnerie " +
                        "est considéré à l'heure : le planning ne bouge pas pour quelques " +
                        "secondes. Décochée, l'étape suit le défaut des paramètres " +
                        "(${toleranceParDefaut.enTexte()}).",
                )
                LigneCase(tache, "Tâche — un travail actif du cuisinier", { tache = it; relever() })
                if (tache) {
                    // Deux tâches ne se chevauchent jamais ; une cuisson ou un préchauffage avance
                    // seul et n'est pas une tâche.
                    Note(
                        "Une tâche est un travail actif du cuisinier ; une cuisson ou un " +
                            "préchauffage avance seul. Deux tâches ne se chevauchent jamais : le " +
                            "planning les place l'une après l'autre, tous plats confondus.",
                    )
                }
                // A null instruction from the session was seeded as an empty string, so relever
                // writes an empty string back rather than null.
                OutlinedTextField(
                    value = instructions,
                    onValueChange = { instructions = it; relever() },
                    label = { Text("Instructions") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    maxLines = 6,
                )

                TitreDeSection("Minuteries — indépendantes du planning")
                LigneCase(alarmeDebut, "Alarme au début de l'étape (à l'heure prévue)", { alarmeDebut = it; relever() })
                LigneCase(alarmeFin, "Alarme à la fin de l'étape (durée écoulée)", { alarmeFin = it; relever() })

                TitreDeSection("Transition après cette étape")
                // The three transition radios are disabled while the step is parallel. The chosen
                // type stays in state and is still written by relever.
                LigneRadio(
                    selected = type == TypeContrainte.STRICT,
                    label = "Stricte — enchaîner immédiatement",
                    enabled = !parallele,
                ) { type = TypeContrainte.STRICT; relever() }
                LigneRadio(
                    selected = type == TypeContrainte.FLOTTANT_LIBRE,
                    label = "Flottante libre — attendre autant qu'on veut",
                    enabled = !parallele,
                ) { type = TypeContrainte.FLOTTANT_LIBRE; relever() }
                LigneRadio(
                    selected = type == TypeContrainte.FLOTTANT_BORNE,
                    label = "Flottante bornée",
                    enabled = !parallele,
                ) { type = TypeContrainte.FLOTTANT_BORNE; relever() }
                // The margin field appears only for a chain step with a bounded-floating
                // transition.
                if (!parallele && type == TypeContrainte.FLOTTANT_BORNE) {
                    LigneNombre("Marge", marge, "min", indent = true) { marge = it; relever() }
                    Note(
                        "Au-delà de cette marge, le plat peut perdre en qualité — le planning, " +
                            "lui, n'est pas décalé.",
                        indent = true,
                    )
                }

                HorizontalDivider()
                // Toggling this flips the first argument of ciblesDeRendezVous, so the list of
                // proposed steps below changes on the next recomposition. Ids that are already
                // checked stay listed.
                LigneCase(parallele, "En parallèle — ne bloque pas les autres étapes", {
                    parallele = it; relever()
                })
                // This is only a warning: the orphan flag does not feed the validation message
                // here, so Valider can still be enabled.
                if (orpheline) {
                    Note(
                        "Une étape en parallèle doit être attendue par une autre. Cochez « Attend " +
                            "la fin de… » dans le formulaire de l'étape qui doit l'attendre. Sans " +
                            "cela, le plat ne pourra pas être enregistré.",
                    )
                }

                TitreDeSection("Attend la fin de…")
                // Example: for a chain step whose others are A (parallel) and B (in chain), only A
                // is offered. If B is already checked, it stays offered so that it can be
                // unchecked.
                for ((autre, proposee) in cibles) {
                    if (proposee) {
                        LigneCase(autre.id in attendFinDe, autre.nom, { coche ->
                            attendFinDe = if (coche) attendFinDe + autre.id else attendFinDe - autre.id
                            relever()
                        })
                    }
                }
                // Aucune étape à proposer : on dit pourquoi.
                if (cibles.none { (_, proposee) -> proposee }) {
                    // With no other step, the first text applies. Otherwise the edited step is in
                    // the chain, and none of the others is parallel or already checked.
                    Note(
                        if (autres.isEmpty()) "(aucune autre étape)"
                        else "(seules les étapes en parallèle peuvent être attendues)",
                    )
                }
                // Shows whatever the last validation returned, in the error color below the
                // fields.
                message?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onAnnuler, Modifier.weight(1f)) { Text("Annuler") }
                // onValider receives the step built by the session, which relever has kept
                // current. The button stays disabled while a validation message is present.
                Button(
                    onClick = { onValider(editeur.etape()) },
                    enabled = message == null,
                    modifier = Modifier.weight(1f),
                ) { Text("Valider") }
            }
        }
    }
}

/**
 * A section title with extra top space to separate groups of fields.
 */
@Composable
private fun TitreDeSection(texte: String) {
    Text(texte, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Secondary text in a muted color. The indent option aligns the note with the indented margin
 * field.
 */
@Composable
private fun Note(texte: String, indent: Boolean = false) {
    Text(
        texte,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (indent) 12.dp else 0.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Une case et son libellé, les deux actifs — cliquer le libellé coche comme cliquer la case. */
@Composable
private fun LigneCase(
    coche: Boolean,
    libelle: String,
    onChange: (Boolean) -> Unit,
    detail: @Composable (() -> Unit)? = null,
) {
    // The whole row is clickable and toggles the value. The Checkbox gets a null callback, so it
    // only displays the state and each click is handled once, by the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!coche) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = coche, onCheckedChange = null)
        Text(libelle, style = MaterialTheme.typography.bodyMedium)
        if (detail != null) {
            // The optional detail follows the label in the same row, with its own start padding.
            Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.Top) { detail() }
        }
    }
}

/** Un bouton radio et son libellé, comme [LigneCase]. */
@Composable
private fun LigneRadio(
    selected: Boolean,
    label: String,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    // clickable(enabled) makes a disabled row ignore taps. The radio itself has no callback, like
    // the checkbox in LigneCase.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onSelect() }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        // A disabled option's label is dimmed to onSurfaceVariant.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (enabled) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Returns the raw text to the caller. The number keyboard is only an input hint, so the text can
 * still be empty or non-numeric, which is why relever parses it with toIntOrNull.
 */
@Composable
private fun LigneNombre(
    libelle: String,
    valeur: String,
    unite: String,
    indent: Boolean = false,
    onChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (indent) 12.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(libelle, style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = valeur,
            onValueChange = onChange,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(120.dp),
        )
        Text(unite, style = MaterialTheme.typography.bodyMedium)
    }
}
