/*
 * Holds application-wide dependencies, each built lazily on first access and then reused for the
 * life of the Application instance.
 */
package be.beltavia.kitchenflow

import android.app.Application

import be.beltavia.kitchenflow.persistance.BaseKitchenFlow
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import be.beltavia.kitchenflow.persistance.DepotParametresDataStore
import be.beltavia.kitchenflow.persistance.DepotRoom

/**
 * Conteneur de dépendances maison (scope « Application »).
 */
class KitchenFlowApplication : Application() {
    val base by lazy { BaseKitchenFlow.surDisque(this) }
    /**
     * Reading depot first also creates base, because its initializer reads it.
     */
    val depot: DepotKitchenFlow by lazy { DepotRoom(base) }
    val depotParametres by lazy { DepotParametresDataStore.parDefaut(this) }
}
