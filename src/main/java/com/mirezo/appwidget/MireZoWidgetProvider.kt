/*
 * Refreshes the home-screen widgets from a task-list request. onUpdate passes the widget ids to
 * the companion's updateWidget, which launches a main-dispatcher coroutine and awaits the
 * response. The pending task count decides which of two layouts is visible and fills a counter.
 * Three PendingIntents aimed at one activity, told apart by a "key_type" extra, are bound to the
 * buttons before the views are pushed to every id.
 */
package com.mirezo.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.mirezo.R
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.task.net.response.TaskListOnAppWidget
import com.mirezo.task.net.taskApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implementation of App Widget functionality.
 */
class MireZoWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidget(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            CoroutineScope(Dispatchers.Main).launch {
                val remoteViews = RemoteViews(context.packageName, R.layout.widget_mirezo)

                val commonResponse = ApiClient.taskApi().getListOfComponent(1, 1)
                    .awaitCommonResponse<TaskListOnAppWidget>(false)
                // When the response has no data, no views are pushed, and the widgets keep
                // whatever they last showed.
                if (commonResponse.hasData()) {
                    val data = commonResponse.data!!
                    val count = data.waitTask.count
                    // For example, a count of 0 hides rl_have_task and shows ll_no_task, while 3
                    // does the reverse; tv_count is set in both cases, so it reads "0" in the
                    // first.
                    if (count == 0) {
                        remoteViews.setViewVisibility(R.id.rl_have_task, View.GONE)
                        remoteViews.setViewVisibility(R.id.ll_no_task, View.VISIBLE)
                    } else {
                        remoteViews.setViewVisibility(R.id.ll_no_task, View.GONE)
                        remoteViews.setViewVisibility(R.id.rl_have_task, View.VISIBLE)
                    }
                    remoteViews.setTextViewText(R.id.tv_count, count.toString())

                    // One Intent is reused for all three targets, and each getActivity call
                    // captures its extras at that moment, so changing "key_type" afterwards leaves
                    // the earlier PendingIntents as they were.
                    val intent = Intent().apply {
                        component = ComponentName(context.packageName, "com.mirezo.activity.ProxyJumpActivity")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    intent.putExtra("key_type", "task_list")
                    // Request codes 1, 2 and 3 keep the three PendingIntents apart, because the
                    // system ignores extras when matching them. FLAG_CANCEL_CURRENT replaces any
                    // earlier one with the same code, so the new extras take effect.
                    val taskListPendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    remoteViews.setOnClickPendingIntent(R.id.tv_task_list, taskListPendingIntent)

                    intent.putExtra("key_type", "live_setting")
                    val liveSettingPendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    remoteViews.setOnClickPendingIntent(R.id.ib_live_1, liveSettingPendingIntent)
                    remoteViews.setOnClickPendingIntent(R.id.ib_live_2, liveSettingPendingIntent)

                    intent.putExtra("key_type", "scan_index")
                    val scanPendingIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    remoteViews.setOnClickPendingIntent(R.id.ib_scan_1, scanPendingIntent)
                    remoteViews.setOnClickPendingIntent(R.id.ib_scan_2, scanPendingIntent)

                    // The same RemoteViews goes to every id, so all instances show identical
                    // content.
                    appWidgetIds.forEach {
                        appWidgetManager.updateAppWidget(it, remoteViews)
                    }
                }
            }
        }
    }
}
