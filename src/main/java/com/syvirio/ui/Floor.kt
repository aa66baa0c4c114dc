package com.syvirio.ui

/** 講話權狀態:沒人說 / 我說 / 別人說(帶 userId)*/
sealed interface Floor {
    data object Free : Floor
    data object Mine : Floor
    /**
     * Only Other needs a userId; Free and Mine carry nothing.
     */
    data class Other(val userId: String) : Floor
}
