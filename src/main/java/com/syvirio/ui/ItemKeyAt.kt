/*
 * Adapts a per-item key function to an index by applying key to items[index]; an index outside the
 * list throws.
 */
package com.syvirio.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
