package com.altatix.cloud.store

/** A row of the boards table. */
data class StoredBoard(
    val id: String,
    val root: String,
    val name: String,
    val windowLast: String?,
    val windowFrom: Long?,
    val windowTo: Long?,
    val baseline: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
