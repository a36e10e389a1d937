package com.mirezo.library.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.blankj.utilcode.util.Utils

/**
 * 定位: one listener at a time on the best enabled provider.
 */
object LocationUtils {

    private val manager by lazy {
        Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    private var locationListener: LocationListener? = null

    /**
     * Delivers the last known location, if there is one, then updates at most every [minTime] ms.
     * Returns false without location permission or an enabled provider.
     */
    @SuppressLint("MissingPermission")
    fun register(minTime: Long, minDistance: Long, listener: OnLocationChangeListener): Boolean {
        if (!hasLocationPermission(Utils.getApp())) return false
        val provider = manager.getBestProvider(Criteria().apply { accuracy = Criteria.ACCURACY_FINE }, true)
            ?: return false
        unregister()
        manager.getLastKnownLocation(provider)?.let { listener.onLastKnownLocation(it) }
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) = listener.onLocationChanged(location)

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) =
                listener.onStatusChanged(provider, status, extras)

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        this.locationListener = locationListener
        manager.requestLocationUpdates(provider, minTime, minDistance.toFloat(), locationListener, Looper.getMainLooper())
        return true
    }

    fun unregister() {
        locationListener?.let { manager.removeUpdates(it) }
        locationListener = null
    }

    interface OnLocationChangeListener {
        fun onLastKnownLocation(location: Location?)
        fun onLocationChanged(location: Location?)
        fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
    }
}
