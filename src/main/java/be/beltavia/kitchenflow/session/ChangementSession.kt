package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/**
 * Un changement apporté à la session : soit tout le menu, soit un seul plat
 * est modifié.
 */
sealed interface ChangementSession {
    /**
     * MenuModifie carries the whole menu; PlatModifie carries only the single changed plat.
     */
    data class MenuModifie(val menu: Menu) : ChangementSession
    data class PlatModifie(val plat: Plat) : ChangementSession
}
