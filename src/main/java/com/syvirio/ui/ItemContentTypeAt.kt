package com.syvirio.ui

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps a position to its item's content type; index must be within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
