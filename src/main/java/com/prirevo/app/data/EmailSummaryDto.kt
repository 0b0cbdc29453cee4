/*
 * Holds the list-view fields of one email, with a snippet in place of bodies and recipients.
 */
package com.prirevo.app.data

/**
 * Unlike EmailDetailDto, it has no categoryLocked flag.
 */
data class EmailSummaryDto(
    val id: Long,
    val accountId: Int,
    val accountEmail: String?,
    val fromName: String?,
    val fromAddress: String?,
    val subject: String?,
    val snippet: String?,
    val receivedAt: String?,
    val hasAttachments: Boolean,
    val isRead: Boolean,
    val categoryId: Int?,
    val categoryName: String?,
    val categoryColor: String?,
)
