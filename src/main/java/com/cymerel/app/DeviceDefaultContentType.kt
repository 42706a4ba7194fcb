package com.cymerel.app

// Default content type for lazy device items: always null.
internal object DeviceDefaultContentType : (Any) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any) = null
}
