package ru.solredex.lenta

// Yields no key for any item
object NullKeyLookup : (Any?) -> Nothing? {
    /**
     * A null key makes the grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
