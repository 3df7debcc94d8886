/*
 * Adapts a per-item content type function into a per-index one for lazy lists.
 */
package ru.solredex.lenta

internal class ContentTypeAt(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
