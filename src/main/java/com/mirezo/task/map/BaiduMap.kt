/*
 * Opens directions in an external map app through the baidumap URI scheme, giving the destination
 * name and coordinates tagged gcj02.
 */
package com.mirezo.task.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amap.api.maps.model.LatLng

class BaiduMap : MapApp {
    override fun getName(): String {
        return "百度地图"
    }

    override fun navigate(context: Context, latLng: LatLng, targetName: String) {
        val uri =
            "baidumap://map/direction?destination=name:${targetName}|latlng:${latLng.latitude}," +
                    "${latLng.longitude}&coord_type=gcj02"
        // With no action or package set, the system resolves this intent from the URI alone.
        val intent = Intent()
        intent.data = Uri.parse(uri)
        context.startActivity(intent)
    }
}
