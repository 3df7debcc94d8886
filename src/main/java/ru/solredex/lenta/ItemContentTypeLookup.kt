package ru.solredex.lenta

// Maps a grid index to the content type of the item at that index
class ItemContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be in range; items that share a content type, including null, are reused
     * together.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
