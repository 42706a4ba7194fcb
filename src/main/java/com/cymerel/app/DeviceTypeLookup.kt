/*
 * Turns a list index into its item's content type, possibly null.
 */
package com.cymerel.app

internal class DeviceTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
