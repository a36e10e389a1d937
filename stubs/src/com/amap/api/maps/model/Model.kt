/*
 * Stand-in for the AMap 3D map SDK's model classes (com.amap.api.maps.model): plain holders of what
 * the app gives the map.
 */
package com.amap.api.maps.model

import android.graphics.Bitmap

class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    var icon: BitmapDescriptor? = null
    var position: LatLng? = null
    var anchorU = 0.5f
    var anchorV = 1f
    var isDraggable = false

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun position(position: LatLng?) = apply { this.position = position }
    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
}

/**
 * Takes its position only from the options it was built with and has no setters, so it can't be
 * moved like AMap's Marker.
 */
class Marker(val options: MarkerOptions) {
    val position get() = options.position
}
