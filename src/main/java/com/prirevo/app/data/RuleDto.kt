package com.prirevo.app.data

data class RuleDto(
    val id: Int,
    val field: String,
    val matchType: String,
    val pattern: String,
    val priority: Int,
)
