package ru.solredex.lenta

// Default content type for lazy list items: none.
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(it: Any?) = null
}
