package ru.solredex.lenta

import kotlin.jvm.internal.Lambda

/**
 * Maps an index to the content type of items[index], which may be null.
 */
internal class ContentTypeAt(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
