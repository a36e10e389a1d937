/*
 * Shows one task's details in a screen with an embedded AMap map, and can also mark a related
 * message as read. onCreate sets up the map, reads the intent extras and starts a task request. A
 * successful response fills the text rows, stars, execute button, address, map marker and
 * navigation button. The location and job fields are shared by the response handler, the map touch
 * listener and the lifecycle overrides. Each lifecycle override also passes its event on to the
 * MapView, and map onCreate runs before any map call.
 */
package com.mirezo.task.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.library.utils.formatTimeRange
import com.mirezo.library.widget.MapViewGroup
import com.mirezo.task.R
import com.mirezo.task.map.BaiduMap
import com.mirezo.task.map.GaodeMap
import com.mirezo.task.map.MapApp
import com.mirezo.task.map.TencentMap
import com.mirezo.task.net.response.TaskInfo
import com.mirezo.task.net.taskApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every view is looked up with findViewById on each use and is not cached.
 */
class TaskInfoActivity : BaseActivity() {
    companion object {
        const val DEFAULT_SOURCE = 0
    }

    // 标记
    var location: LatLng? = null
    /**
     * Pending coroutine that moves the camera back to the task position after the user touches the
     * map. It is kept here so a newer touch, or onDestroy, can cancel it.
     */
    var job: Job? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_task_info)

        // MapView.onCreate takes the same bundle that onSaveInstanceState filled, and it must run
        // before it.map is used for settings, markers or the camera.
        findViewById<MapView>(R.id.mv_task_location).let {
            it.onCreate(bundle)
            it.map.uiSettings.let {
                it.isZoomControlsEnabled = false // 缩放按钮
                it.isCompassEnabled = false // 指南针
                it.isMyLocationButtonEnabled = false // 定位按钮
                it.isScaleControlsEnabled = true // 比例尺
            }
        }

        // Without extras there is neither a task id nor a message id, so the screen shows an
        // error, finishes and skips all requests.
        val extras = intent.extras
        if (extras == null) {
            showErrorAndFinish("\u7f51\u7edc\u597d\u50cf\u4e0d\u592a\u5bf9,\u8bf7\u56de\u5230\u4e0a\u4e00\u5217\u8868\u5237\u65b0\u540e\u91cd\u8bd5")
            return
        }
        with(extras) {
            // The task request and the mark-read request below are independent, so an intent may
            // trigger either one, both, or neither.
            if (containsKey("key_source_id")) {
                val source =
                    getInt("key_source_id")
                // The loader is shown before the request, and both onError and onSuccess dismiss
                // it, so it never outlives the call.
                MireZoLoader.instance.show(this@TaskInfoActivity)
                taskApi(ApiClient.instance).getTaskInfo(source).enqueue(object : CommonCallback<TaskInfo>() {
                    override fun onError(e: Exception) {
                        MireZoLoader.instance.dismissAll()
                        // An exception without a message produces no toast.
                        e.message?.let { showErrorToast(it) }
                    }

                    override fun onSuccess(data: TaskInfo) {
                        MireZoLoader.instance.dismissAll()
                        data.let {
                            // 标题
                            findViewById<TextView>(R.id.tv_title).text = it.name
                            // 类型
                            val type = when(it.type) {
                                1 -> "\u73b0\u573a\u76f4\u64ad"
                                else -> null
                            }
                            type?.let {
                                findViewById<TextView>(R.id.tv_type).text = it
                            }
                            // The same status check recurs throughout this handler. When status is
                            // 4, each row gets the disable_text colour, and otherwise black_text.
                            findViewById<TextView>(R.id.tv_type).setTextColor(
                                getColor(
                                    if (data.status == 4) {
                                        R.color.disable_text
                                    } else {
                                        R.color.black_text
                                    }
                                )
                            )
                            // 星级
                            val stars = arrayOf(
                                findViewById<ImageView>(R.id.iv_star_1),
                                findViewById<ImageView>(R.id.iv_star_2),
                                findViewById<ImageView>(R.id.iv_star_3)
                            )
                            // i indexes the star views and j is the star number it stands for,
                            // from 1 to 3. For example, star = 2 with status 3 shows stars 1 and 2
                            // and hides star 3. Status 4 hides all three, whatever the star count.
                            var i = 0
                            var j = 1
                            while (i < stars.size) {
                                val it = stars[i]
                                // INVISIBLE rather than GONE keeps the layout space, so the hidden
                                // stars leave gaps.
                                if (data.status == 4 || j > data.star) {
                                    it.visibility = View.INVISIBLE
                                } else {
                                    it.visibility = View.VISIBLE
                                }
                                i++
                                j++
                            }
                            // 任务时间/协作者
                            findViewById<TextView>(R.id.tv_duration_or_cooperation).text =
                                if (data.status == 4) {
                                    "\u534f\u4f5c\u8005:${data.cooperation}"
                                } else {
                                    "\u6267\u884c\u65f6\u95f4:${formatTimeRange(data.startTime * 1000L, data.endTime * 1000L)}"
                                }
                            findViewById<TextView>(R.id.tv_duration_or_cooperation).setTextColor(
                                getColor(
                                    if (data.status == 4) {
                                        R.color.disable_text
                                    } else {
                                        R.color.black_text
                                    }
                                )
                            )
                            // The button shows only when status is not 4 and isExecutor is exactly
                            // 1. Any other isExecutor value hides it.
                            findViewById<Button>(R.id.btn_execute).apply {
                                visibility =
                                    if (data.status == 4 || data.isExecutor != 1) {
                                        View.INVISIBLE
                                    } else {
                                        View.VISIBLE
                                    }
                                // The target activity is started by explicit package and class
                                // name, so it must exist in an installed package under those
                                // names.
                                setOnClickListener {
                                    // 跳转
                                    ActivityUtils.startActivity("com.mirezo", "com.mirezo.lives.activity.LiveSettingActivity")
                                }
                            }
                            // 内容
                            findViewById<TextView>(R.id.tv_content).text = it.content
                            // 协作者/派发人
                            findViewById<TextView>(R.id.tv_cooperation_or_distributor).let {
                                it.text =
                                    if (data.status == 4) {
                                        "\u6d3e\u53d1\u4eba:${data.distributor}"
                                    } else {
                                        "\u534f\u4f5c\u8005:${data.cooperation}"
                                    }
                                it.setTextColor(
                                    getColor(
                                        if (data.status == 4) {
                                            R.color.disable_text
                                        } else {
                                            R.color.black_text
                                        }
                                    )
                                )
                            }
                            // 派发人/执行时间
                            findViewById<TextView>(R.id.tv_distributor_or_duration).let {
                                it.text =
                                    if (data.status == 4) {
                                        "\u6267\u884c\u65f6\u95f4:${
                                            formatTimeRange(
                                                data.startTime * 1000L,
                                                data.endTime * 1000L
                                            )
                                        }"
                                    } else {
                                        "\u6d3e\u53d1\u4eba:${data.distributor}"
                                    }
                                it.setTextColor(
                                    getColor(
                                        if (data.status == 4) {
                                            R.color.disable_text
                                        } else {
                                            R.color.black_text
                                        }
                                    )
                                )
                            }
                            // 地址
                            if (it.address.isNotEmpty()) {
                                findViewById<TextView>(R.id.tv_address).let {
                                    it.text = data.address
                                    it.setTextColor(
                                        getColor(
                                            if (data.status == 4) {
                                                R.color.disable_text
                                            } else {
                                                R.color.black_text
                                            }
                                        )
                                    )
                                }
                            } else {
                                findViewById<TextView>(R.id.tv_address).visibility = View.GONE
                            }

                            // If either coordinate can't be parsed, location becomes null and the
                            // map parts are hidden instead of the screen failing.
                            location = try {
                                LatLng(it.latitude.toDouble(), it.longitude.toDouble())
                            } catch (e: NumberFormatException) {
                                LogUtils.eTag(simpleName, "\u65e0\u7ecf\u7eac\u5ea6\u4fe1\u606f")
                                null
                            }

                            // Without coordinates there is nothing to show or navigate to, so both
                            // the map container and the navigation button are collapsed.
                            if (location == null) {
                                findViewById<ImageButton>(R.id.ib_navigation).visibility =
                                    View.GONE
                                findViewById<MapViewGroup>(R.id.mvg_map_container).visibility =
                                    View.GONE
                            } else {
                                val markerBitmap = BitmapFactory.decodeResource(
                                    resources,
                                    R.drawable.ic_marker
                                )

                                // This camera update (task position at zoom 14) is used twice:
                                // once for the first move, and again as the target when the camera
                                // returns after a touch.
                                val update = CameraUpdateFactory.newLatLngZoom(
                                    location,
                                    14f
                                )
                                // The marker icon is scaled to 100 by 100 pixels. Together with
                                // the 0.5, 0.5 anchor below, its centre sits on the coordinate.
                                val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                                    ImageUtils.scale(markerBitmap, 100, 100, true)
                                )

                                // The container is shown here explicitly, because onResume may
                                // already have hidden it while location was still null.
                                findViewById<MapViewGroup>(R.id.mvg_map_container).visibility =
                                    View.VISIBLE
                                val option: MarkerOptions =
                                    MarkerOptions().icon(bitmapDescriptor).anchor(0.5F, 0.5F)
                                        .position(location).draggable(false)
                                findViewById<MapView>(R.id.mv_task_location).let {
                                    it.map.moveCamera(update)
                                    it.map.addMarker(option)
                                    // This listener is added on every successful response, so a
                                    // repeated response would add another one.
                                    it.map.addOnMapTouchListener(object : AMap.OnMapTouchListener {
                                        override fun onTouch(event: MotionEvent) {
                                            // Only the finger lift counts. Each lift cancels the
                                            // pending return and starts a new five-second
                                            // countdown, so the camera moves back five seconds
                                            // after the last touch ends.
                                            if (event.action == MotionEvent.ACTION_UP) {
                                                job?.cancel()
                                                // 5 秒后镜头回到任务位置
                                                job = CoroutineScope(Dispatchers.Main).launch {
                                                    delay(5000L)
                                                    findViewById<MapView>(R.id.mv_task_location).apply {
                                                        map.animateCamera(update)
                                                    }
                                                }
                                            }
                                        }

                                    })
                                }

                                findViewById<ImageButton>(R.id.ib_navigation).run {
                                    // The button shows only when status is not 4. When it shows,
                                    // location is known to be non-null.
                                    visibility =
                                        if (data.status == 4) {
                                            View.GONE
                                        } else {
                                            View.VISIBLE
                                        }
                                    setOnClickListener {
                                        // The listener is only attached in the branch where
                                        // location is non-null, and nothing sets it back to null
                                        // afterwards.
                                        val to = location!!
                                        val taskAddress = data.address
                                        // 查找已安装的第三方地图
                                        val packageNames = arrayOf("com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map")
                                        // installed[k] matches packageNames[k]. Each installed
                                        // package whose name is in the array flips its flag, and
                                        // indexes 0, 1 and 2 are read back below.
                                        val installed = BooleanArray(packageNames.size) { false }
                                        Utils.getApp().packageManager.getInstalledPackages(0).forEach {
                                            if (packageNames.contains(it.packageName)) {
                                                installed[packageNames.indexOf(it.packageName)] = true
                                            }
                                        }
                                        val baidu = installed[0]
                                        val gaode = installed[1]
                                        val tencent = installed[2]
                                        // With none of the three packages installed, the click
                                        // shows a toast and opens no dialog.
                                        if (!baidu && !gaode && !tencent) {
                                            showErrorToast("\u8bf7\u5148\u5b89\u88c5\u7b2c\u4e09\u65b9\u5bfc\u822a\u8f6f\u4ef6")
                                            return@setOnClickListener
                                        }
                                        // Apps are added in the fixed array order, skipping the
                                        // missing ones. So if only the second and third are
                                        // installed, the dialog lists two entries, with index 0
                                        // being the second app.
                                        val mapApps = ArrayList<MapApp>()
                                        if (baidu) {
                                            mapApps.add(BaiduMap())
                                        }
                                        if (gaode) {
                                            mapApps.add(GaodeMap())
                                        }
                                        if (tencent) {
                                            mapApps.add(TencentMap())
                                        }
                                        // The dialog labels come from each MapApp's getName, in
                                        // the same order as mapApps, so a selected index maps
                                        // straight back to its app.
                                        val choose = Array(mapApps.size) { mapApps[it].getName() }
                                        // This starts at the first entry, matching the preselected
                                        // item. It is updated on every tap and read only when the
                                        // positive button is pressed.
                                        var selected = 0
                                        val alertDialog = AlertDialog.Builder(this@TaskInfoActivity)
                                            .setTitle("\u8bf7\u9009\u62e9\u7b2c\u4e09\u65b9\u5730\u56fe\u5bfc\u822a")
                                            .setSingleChoiceItems(choose, selected) { _, which ->
                                                selected = which
                                            }.setPositiveButton(R.string.confirm) { _, _ ->
                                                mapApps[selected].navigate(this@TaskInfoActivity, to, taskAddress)
                                            }.setNegativeButton(R.string.cancel, null)
                                            .create()
                                        // Disabling outside taps means the dialog closes only
                                        // through its two buttons or the back key.
                                        alertDialog.setCanceledOnTouchOutside(false)
                                        alertDialog.show()
                                    }
                                }
                            }
                        }

                    }
                })
            }

            if (containsKey("key_id")) {
                val id = getInt("key_id")
                // This marks the message with this id as read. Success is announced by a local
                // broadcast carrying the same id and the type "job", which only receivers
                // registered in this app's process get.
                ApiClient.instance.getMessageApi().markRead(id).enqueue(object : CommonCallback<String>() {
                    override fun onSuccess(data: String) {
                        LocalBroadcastManager.getInstance(this@TaskInfoActivity).sendBroadcast(Intent("com.mirezo.notification.MESSAGE_READ").apply {
                            putExtra("key_id", id)
                            putExtra("key_type", "job")
                        })
                    }

                    // A failed mark-read is only logged. Nothing is shown to the user and no
                    // broadcast is sent.
                    override fun onError(e: Exception) {
                        LogUtils.eTag(simpleName, Log.getStackTraceString(e))
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops a pending camera return from touching the map after
        // MapView.onDestroy has released it.
        job?.cancel()
        findViewById<MapView>(R.id.mv_task_location).onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        // When there is no location, the container is shown while paused and hidden again in
        // onResume. So it is only visible between these two calls.
        if (location == null) {
            findViewById<MapViewGroup>(R.id.mvg_map_container).visibility = View.VISIBLE
        }
        // The pause is forwarded before super.onPause, mirroring onResume, where it runs after
        // super.onResume.
        findViewById<MapView>(R.id.mv_task_location).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mv_task_location).onResume()
        // This also runs on the first resume, before any response, when location is still null.
        // The container stays hidden until onSuccess finds coordinates and shows it.
        if (location == null) {
            findViewById<MapViewGroup>(R.id.mvg_map_container).visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map's own state is saved into the same bundle that onCreate later passes to
        // MapView.onCreate.
        findViewById<MapView>(R.id.mv_task_location).onSaveInstanceState(outState)
    }

}
