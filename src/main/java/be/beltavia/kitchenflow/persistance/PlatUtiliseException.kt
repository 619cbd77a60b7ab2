package be.beltavia.kitchenflow.persistance

/** Le plat est encore référencé par un menu existant. */
class PlatUtiliseException(
  val platId: String,
  val menus: List<String>,
) : RuntimeException("plat '$platId' utilise par : ${menus.joinToString(", ")}")
