/*
 * Runs as a started service that, once location permission is present, subscribes to location
 * updates through LocationUtils and reports each received fix to the server. Every fix goes to
 * sendAddress, which reverse-geocodes it on an IO coroutine, builds a small JSON body of latitude,
 * longitude and address line, and posts it with updateUserPosition. On Android O and later the
 * service holds a foreground notification. On Q and later without background location permission,
 * an app status listener drops that notification when the app goes to the background and restores
 * it when the app returns.
 */
package com.mirezo.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.R
import com.mirezo.activity.SplashActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.net.launchCoroutine
import com.mirezo.library.net.newScope
import com.mirezo.library.utils.LocationUtils
import com.mirezo.library.utils.hasLocationPermission
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class LocationService : Service() {

    /**
     * Set only on Android Q and later when background location permission is missing; onDestroy
     * uses it to unregister.
     */
    private var appStatusListener: Utils.OnAppStatusChangedListener? = null
    private val tag = "LocationService"
    private val notificationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        NotificationManagerCompat.from(this)
    }

    private val notificationChannel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Reuses a channel already registered under this id, or creates and registers one at
        // minimum importance, so repeated service starts do not add a second channel.
        notificationManager.getNotificationChannel("channel_location")
            ?: NotificationChannel(
                "channel_location",
                "定位服务",
                NotificationManager.IMPORTANCE_MIN
            ).let {
                notificationManager.createNotificationChannel(it)
                it
            }
    }

    private val notification by lazy {
        // Tapping the notification opens SplashActivity; FLAG_UPDATE_CURRENT replaces the extras
        // of an existing matching PendingIntent and FLAG_IMMUTABLE keeps receivers from altering
        // it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        Notification.Builder(this, notificationChannel.id)
            .setContentTitle("融媒体单兵")
            .setContentText("定位回传功能运行中")
            .setSmallIcon(R.drawable.ic_mirezo)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_large_icon))
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * The service is only started, not bound, so no binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission", "ServiceCast")
    override fun onCreate() {
        super.onCreate()

        // Without location permission the service ends before registering a listener or going to
        // the foreground.
        if (!hasLocationPermission(this)) {
            stopSelf()
            return
        }
        // The app status listener below reuses the same id 1001, so its calls act on this one
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 前台服务,显示通知
            startForeground(1001, notification)
        }
        // Each fix delivered here, including the last known one, goes to sendAddress; null updates
        // from onLocationChanged are ignored.
        val changeListener = object : LocationUtils.OnLocationChangeListener {
            override fun onLocationChanged(location: Location?) {
                location?.let {
                    // 执行用户位置上报
                    sendAddress(this@LocationService, it)
                }
            }

            override fun onLastKnownLocation(location: Location?) {
                // 执行用户位置上报
                sendAddress(this@LocationService, location!!)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                LogUtils.dTag(tag, "provider = $provider", "status = $status")
            }
        }

        LocationUtils.register(60000L, 0L, changeListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 如果没有后台定位权限,则注册应用状态监听器,在应用进入后台时关闭前台服务
                appStatusListener =
                    object : Utils.OnAppStatusChangedListener {
                        override fun onForeground(activity: Activity?) {
                            startForeground(1001, notification)
                        }

                        // stopForeground(true) also removes the notification, while the location
                        // registration stays active.
                        override fun onBackground(activity: Activity?) {
                            stopForeground(true)
                        }
                    }
                AppUtils.registerAppStatusChangedListener(
                    appStatusListener!!
                )
            }
        }
    }

    private fun sendAddress(service: LocationService, location: Location) {
        launchCoroutine(newScope(Dispatchers.IO)) {
            // 通过经纬度反查地址
            val geocoder = Geocoder(Utils.getApp(), Locale.getDefault())
            // An IOException or an empty result leaves address null, and the body then carries an
            // empty address string.
            val address: Address? = try {
                val fromLocation = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                if (fromLocation != null && fromLocation.size > 0) {
                    fromLocation[0]
                } else {
                    null
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            val addressLine = address?.getAddressLine(0) ?: ""
            // JSONObject.quote escapes the address, and coordinates are appended as plain doubles,
            // so latitude 30.5, longitude 114.3 and no address give
            // {"latitude":30.5,"longitude":114.3,"address":""}.
            val json = StringBuilder()
                .append("{")
                .append("\"latitude\":")
                .append(location.latitude)
                .append(",")
                .append("\"longitude\":")
                .append(location.longitude)
                .append(",")
                .append("\"address\":")
                .append(JSONObject.quote(addressLine))
                .append("}")
                .toString()
            // The reply is only logged: on success the server text is logged next to the body that
            // was sent, and a failure is not retried.
            ApiClient.commonApi.updateUserPosition(json).enqueue(object : CommonCallback<String>() {

                override fun onError(e: Exception) {
                    LogUtils.eTag(this@LocationService.tag, e.toString())
                }

                override fun onSuccess(t: String) {
                    LogUtils.dTag(this@LocationService.tag, t, json)
                }
            })
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        LocationUtils.unregister()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The listener exists only on Q and later, which this O check covers, so it is removed
            // here before the notification goes away.
            appStatusListener?.let { AppUtils.unregisterAppStatusChangedListener(it) }
            // 移除通知
            stopForeground(true)
        }
        super.onDestroy()
    }
}
