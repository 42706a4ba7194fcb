package com.cymerel.app

// Default content type for lazy favorite items: always null.
internal object FavoriteDefaultContentType : (Any) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any) = null
}
