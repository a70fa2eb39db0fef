package com.altatix.cloud.store

/** A row of the board_panels table. */
data class StoredPanel(
    val boardId: String,
    val id: String,
    val position: Int,
    val title: String,
    val view: String,
    val specJson: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
