package ru.solredex.lenta

import kotlin.jvm.internal.Lambda

/**
 * Maps a grid index to the key of items[index]; index must be in range.
 */
internal class ItemKeyAt(private val key: ((Any?) -> Any), private val items: List<Any?>) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
