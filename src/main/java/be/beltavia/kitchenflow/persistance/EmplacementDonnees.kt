/*
 * Resolves the data folder and the files within it, recomputing from the system property and
 * environment on every call, so later changes apply.
 */
package be.beltavia.kitchenflow.persistance

import java.nio.file.Path

/**
 * Où vit l'archive de séance.
 *
 * La propriété système `kitchenflow.donnees` prime ; sinon APPDATA sous Windows,
 * sinon XDG_CONFIG_HOME ou ~/.config.
 */
object EmplacementDonnees {
    private const val PROPRIETE = "kitchenflow.donnees"
    const val NOM_FICHIER = "kitchenflow.json"
    const val NOM_FICHIER_PARAMETRES = "parametres.json"
    const val NOM_DOSSIER_DEROULEMENTS = "deroulements"
    const val SUFFIXE_SAUVEGARDE = ".bak"

    fun dossier(): Path {
        // A blank property value is ignored and falls through to the platform defaults.
        System.getProperty(PROPRIETE)?.takeIf { it.isNotBlank() }
            ?.let { return Path.of(it) }
        val appData = System.getenv("APPDATA")
        // APPDATA counts only when os.name starts with windows; otherwise it is ignored even if
        // set.
        if (estWindows() && appData != null) {
            return Path.of(appData, "KitchenFlow")
        }
        // Example: with XDG_CONFIG_HOME unset and user.home /home/a, the result is
        // /home/a/.config/kitchenflow.
        val configuration = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) } ?: Path.of(System.getProperty("user.home"), ".config")
        return configuration.resolve("kitchenflow")
    }

    fun fichier(): Path = dossier().resolve(NOM_FICHIER)

    fun fichierParametres(): Path = dossier().resolve(NOM_FICHIER_PARAMETRES)

    fun dossierDeroulements(): Path = dossier().resolve(NOM_DOSSIER_DEROULEMENTS)

    private fun estWindows(): Boolean = (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")
}
