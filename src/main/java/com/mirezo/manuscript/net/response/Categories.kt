/*
 * Wraps a list of Category entries in a single list field.
 */
package com.mirezo.manuscript.net.response

data class Categories(
    val list: List<Category>,
)
