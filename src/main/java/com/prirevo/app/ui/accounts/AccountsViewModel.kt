package com.prirevo.app.ui.accounts

/**
 * Cap of 5 accounts, declared top-level and public so code outside this file can read it.
 */
const val MAX_ACCOUNTS = 5
