package be.beltavia.kitchenflow.persistance

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit

import java.io.File

import kotlinx.coroutines.flow.first

/**
 * Dépôt des préférences globales sur AndroidX DataStore Preferences.
 *
 * Prend une [DataStore] déjà construite : [parDefaut] fournit celle de production
 * (fichier dans le répertoire privé de l'application), [surFichier] en construit une
 * sur un fichier précis.
 */
class DepotParametresDataStore(
    private val store: DataStore<Preferences>
) {

    /** Charge les réglages. Premier lancement (préférences vides) → défauts, rien d'écrit. */
    suspend fun charger(): Parametres = store.data.first().versParametres()

    /**
     * Enregistre tous les réglages, version de format comprise, en une seule
     * transaction `edit`.
     */
    suspend fun enregistrer(parametres: Parametres) {
        // All keys change in one transaction. Readers see either all old values or all new ones.
        store.edit { prefs ->
            // Version du format des préférences.
            prefs[CLE_VERSION] = 1
            // Stored in whole seconds, truncated toward zero: 1500 ms is stored as 1.
            prefs[CLE_TOLERANCE] = parametres.toleranceRetardDefaut.toMillis() / 1000
            prefs[CLE_TERMINE_AMONT] = parametres.terminerLesEtapesAmont
            prefs[CLE_MODE_DEBUG] = parametres.modeDebug
        }
    }

    /**
     * Garantit que les réglages sont enregistrés : écrit les défauts s'ils n'existent pas
     * encore, puis charge. Les préférences existantes ne sont jamais écrasées par les défauts.
     */
    suspend fun assurerLesReglages(): Parametres {
        // Empty also covers a store just reset by the corruption handler, so defaults are written
        // again in that case.
        if (store.data.first().asMap().isEmpty()) enregistrer(Parametres())
        return charger()
    }

    companion object {
        /**
         * Store de production : un seul fichier `parametres.preferences_pb` sous
         * `filesDir/datastore/`. Un fichier corrompu est d'abord copié à côté (copie
         * horodatée), puis remplacé par des préférences vides.
         */
        fun parDefaut(context: Context): DepotParametresDataStore =
            surFichier(File(File(context.filesDir, "datastore"), "parametres.preferences_pb"))

        /** Fabrique un store sur un fichier précis, avec le même comportement à la corruption. */
        fun surFichier(fichier: File): DepotParametresDataStore {
            // DataStore allows one active instance per file in a process, and each call creates a
            // new store. Call this once per file.
            val store = PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler {
                    // Les réglages écartés restent sur disque, dans une copie datée.
                    mettreDeCote(fichier)
                    // Empty preferences make charger() return the defaults.
                    emptyPreferences()
                },
                produceFile = { fichier }
            )
            return DepotParametresDataStore(store)
        }
    }
}
