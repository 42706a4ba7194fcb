/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package com.cymerel.app

class ItemsContentTypeLambda(
            private val contentType: (Any?) -> Any?,
            private val items: List<Any?>
        ) : Function1<Int, Any?> {
            override fun invoke(index: Int): Any? =
                contentType(items[index])
        }
