/*
 * Forwards each refresh request to the view model's syncAndRefresh.
 */
package com.prirevo.app.ui.mails

internal class SyncRefreshBinding(private val vm: MailsViewModel) : () -> Unit {
    override fun invoke() = vm.syncAndRefresh()
}
