/*
 * Contract for external map apps: a display name plus launching navigation to a point.
 */
package com.mirezo.task.map

import android.content.Context
import com.amap.api.maps.model.LatLng

interface MapApp {
    fun getName(): String

    fun navigate(context: Context, latLng: LatLng, targetName: String)
}
