/*
 * Body naming the emails to delete; deleteOnServer has no default, so every caller must choose it.
 */
package com.prirevo.app.data

data class DeleteEmailsRequest(val ids: List<Long>, val deleteOnServer: Boolean)
