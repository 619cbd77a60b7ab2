/*
 * Shows a numeric seconds field for a step's tolerance and keeps the step editor in step with the
 * whole form. The field is enabled only while tolerancePersonnalisee is true. Each change stores
 * the raw text in toleranceSecondes. Then relever copies every form state into the EditeurEtape
 * and writes the result of its validation into message.
 */
package be.beltavia.kitchenflow.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.session.EditeurEtape

/**
 * Takes every form state, not only its own two, because one keystroke here resynchronises the
 * whole editor through relever.
 */
@Composable
internal fun ChampToleranceSecondes(
    editeur: EditeurEtape,
    toleranceSecondes: MutableState<String>,
    tolerancePersonnalisee: MutableState<Boolean>,
    nom: MutableState<String>,
    minutes: MutableState<String>,
    instructions: MutableState<String>,
    tache: MutableState<Boolean>,
    alarmeDebut: MutableState<Boolean>,
    alarmeFin: MutableState<Boolean>,
    type: MutableState<TypeContrainte>,
    marge: MutableState<String>,
    parallele: MutableState<Boolean>,
    attendFinDe: MutableState<Set<String>>,
    message: MutableState<String?>
) {
    val saisieSecondes = toleranceSecondes.value
    val saisiePersonnalisee = tolerancePersonnalisee.value
    // The text is written to toleranceSecondes before relever runs, because relever reads that
    // state; in the other order the editor would get the previous text. The number keyboard does
    // not stop input such as an empty string, which relever turns into -1.
    OutlinedTextField(
        value = saisieSecondes,
        onValueChange = {
            toleranceSecondes.value = it
            relever(
                editeur,
                nom,
                minutes,
                instructions,
                tache,
                alarmeDebut,
                alarmeFin,
                tolerancePersonnalisee,
                toleranceSecondes,
                type,
                marge,
                parallele,
                attendFinDe,
                message
            )
        },
        suffix = { Text("s") },
        enabled = saisiePersonnalisee,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(120.dp)
    )
}

/**
 * Recopie tout le formulaire dans [editeur], puis revalide, comme le fait le `relever` de
 * [PanneauEtape] : un nombre mal formé donne 0, sauf la tolérance, qui donne -1.
 */
internal fun relever(
    editeur: EditeurEtape,
    nom: MutableState<String>,
    minutes: MutableState<String>,
    instructions: MutableState<String>,
    tache: MutableState<Boolean>,
    alarmeDebut: MutableState<Boolean>,
    alarmeFin: MutableState<Boolean>,
    tolerancePersonnalisee: MutableState<Boolean>,
    toleranceSecondes: MutableState<String>,
    type: MutableState<TypeContrainte>,
    marge: MutableState<String>,
    parallele: MutableState<Boolean>,
    attendFinDe: MutableState<Set<String>>,
    message: MutableState<String?>
) {
    editeur.nom = nom.value
    editeur.minutes = minutes.value.toIntOrNull() ?: 0
    editeur.instructions = instructions.value
    editeur.tache = tache.value
    editeur.alarmeDebut = alarmeDebut.value
    editeur.alarmeFin = alarmeFin.value
    editeur.tolerancePersonnalisee = tolerancePersonnalisee.value
    // An empty or overflowing entry such as 99999999999 gives -1, while a typed -5 passes through
    // as -5.
    editeur.toleranceSecondes = toleranceSecondes.value.toIntOrNull() ?: -1
    editeur.type = type.value
    editeur.margeMinutes = marge.value.toIntOrNull() ?: 0
    editeur.parallele = parallele.value
    editeur.attendFinDe = attendFinDe.value.toList()
    // Validation runs last so it sees every field already written; its result, null included,
    // replaces the previous message.
    message.value = editeur.validation()
}
