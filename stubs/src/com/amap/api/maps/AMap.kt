/*
 * Stand-in for the AMap 3D map SDK (com.amap.api.maps): the real one draws with native libraries and
 * a GL renderer. This MapView draws nothing; its AMap keeps the settings, camera and markers it is given.
 */
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = AMap()

    /**
     * These lifecycle calls are empty here, while AMap's MapView needs onCreate before its map is
     * used and onDestroy to free it.
     */
    fun onCreate(bundle: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        map.touchListeners.forEach { it.onTouch(ev) }
        return super.dispatchTouchEvent(ev)
    }
}

class AMap {
    interface OnMapTouchListener {
        fun onTouch(event: MotionEvent)
    }

    val uiSettings = UiSettings()
    val markers = arrayListOf<Marker>()
    val touchListeners = arrayListOf<OnMapTouchListener>()
    var cameraTarget: LatLng? = null
    var zoom = 0f

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        zoom = update.zoom
    }

    /**
     * Jumps the camera at once, unlike AMap, which animates it to the target.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers.add(it) }

    fun addOnMapTouchListener(listener: OnMapTouchListener) {
        touchListeners.add(listener)
    }
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isCompassEnabled = false
    var isMyLocationButtonEnabled = false
    var isScaleControlsEnabled = false
}

class CameraUpdate(val target: LatLng?, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng?, zoom: Float) = CameraUpdate(latLng, zoom)
}
