/*
 * Wraps TaskHistory records and a count, which Gson reads from keys named list and count.
 */
package com.mirezo.task.net.response

import java.util.ArrayList

data class TaskHistoryList(
    val list: ArrayList<TaskHistory>,
    val count: Int
)
