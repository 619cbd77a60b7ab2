package be.beltavia.kitchenflow.ui

/** Type de contenu d'item par index : aucun (null). */
class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    // The element is read only so that an out-of-range index throws.
    items[i]
    return null
  }
}
