/*
 * Pairs TaskItem entries with a count that is read from the response rather than computed from
 * list.size.
 */
package com.mirezo.task.net.response

data class TaskList(
    val list:ArrayList<TaskItem>,
    val count:Int
)
