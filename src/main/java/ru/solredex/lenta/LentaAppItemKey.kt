/*
 * Adapts an item-based key function to the index-based form grids use.
 */
package ru.solredex.lenta

class LentaAppItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
