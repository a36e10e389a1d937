/*
 * Splits the widget's tasks into near, running and waiting groups, each in its own wrapper class,
 * so the JSON nests as nearTask.list, runTask.list and waitTask.list.
 */
package com.mirezo.task.net.response

data class TaskListOnAppWidget(
    val nearTask:NearTask,
    val runTask:RunTask,
    val waitTask:WaitTask
){
    data class NearTask(
        val list:ArrayList<TaskInfoOnAppWidget>
    )

    data class RunTask(
        val list:ArrayList<TaskInfoOnAppWidget>
    )

    /**
     * count is read from the response as the total of waiting tasks, independent of list.size.
     */
    data class WaitTask(
        val list:ArrayList<TaskInfoOnAppWidget>,
        val count:Int,//总共的待处理任务
        val countStar:Int
    )
}
