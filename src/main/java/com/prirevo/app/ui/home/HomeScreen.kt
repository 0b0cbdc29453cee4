/*
 * Builds the home shell: a bottom navigation bar holds the selected tab, and that tab picks which
 * of the mails, categories, accounts or notifications screens fills the content area. Each tab
 * change asks that tab's view model to load and, outside the notifications tab, refreshes the
 * unread count that badges the notifications item. The caller supplies the four view models and
 * the navigation callbacks, which are passed straight through to the screens. One user-menu
 * composable with the user's name, email and logout is handed to every screen to place itself.
 */
package com.prirevo.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirevo.app.data.Session
import com.prirevo.app.ui.accounts.AccountsScreen
import com.prirevo.app.ui.accounts.AccountsViewModel
import com.prirevo.app.ui.categories.CategoriesScreen
import com.prirevo.app.ui.categories.CategoriesViewModel
import com.prirevo.app.ui.mails.MailsScreen
import com.prirevo.app.ui.mails.MailsViewModel
import com.prirevo.app.ui.notifications.NotificationsScreen
import com.prirevo.app.ui.notifications.NotificationsViewModel

@Composable
fun HomeScreen(
    session: Session?,
    initialTab: HomeTab,
    mailsVm: MailsViewModel,
    categoriesVm: CategoriesViewModel,
    accountsVm: AccountsViewModel,
    notificationsVm: NotificationsViewModel,
    onOpenEmail: (Long) -> Unit,
    onAddAccount: () -> Unit,
    onEditAccount: (Int) -> Unit,
    onOpenCategory: (Int) -> Unit,
    onLogout: () -> Unit,
) {
    // Keyed on initialTab, so a later initialTab from the caller is taken, while coming back to
    // this screen keeps the restored tab.
    var tab by rememberSaveable(initialTab) { mutableStateOf(initialTab) }
    // Collected as state so the notifications badge recomposes whenever the unread count in the
    // view model changes.
    val notifState by notificationsVm.state.collectAsState()

    // Runs once on first composition and again on each tab change, so returning to a tab reloads
    // it; a tab switch cancels a still-running previous run.
    LaunchedEffect(tab) {
        when (tab) {
            HomeTab.Mails -> mailsVm.refreshMeta()
            HomeTab.Categories -> categoriesVm.load()
            HomeTab.Accounts -> accountsVm.load()
            HomeTab.Notifications -> notificationsVm.load()
        }
        // On the notifications tab only load() runs here, while every other tab also refreshes the
        // unread count so the badge stays current.
        if (tab != HomeTab.Notifications) notificationsVm.refreshUnreadCount()
    }

    // The same menu lambda goes to all four screens, so the session info and logout action look
    // identical whichever tab is shown.
    val userMenu: @Composable () -> Unit = {
        UserMenu(session, onLogout)
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(tab == HomeTab.Mails, { tab = HomeTab.Mails },
                    icon = { Icon(Icons.Filled.Mail, null) }, label = { Text("Mails") })
                NavigationBarItem(tab == HomeTab.Categories, { tab = HomeTab.Categories },
                    icon = { Icon(Icons.Filled.Category, null) }, label = { Text("Catégories") })
                NavigationBarItem(tab == HomeTab.Accounts, { tab = HomeTab.Accounts },
                    icon = { Icon(Icons.Filled.ManageAccounts, null) }, label = { Text("Comptes") })
                NavigationBarItem(
                    tab == HomeTab.Notifications, { tab = HomeTab.Notifications },
                    icon = {
                        if (notifState.unread > 0) {
                            // Reached only when unread is above zero, so 3 unread shows a badge
                            // reading "3", while 0 falls through to the plain icon below.
                            BadgedBox(badge = { Badge { Text(notifState.unread.toString()) } }) {
                                Icon(Icons.Filled.Notifications, null)
                            }
                        } else Icon(Icons.Filled.Notifications, null)
                    },
                    label = { Text("Notifs") },
                )
            }
        }
    ) { inner ->
        Box(Modifier.padding(bottom = inner.calculateBottomPadding()).fillMaxSize()) {
            // Only the selected tab's screen is in composition, so a screen's local UI state is
            // dropped when the user leaves its tab.
            when (tab) {
                HomeTab.Mails -> MailsScreen(mailsVm, onOpenEmail, userMenu)
                HomeTab.Categories -> CategoriesScreen(categoriesVm, onOpenCategory, userMenu)
                HomeTab.Accounts -> AccountsScreen(accountsVm, onAddAccount, onEditAccount, userMenu)
                HomeTab.Notifications -> NotificationsScreen(notificationsVm, onOpenEmail, userMenu)
            }
        }
    }
}

/**
 * Account icon button that opens a dropdown with the session's name and email above a logout item.
 */
@Composable
private fun UserMenu(session: Session?, onLogout: () -> Unit) {
    // Plain remember, not rememberSaveable, so the menu starts closed again after the activity is
    // recreated.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Filled.AccountCircle, "Account")
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // With a null session both lines render as empty text rather than failing.
                Text(session?.userName ?: "", style = MaterialTheme.typography.titleSmall)
                Text(session?.userEmail ?: "", style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
            // The click closes the menu before calling onLogout, so the dropdown is already
            // dismissed when the caller acts on the logout.
            DropdownMenuItem(
                text = { Text("Déconnexion") },
                leadingIcon = { Icon(Icons.Filled.Logout, null) },
                onClick = { menuOpen = false; onLogout() },
            )
        }
    }
}
