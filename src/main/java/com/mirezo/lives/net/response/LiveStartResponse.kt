/*
 * Response body for starting a live session: a tally status number and a list of dmsTopic strings.
 */
package com.mirezo.lives.net.response

data class LiveStartResponse(
    val tallyStatus: Int,
    val dmsTopic: ArrayList<String>
)
