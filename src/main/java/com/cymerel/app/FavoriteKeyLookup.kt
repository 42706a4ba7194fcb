/*
 * Turns a list index into its item's key; bad indices throw.
 */
package com.cymerel.app

internal class FavoriteKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
