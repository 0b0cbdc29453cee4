/*
 * Forwards each change to the search text to the view model's query.
 */
package com.prirevo.app.ui.mails

internal class MailQueryBinding(private val vm: MailsViewModel) : (String) -> Unit {
    override fun invoke(s: String) = vm.setQuery(s)
}
