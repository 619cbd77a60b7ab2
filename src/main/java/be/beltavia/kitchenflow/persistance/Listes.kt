/*
 * Upserts one element into an immutable list by a key the caller supplies.
 */
package be.beltavia.kitchenflow.persistance

/** [element] remplace sa version existante (même [id]) ou s'ajoute en fin. */
fun <T> List<T>.avec(element: T, id: (T) -> String): List<T> {
    // Only the first element with the same id is replaced, and list order is kept.
    val position = indexOfFirst { id(it) == id(element) }
    // Example: ids [a, b] with a new b give [a, new b]; with c they give [a, b, c].
    return if (position < 0) this + element else mapIndexed { index, existant -> if (index == position) element else existant }
}
