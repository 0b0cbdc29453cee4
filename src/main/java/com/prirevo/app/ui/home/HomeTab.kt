/*
 * Defines the home tabs, each pairing a display label with a filled Material icon; values() and
 * ordinal follow the declaration order of the entries.
 */
package com.prirevo.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.ui.graphics.vector.ImageVector

enum class HomeTab(val label: String, val icon: ImageVector) {
    Mails("Mails", Icons.Filled.Email),
    Categories("Categories", Icons.Filled.Category),
    Accounts("Accounts", Icons.Filled.AccountBox),
    /**
     * Its label, Alerts, differs from the entry name Notifications.
     */
    Notifications("Alerts", Icons.Filled.Notifications),
}
