package ru.solredex.lenta

import kotlin.jvm.internal.Lambda

/**
 * Key selector that returns null for every item.
 */
internal object DefaultItemKey : Lambda<Void?>(1), (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
