/*
 * Request body with the email ids to mark; isRead defaults to true, so leaving it out marks them
 * read.
 */
package com.prirevo.app.data

data class BulkReadRequest(val ids: List<Long>, val isRead: Boolean = true)
