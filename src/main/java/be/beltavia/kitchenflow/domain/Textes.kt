package be.beltavia.kitchenflow.domain

/** Accord en nombre du mot « étape » : « 1 étape », « 3 étapes ». */
internal fun etapesEnTexte(nombre: Int): String = "$nombre étape${if (nombre > 1) "s" else ""}"
