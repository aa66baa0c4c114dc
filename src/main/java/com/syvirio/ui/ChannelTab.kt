package com.syvirio.ui

/**
 * 頻道分頁項目：
 *  - [Favorites]：最愛。
 *  - [Mine]     ：我的頻道。
 *  - [Org]      ：隸屬某組織的頻道，以 org:{id} 為 key / 組織名為 label。
 *
 * [key] 是穩定的識別；[defaultLabel] 是預設顯示名。
 */
sealed class ChannelTab(val key: String, val defaultLabel: String) {
    data object Favorites : ChannelTab("fav", "⭐ 最愛")
    data object Mine : ChannelTab("mine", "👤 我的頻道")
    /**
     * The key is prefixed with org:, so no org id can ever equal the fav or mine keys.
     */
    data class Org(val id: String, val name: String) : ChannelTab("org:$id", name)
}
