package com.prirevo.app.ui

/**
 * A request to open a specific email or the notifications.
 * [nonce] keeps two otherwise equal requests distinct.
 */
data class DeepLink(val emailId: Long?, val openNotifications: Boolean,
                    val nonce: Long = System.nanoTime())
