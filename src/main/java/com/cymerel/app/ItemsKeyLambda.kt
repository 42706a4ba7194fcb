/*
 * Turns a list index into a key by applying key to the item at that index.
 */
package com.cymerel.app

class ItemsKeyLambda(
            private val key: (Any?) -> Any,
            private val items: List<Any?>
        ) : Function1<Int, Any> {
            override fun invoke(index: Int): Any =
                key.invoke(items[index])
        }
