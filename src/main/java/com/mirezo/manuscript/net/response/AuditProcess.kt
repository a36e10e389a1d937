/*
 * Holds one audit flow entry: its id, its title and an isSelect flag.
 */
package com.mirezo.manuscript.net.response

data class AuditProcess(
    val id: Int,
    val isSelect: Int,
    val title: String,
)
