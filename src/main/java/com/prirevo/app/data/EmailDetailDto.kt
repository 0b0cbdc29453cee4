/*
 * Holds one email in full: sender, recipient strings, text and HTML bodies, flags and category
 * details.
 */
package com.prirevo.app.data

/**
 * Recipient lists and receivedAt are kept as plain strings, unparsed.
 */
data class EmailDetailDto(
    val id: Long,
    val accountId: Int,
    val accountEmail: String?,
    val fromName: String?,
    val fromAddress: String?,
    val toAddresses: String?,
    val ccAddresses: String?,
    val subject: String?,
    val receivedAt: String?,
    val bodyText: String?,
    val bodyHtml: String?,
    val hasAttachments: Boolean,
    val isRead: Boolean,
    val categoryId: Int?,
    val categoryName: String?,
    val categoryColor: String?,
    val categoryLocked: Boolean,
)
