/*
 * Fetches up to three pending tasks from the task API on each widget update and renders them into
 * the home-screen widget, alongside today's date and weekday. The success callback stores its
 * result in the companion's waitTask, so a later failed update can tell whether the widgets
 * already show real content: if not, it writes an error text and zero counts and does a full
 * update; otherwise it only patches the date in. On success it also makes the task-list label open
 * a proxy activity with a "task_list" extra and fills three fixed rows, blanking any row without a
 * task.
 */
package com.mirezo.task.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.blankj.utilcode.util.TimeUtils
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.getChineseWeekday
import com.mirezo.task.R
import com.mirezo.task.net.response.TaskListOnAppWidget
import com.mirezo.task.net.taskApi

class WaitTaskWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // One RemoteViews is filled by whichever callback runs and then pushed to every widget id;
        // the request is asynchronous, so onUpdate returns before any view changes.
        val views = RemoteViews(context.packageName, R.layout.widget_wait_task)
        // Page 1 with 3 items, matching the three task rows in the layout.
        ApiClient.taskApi().getListOfComponent(1, 3).enqueue(object : CommonCallback<TaskListOnAppWidget>(false) {
            override fun onError(e: Exception) {
                // Null here means no success has been stored in this process yet, so the widget
                // would otherwise show nothing useful.
                if (waitTask == null) {
                    views.setTextViewText(R.id.tv_wait_task_2, context.getString(R.string.can_not_get_wait_task))
                    views.setTextViewText(R.id.tv_count, "0")
                    views.setTextViewText(R.id.tv_three_star_count, "0")
                }

                @Suppress("SpellCheckingInspection")
                val dateStr = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy年MM月dd日"))
                val weekDay = getChineseWeekday()
                views.setTextViewText(R.id.tv_today, "$dateStr    $weekDay")
                // Content from an earlier success stays: only the date is merged into it.
                appWidgetIds.forEach {
                    if (waitTask == null) appWidgetManager.updateAppWidget(it, views)
                    else appWidgetManager.partiallyUpdateAppWidget(it, views)
                }
            }

            override fun onSuccess(taskLists: TaskListOnAppWidget) {
                // Stored before rendering so a later onError sees it; a response without waitTask
                // resets the state to never-loaded.
                waitTask = taskLists.waitTask
                val data = waitTask
                @Suppress("SpellCheckingInspection")
                val dateStr = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy年MM月dd日"))
                val weekDay = getChineseWeekday()
                views.setTextViewText(R.id.tv_today, "$dateStr    $weekDay")
                val taskListIntent = Intent()
                taskListIntent.setComponent(
                    ComponentName(
                        context.packageName,
                        "com.mirezo.activity.ProxyJumpActivity"
                    )
                )
                taskListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val taskListBundle = Bundle()
                taskListBundle.putString("key_type", "task_list")
                taskListIntent.putExtras(taskListBundle)
                // Request code 4 with FLAG_CANCEL_CURRENT replaces any earlier matching
                // PendingIntent, so the click target is rebuilt on each refresh; FLAG_IMMUTABLE
                // stops the receiver from filling in the intent.
                val taskListPendingIntent = PendingIntent.getActivity(
                    context, 4,
                    taskListIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.tv_task_list, taskListPendingIntent)
                // A missing payload and an empty list are treated alike: the empty message shows,
                // both counts are zero and all three rows lose text and icon.
                if (data == null || data.list.isEmpty()) {
                    views.setTextViewText(R.id.tv_empty_info, context.getString(R.string.no_wait_task))
                    views.setViewVisibility(R.id.tv_empty_info, View.VISIBLE)
                    views.setTextViewText(R.id.tv_count, "0")
                    views.setTextViewText(R.id.tv_three_star_count, "0")
                    views.setTextViewText(R.id.tv_wait_task_1, "")
                    // Zeros remove the compound drawables, so a dot left from an earlier fill does
                    // not stay beside an empty row.
                    views.setTextViewCompoundDrawables(R.id.tv_wait_task_1, 0, 0, 0, 0)
                    views.setTextViewText(R.id.tv_wait_task_2, "")
                    views.setTextViewCompoundDrawables(R.id.tv_wait_task_2, 0, 0, 0, 0)

                    views.setTextViewText(R.id.tv_wait_task_3, "")
                    views.setTextViewCompoundDrawables(R.id.tv_wait_task_3, 0, 0, 0, 0)
                } else {
                    views.setViewVisibility(R.id.tv_empty_info, View.GONE)
                    views.setTextViewText(R.id.tv_count, data.count.toString())
                    views.setTextViewText(R.id.tv_three_star_count, data.countStar.toString())
                    // index walks in step with the row ids; with two tasks, rows 1 and 2 get names
                    // and the blue dot, getOrNull(2) is null so row 3 is blanked, and tasks past
                    // the third are never shown.
                    var index = 0
                    arrayOf(R.id.tv_wait_task_1, R.id.tv_wait_task_2, R.id.tv_wait_task_3).forEach {
                        val taskItem = data.list.getOrNull(index)
                        if (taskItem == null) {
                            views.setTextViewText(it, "")
                            views.setTextViewCompoundDrawables(it, 0, 0, 0, 0)
                        } else {
                            views.setTextViewText(it, taskItem.name)
                            views.setTextViewCompoundDrawables(
                                it,
                                R.drawable.ic_blue_dot,
                                0, 0, 0
                            )
                        }
                        index++
                    }
                }
                // A full update fits here because success sets every field of the layout.
                appWidgetIds.forEach {
                    appWidgetManager.updateAppWidget(it, views)
                }
            }

        })
    }

    companion object {
        /**
         * Shared by all instances and calls, but held only in memory, so it is lost when the
         * process ends.
         */
        var waitTask: TaskListOnAppWidget.WaitTask? = null
    }
}
