/*
 * Pairs an integer count with the next article's id, both immutable.
 */
package com.mirezo.manuscript.net.response

data class NextAudit(
    val count: Int,
    val nextArticleId: Int
)
