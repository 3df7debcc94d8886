/*
 * Adapts an item-based content-type function to the index-based form grids use.
 */
package ru.solredex.lenta

class LentaAppItemContentType(
    private val type: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = type(items[idx])
}
