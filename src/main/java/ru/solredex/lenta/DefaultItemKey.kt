/*
 * Item key function that returns null for every item.
 */
package ru.solredex.lenta

internal object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
