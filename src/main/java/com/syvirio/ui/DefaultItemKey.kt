/*
 * Key function that ignores its item and always returns null.
 */
package com.syvirio.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
