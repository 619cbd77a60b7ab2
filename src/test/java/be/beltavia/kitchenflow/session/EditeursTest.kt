/*
 * Checks the step and dish drafts that the dish editor relies on. `validation` returns the first
 * problem message, or null when the draft is valid; `etape()` and `plat()` build domain objects
 * from the fields. `EditeurPlat` holds an ordered step list that can be reordered. The transition
 * of its last step is exposed as `transitionService`, and `etapesPourLeDomaine` clears it from
 * that step.
 */
package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.TypeContrainte
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Les règles des brouillons d'étape et de plat, sur lesquelles l'éditeur de plat s'appuie. */
class EditeursTest {
    private fun etape(id: String, parallele: Boolean = false, attend: List<String> = emptyList()) =
        Etape(id, id, Duration.ofMinutes(5), parallele = parallele, attendFinDe = attend)

    @Test
    fun `le brouillon d'étape signale le premier problème, dans l'ordre des champs`() {
        val editeur = EditeurEtape()
        // Checks run in field order: name, duration, tolerance, then margin. Each fix exposes the
        // next message.
        assertEquals("Le nom de l'étape est vide.", editeur.validation())
        editeur.nom = "Cuire"
        editeur.minutes = 0
        assertEquals("La durée doit être strictement positive.", editeur.validation())
        editeur.minutes = 5
        editeur.toleranceSecondes = -1
        assertEquals("La tolérance au retard ne peut pas être négative.", editeur.validation())
        editeur.toleranceSecondes = 0
        // A bounded float transition needs a margin above zero minutes.
        editeur.type = TypeContrainte.FLOTTANT_BORNE
        editeur.margeMinutes = 0
        assertEquals("La marge doit être strictement positive.", editeur.validation())
        // Une étape en parallèle n'a pas de transition, donc pas de marge à vérifier.
        editeur.parallele = true
        assertNull(editeur.validation())
        assertNull(editeur.etape().transitionSuivante)
    }

    @Test
    fun `l'étape produite garde son identifiant, sa marge et sa tolérance personnalisée`() {
        val editeur = EditeurEtape(toleranceParDefaut = Duration.ofSeconds(45))
        editeur.nom = "Réduire la sauce"
        editeur.type = TypeContrainte.FLOTTANT_BORNE
        editeur.margeMinutes = 7
        // The default tolerance is applied only once the custom-tolerance flag is on; before that
        // the step has no tolerance.
        assertNull(editeur.etape().tolerance)
        editeur.tolerancePersonnalisee = true
        val etape = editeur.etape()
        // Two calls to `etape()` give the same id, so the id is fixed in the draft rather than
        // drawn per call.
        assertEquals(editeur.etape().id, etape.id)
        // The id starts with the slug of the name, with accents stripped, followed by a generated
        // suffix.
        assertTrue(etape.id.startsWith("reduire-la-sauce-"))
        assertEquals(Transition.FlottantBorne(Duration.ofMinutes(7)), etape.transitionSuivante)
        assertEquals(Duration.ofSeconds(45), etape.tolerance)
        // Rouvert, le brouillon reprend la marge de la transition.
        assertEquals(7, EditeurEtape(etape, etape.transitionSuivante).margeMinutes)
    }

    @Test
    fun `le brouillon de plat exige un nom, une étape et des rendez-vous cohérents`() {
        val editeur = EditeurPlat()
        assertEquals("Le nom du plat est vide.", editeur.validation())
        editeur.nom = "Omelette"
        assertEquals("Un plat doit comporter au moins une étape.", editeur.validation())
        // A parallel step must be awaited by a later step; "poele" is awaited by no step yet.
        editeur.ajouter(etape("poele", parallele = true))
        editeur.ajouter(etape("cuire"))
        assertTrue(editeur.validation()!!.startsWith("Etape en parallele que personne n'attend"))
        // Replacing index 1 with a step that waits for "poele" settles the rendezvous, and the
        // draft becomes valid.
        editeur.remplacer(1, etape("cuire", attend = listOf("poele")))
        assertNull(editeur.validation())
    }

    @Test
    fun `la dernière étape de la chaîne porte la transition de service, que le plat lui retire`() {
        val editeur = EditeurPlat()
        editeur.nom = "Salade"
        editeur.ajouter(etape("laver"))
        // Only the last step's transition becomes the dish's service transition.
        // `etapesPourLeDomaine` leaves it null there, while "laver" keeps Strict.
        editeur.ajouter(etape("assaisonner").copy(transitionSuivante = Transition.FlottantLibre))
        assertEquals(Transition.FlottantLibre, editeur.transitionService)
        assertEquals(listOf(Transition.Strict, null), editeur.etapesPourLeDomaine().map { it.transitionSuivante })

        // Moving the first step up or the last step down changes nothing.
        editeur.monter(0)
        editeur.descendre(1)
        assertEquals(listOf("laver", "assaisonner"), editeur.etapes.map { it.id })
        // After the swap "laver" is last, so the service transition follows it and becomes Strict.
        editeur.monter(1)
        assertEquals(listOf("assaisonner", "laver"), editeur.etapes.map { it.id })
        assertEquals(Transition.Strict, editeur.transitionService)

        // `plat` builds the dish on top of an existing one. An editor reopened on the result
        // reports no changes, while this editor differs from the original salade.
        val plat = editeur.plat(be.beltavia.kitchenflow.persistance.Demonstration.salade)
        assertFalse(EditeurPlat(plat).aDesModifications(plat))
        assertTrue(editeur.aDesModifications(be.beltavia.kitchenflow.persistance.Demonstration.salade))
    }
}
