/*
 * Fills the run-task widget from the first entry of the runTask list, using the same widget
 * task-list request as the near-task widget. onUpdate enqueues the call, and the callback fills
 * one RemoteViews with star icons, content text and a detail link, stores the task in runTaskInfo,
 * and pushes the views to every widget id. There is no image load, so on success the views are
 * pushed once, at the end of onSuccess.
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
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.task.R
import com.mirezo.task.net.response.TaskInfoOnAppWidget
import com.mirezo.task.net.response.TaskListOnAppWidget
import com.mirezo.task.net.taskApi

/**
 * Implementation of App Widget functionality.
 */
class RunTaskWidgetProvider : AppWidgetProvider() {

    /**
     * Only delegates to super, which dispatches update broadcasts to onUpdate.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val views = RemoteViews(context.packageName, R.layout.widget_run_task)

        ApiClient.taskApi().getAppWidgetTaskList(1, 1)
            .enqueue(object : CommonCallback<TaskListOnAppWidget>(false) {
                override fun onError(e: Exception) {
                    // The error text appears only until a task has been loaded once in this
                    // process; after that, a failure leaves the last content in place.
                    if (runTaskInfo == null) {
                        views.setTextViewText(R.id.tv_empty_info, context.getString(R.string.can_not_get_run_task))
                        views.setViewVisibility(R.id.tv_empty_info, View.VISIBLE)
                        for (appWidgetId in appWidgetIds) {
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    }
                }

                override fun onSuccess(data: TaskListOnAppWidget) {
                    // Null for an empty list, which selects the no-task text below and lets a
                    // later onError show the error again.
                    runTaskInfo = data.runTask.list.firstOrNull()
                    runTaskInfo?.also { result ->
                        views.setViewVisibility(
                            R.id.tv_empty_info,
                            View.GONE
                        )
                        // Icon i is visible when star > i, so star 0 hides all three and star 3 or
                        // more shows all.
                        arrayOf(R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3).forEachIndexed { index, id ->
                            views.setViewVisibility(
                                id,
                                if (index <= result.star - 1) View.VISIBLE else View.INVISIBLE
                            )
                        }

                        // The extras carry the task id and the type string for the proxy activity
                        // to route on.
                        val openIntent =
                            Intent().also {
                                it.component = ComponentName(context.packageName, "com.mirezo.activity.ProxyJumpActivity")
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                val bundle = Bundle().apply {
                                    putInt("key_source_id", result.id)
                                    putString("key_type", "job")  // 推送类型:JOB(任务)
                                }
                                it.putExtras(bundle)
                            }

                        // A request code made from the task id separates PendingIntents per task.
                        // FLAG_CANCEL_CURRENT refreshes the extras for a reused id.
                        // Even codes from 6 up, apart from the near widget's odd ones.
                        val openPi = PendingIntent.getActivity(
                            context,
                            2 * result.id + 6,
                            openIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        views.setOnClickPendingIntent(R.id.iv_read_detail, openPi)
                        views.setTextViewText(R.id.tv_content, result.content)

                    } ?: run {
                        views.setTextViewText(R.id.tv_empty_info, context.getString(R.string.no_run_task))
                        views.setViewVisibility(R.id.tv_empty_info, View.VISIBLE)
                    }
                    // Runs after either branch, so the found-task and empty cases share a single
                    // push to every widget id.
                    for (appWidgetId in appWidgetIds) {
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                }
            })


    }

    companion object {
        /**
         * Process-wide last task, written on each success and read only by onError.
         */
        var runTaskInfo: TaskInfoOnAppWidget? = null
    }
}
