/*
 * Picks the app's navigation root from the stored session: a spinner until the session flow emits,
 * a login/register/forgot/reset graph while there is no token, and the signed-in graph otherwise.
 * Both graphs share one AuthViewModel, and a composition-scoped coroutine scope runs logout. A
 * collector on the API's unauthorized stream clears the login. That nulls the token and swaps in
 * the login graph on the next recomposition. Deep links are applied only inside the signed-in
 * graph.
 */
package com.prirevo.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prirevo.app.MailApp
import com.prirevo.app.notify.PushRegistrar
import com.prirevo.app.ui.accounts.AccountEditScreen
import com.prirevo.app.ui.accounts.AccountsViewModel
import com.prirevo.app.ui.auth.AuthViewModel
import com.prirevo.app.ui.auth.ForgotPasswordScreen
import com.prirevo.app.ui.auth.LoginScreen
import com.prirevo.app.ui.auth.RegisterScreen
import com.prirevo.app.ui.auth.ResetPasswordScreen
import com.prirevo.app.ui.categories.CategoriesViewModel
import com.prirevo.app.ui.categories.CategoryRulesScreen
import com.prirevo.app.ui.home.HomeScreen
import com.prirevo.app.ui.home.HomeTab
import com.prirevo.app.ui.mails.EmailDetailScreen
import com.prirevo.app.ui.mails.MailsViewModel
import com.prirevo.app.ui.notifications.NotificationsViewModel
import kotlinx.coroutines.launch

@Composable
fun AppNav(link: DeepLink?) {
    // The cast assumes the application class is MailApp; any other application class throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as MailApp
    val authVm: AuthViewModel = viewModel()
    // Starting from null keeps the spinner branch showing until the session store's first
    // emission.
    val session by app.sessionStore.session.collectAsState(initial = null)
    val scope = rememberCoroutineScope()

    if (session == null) {
        // No session loaded yet.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // Returning early means the unauthorized collector below starts only once a session has
        // loaded.
        return
    }

    // An unauthorized signal from the API clears the stored login.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector is launched once and keeps running across login and
        // logout, because both branches sit below it.
        app.apiProvider.unauthorized.collect { app.sessionStore.clearLogin() }
    }

    // The delegated session property cannot be smart-cast, so the null case handled above is
    // asserted here.
    val s = session!!

    if (s.token == null) {
        // This controller belongs to the logged-out branch, so its back stack is dropped as soon
        // as a token appears.
        val nav = rememberNavController()
        NavHost(nav, startDestination = "login") {
            composable("login") {
                LoginScreen(authVm, onRegister = { nav.navigate("register") }, onForgot = { nav.navigate("forgot") })
            }
            composable("register") {
                RegisterScreen(authVm, onBack = { nav.popBackStack() })
            }
            composable("forgot") {
                // Encoding the email keeps characters such as "/" from adding a route segment that
                // would stop "reset/{email}" from matching.
                ForgotPasswordScreen(authVm, onBack = { nav.popBackStack() }, onSent = { email -> nav.navigate("reset/" + Uri.encode(email)) })
            }
            composable("reset/{email}", arguments = listOf(navArgument("email") { type = NavType.StringType })) { entry ->
                val email = entry.arguments?.getString("email") ?: ""
                // Popping to "login" with inclusive false removes the reset and forgot entries and
                // leaves login on top.
                ResetPasswordScreen(authVm, email, onBack = { nav.popBackStack() }, onDone = { nav.popBackStack("login", inclusive = false) })
            }
        }
    } else {
        // Keyed to this login session: the view models are looked up under
        // token-specific keys, so a new login gets fresh instances.
        key(s.token) {
          // The controller is created inside the token key, so each new login also starts with a
          // fresh back stack.
          val nav = rememberNavController()
          val mailsVm: MailsViewModel = viewModel(key = "mails_${s.token}")
          val categoriesVm: CategoriesViewModel = viewModel(key = "categories_${s.token}")
          val accountsVm: AccountsViewModel = viewModel(key = "accounts_${s.token}")
          val notificationsVm: NotificationsViewModel = viewModel(key = "notifications_${s.token}")

          // Handle a deep link: open an email, or switch to the Notifications tab.
          LaunchedEffect(link) {
              if (link == null) return@LaunchedEffect
              when {
                  // An email id takes priority over openNotifications. launchSingleTop avoids
                  // stacking a second copy when that email route is already on top.
                  link.emailId != null -> nav.navigate("email/${link.emailId}") { launchSingleTop = true }
                  link.openNotifications -> nav.navigate("home?tab=Notifications") {
                      // Replace the current home entry with the Notifications tab.
                      popUpTo("home?tab={tab}") { inclusive = true }
                  }
              }
          }

          // The tab argument defaults to "Mails" when the route carries none.
          NavHost(nav, startDestination = "home?tab={tab}") {
            composable(
                "home?tab={tab}",
                arguments = listOf(navArgument("tab") { type = NavType.StringType; defaultValue = "Mails" }),
            ) { entry ->
                val tab = runCatching { HomeTab.valueOf(entry.arguments?.getString("tab") ?: "") }
                    .getOrDefault(HomeTab.Mails)
                // The tab is chosen from an unknown or missing name through runCatching around
                // valueOf, which falls back to Mails; for example "home?tab=Foo" shows Mails.
                HomeScreen(
                    session = s,
                    initialTab = tab,
                    mailsVm = mailsVm,
                    categoriesVm = categoriesVm,
                    accountsVm = accountsVm,
                    notificationsVm = notificationsVm,
                    onOpenEmail = { id -> nav.navigate("email/$id") },
                    onAddAccount = { nav.navigate("account") },
                    onEditAccount = { id -> nav.navigate("account?id=$id") },
                    onOpenCategory = { id -> nav.navigate("category/$id") },
                    onLogout = {
                        scope.launch {
                            // Stop pushes for this user before dropping the session.
                            PushRegistrar.unregister(app)
                            // Clearing the login nulls the token. That disposes this keyed block
                            // and its view-model keys, and shows the login graph.
                            app.sessionStore.clearLogin()
                        }
                    },
                )
            }
            // A missing id argument reads as 0L. Back first tells mailsVm it is returning from
            // detail, then pops.
            composable(
                "email/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { entry ->
                val id = entry.arguments?.getLong("id") ?: 0L
                // Falls back to the Mails home tab if there is nothing to pop
                // (e.g. the detail was reached through a deep link).
                EmailDetailScreen(id, onBack = {
                    mailsVm.onReturnFromDetail()
                    if (!nav.popBackStack()) nav.navigate("home?tab=Mails")
                })
            }
            // The id defaults to -1, and takeIf keeps only positive values. So "account" and
            // "account?id=0" both open the editor with null, while "account?id=7" passes 7.
            composable(
                "account?id={id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType; defaultValue = -1 }),
            ) {
                val id = (it.arguments?.getInt("id") ?: -1).takeIf { v -> v > 0 }
                // After leaving the editor, refresh the mail metadata.
                AccountEditScreen(accountsVm, id, onBack = { nav.popBackStack(); mailsVm.refreshMeta() })
            }
            composable(
                "category/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) {
                // A missing id reads as 0 and is handed to the rules screen unchanged.
                val id = it.arguments?.getInt("id") ?: 0
                CategoryRulesScreen(categoriesVm, id, onBack = { nav.popBackStack() })
            }
          }
        }
    }
}
