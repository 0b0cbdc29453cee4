package com.prirevo.app.data

data class RuleRequest(val field: String, val matchType: String, val pattern: String, val priority: Int)
