/*
 * Fills the near-task home screen widget from the first entry of the nearTask list in the widget
 * task-list response. Each onUpdate builds one RemoteViews, enqueues the request, and lets the
 * callback fill the views, store the task in the companion nearTaskInfo and push the result to
 * every widget id. The detail link opens the proxy activity with the task id in its extras. When
 * the task has coordinates and an address, a static map is loaded with Glide and the widget is
 * pushed from the image callback, whether the load succeeds or fails. Every other path pushes the
 * placeholder map straight away.
 */
package com.mirezo.task.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.ServerAddress
import com.mirezo.library.utils.formatTimeRange
import com.mirezo.task.R
import com.mirezo.task.net.response.TaskInfoOnAppWidget
import com.mirezo.task.net.response.TaskListOnAppWidget
import com.mirezo.task.net.taskApi
import com.tencent.bugly.crashreport.CrashReport

/**
 * Implementation of App Widget functionality.
 */
class NearTaskWidgetProvider : AppWidgetProvider() {

    private val tag = NearTaskWidgetProvider::class.java.simpleName

    /**
     * super.onReceive is what dispatches update broadcasts to onUpdate, so it must stay; the log
     * line only records the action, which may be null.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        LogUtils.eTag(tag, "收到广播${intent?.action}")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // This single RemoteViews is shared by every callback path, so each path sets only the
        // views it changes on top of the layout's defaults.
        val views = RemoteViews(context.packageName, R.layout.widget_near_task)
        // The call is asynchronous: onUpdate returns before anything is pushed, and the widget
        // keeps its previous content until a callback runs.
        ApiClient.taskApi().getAppWidgetTaskList(1, 1)
            .enqueue(object : CommonCallback<TaskListOnAppWidget>(false) {
                override fun onError(e: Exception) {
                    // An error replaces the widget only while no task has been loaded in this
                    // process; after one success, a failed refresh leaves the last pushed views in
                    // place.
                    if (nearTaskInfo == null) {
                        views.setTextViewText(R.id.tv_empty_info, context.getString(R.string.can_not_get_near_task))
                        views.setViewVisibility(R.id.tv_empty_info, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_static_map, R.drawable.bg_static_map)
                        for (appWidgetId in appWidgetIds) {
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    }
                }

                override fun onSuccess(data: TaskListOnAppWidget) {
                    // Stores the first task, or null for an empty list, so a later onError knows
                    // whether a task has already been shown.
                    nearTaskInfo = data.nearTask.list.firstOrNull()
                    nearTaskInfo?.also { result ->
                        views.setViewVisibility(
                            R.id.tv_empty_info,
                            View.GONE
                        )
                        // Only type 1 gets an icon; any other type leaves iv_task_type as the
                        // layout set it.
                        when (result.type) {
                            1 -> R.drawable.ic_camera_up
                            else -> null
                        }?.also {
                            views.setImageViewResource(R.id.iv_task_type, it)
                        }
                        // The icon at index i is shown when i <= star - 1, that is when star > i;
                        // star 2 shows indices 0 and 1 and hides index 2.
                        arrayOf(R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3).forEachIndexed { index, id ->
                            views.setViewVisibility(
                                id,
                                if (index <= result.star - 1) View.VISIBLE else View.INVISIBLE
                            )
                        }
                        views.setTextViewText(
                            R.id.tv_duration_or_cooperation,
                            formatTimeRange(result.startTime * 1000L, result.endTime * 1000L)
                        )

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

                        // A request code made from the task id keeps PendingIntents for different
                        // tasks apart. FLAG_CANCEL_CURRENT replaces an older one for the same id
                        // so its extras are current.
                        // Odd codes from 5 up: the run (even) and wait (4) widgets and
                        // MireZoWidgetProvider (1-3) target the same activity with other codes.
                        val openPi = PendingIntent.getActivity(
                            context,
                            2 * result.id + 5,
                            openIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        views.setOnClickPendingIntent(R.id.tv_read_detail, openPi)

                        // dp_16 converted to pixels, used as the corner radius of the map bitmap.
                        val imageSize =
                            context.resources.getDimensionPixelSize(R.dimen.dp_16)
                        // A blank latitude, longitude or address ends here with the placeholder
                        // map and a hidden address; the stars, time and detail link set above are
                        // still pushed.
                        if (result.latitude.isBlank() || result.longitude.isBlank() || result.address.isBlank()
                        ) {
                            views.setImageViewResource(R.id.iv_static_map, R.drawable.bg_static_map)
                            views.setViewVisibility(R.id.tv_address, View.INVISIBLE)
                            for (appWidgetId in appWidgetIds) {
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            }
                            return
                        }
                        var longitude: Float? = null
                        var latitude: Float? = null
                        var centerLongitude: Float? = null
                        // toFloat throws NumberFormatException on a non-numeric string; the
                        // exception is reported to CrashReport and the variables left null send
                        // control to the fallback below.
                        try {
                            longitude = result.longitude.toFloat()
                            latitude = result.latitude.toFloat()
                            // The map centre is 0.006 west of the marker's longitude; for example,
                            // longitude 120.000 gives a centre of 119.994.
                            centerLongitude = longitude - 0.006f
                        } catch (e: Exception) {
                            CrashReport.postCatchedException(e)
                        }
                        // Reached only when parsing failed; tv_address is not set on this path, so
                        // it keeps the layout's visibility.
                        if (longitude == null || latitude == null || centerLongitude == null) {
                            views.setImageViewResource(R.id.iv_static_map, R.drawable.bg_static_map)
                            for (appWidgetId in appWidgetIds) {
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            }
                            return
                        }
                        views.setViewVisibility(R.id.tv_address, View.VISIBLE)
                        views.setTextViewText(R.id.tv_address, result.address)
                        // location takes the shifted centre, while the marker below uses the
                        // task's own coordinates.
                        val positionSubPath = "?location=${centerLongitude},$latitude"
                        val markersSubPath =
                            "&markers=-1,https://static-pro.cdn.example/common/img/ic_marker.png,0:$longitude,$latitude"
                        val staticMapUrl =
                            "https://restapi.amap.com/v3/staticmap$positionSubPath$markersSubPath&zoom=13&size=400*250&scale=2&key=AMAP_API_KEY_PLACEHOLDER"
                        // The target pushes the widget on both outcomes: the loaded bitmap on
                        // success and the placeholder on failure.
                        val target: Target<Bitmap> = object : CustomTarget<Bitmap>() {

                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                views.setImageViewBitmap(R.id.iv_static_map, resource)
                                for (appWidgetId in appWidgetIds) {
                                    appWidgetManager.updateAppWidget(appWidgetId, views)
                                }
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                views.setImageViewResource(R.id.iv_static_map, R.drawable.bg_static_map)
                                for (appWidgetId in appWidgetIds) {
                                    appWidgetManager.updateAppWidget(appWidgetId, views)
                                }
                            }

                            // Left empty; the target keeps no reference of its own to the bitmap.
                            override fun onLoadCleared(placeholder: Drawable?) {}

                        }
                        // The URL passes through ServerAddress.rewrite before loading; this path
                        // pushes nothing itself and relies on the target callbacks.
                        Glide.with(context).asBitmap()
                            .transform(RoundedCorners(imageSize))
                            .load(ServerAddress.rewrite(staticMapUrl))
                            .into(target)
                        // also is inline, so this return leaves onSuccess; the ?: branch runs only
                        // when nearTaskInfo is null.
                        return
                    } ?: run {
                        views.setTextViewText(R.id.tv_empty_info, context.getString(R.string.no_near_task))
                        views.setViewVisibility(R.id.tv_empty_info, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_static_map, R.drawable.bg_static_map)
                        for (appWidgetId in appWidgetIds) {
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    }
                }
            })
    }

    companion object {
        /**
         * Process-wide and shared by every provider instance; written on each successful response
         * and read by onError.
         */
        var nearTaskInfo: TaskInfoOnAppWidget? = null
    }
}
