package com.syvirio.ui

import androidx.compose.ui.graphics.Color

/**
 * 連線模式列舉。每種一套對比色（強調色、背景、表面），切模式時 UI 整套跟著換。
 */
enum class ConnectionMode(
    val label: String,
    val short: String,
    val hint: String,
    val accent: Color,
    val background: Color,
    val surface: Color,
) {
    /**
     * Each mode passes three opaque ARGB colors in the order accent, background, surface, so
     * switching modes swaps the whole palette.
     */
    AUTO(
        "自動 / 雲端", "雲端", "優先連雲端，連不上自動退區網",
        Color(0xFF3B9EFF), Color(0xFF0C1A2B), Color(0xFF15293F),
    ),
    LAN(
        "區網伺服器", "區網", "搜尋區網內的伺服器（mDNS）",
        Color(0xFF3DD66B), Color(0xFF0B1F12), Color(0xFF14301E),
    ),
    PHONE(
        "手機伺服器", "手機", "這支手機當伺服器（接現有 WiFi）",
        Color(0xFFF6B92B), Color(0xFF241B05), Color(0xFF3A2D0A),
    ),
    PHONE_AP(
        "絕境 · 手機熱點", "絕境", "這支手機當伺服器並開啟熱點",
        Color(0xFFFF5A52), Color(0xFF2A0E0C), Color(0xFF421613),
    ),
}
