package com.syvirio.ui

// Default content type for list items: every item gets null
object NullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so the type never depends on the item.
     */
    override fun invoke(item: Any?): Any? = null
}
