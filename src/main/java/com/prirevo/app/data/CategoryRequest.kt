/*
 * Body for creating a category, where name, color and notify must all be given.
 */
package com.prirevo.app.data

data class CategoryRequest(val name: String, val color: String, val notify: Boolean)
