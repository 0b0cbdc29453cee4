/*
 * Wraps one page of email summaries with its paging numbers.
 */
package com.prirevo.app.data

data class EmailPage(
    val items: List<EmailSummaryDto>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
)
