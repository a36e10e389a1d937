/*
 * Starts driving route planning in an external map app through the qqmap URI scheme, from the
 * current location to the named destination at latLng.
 */
package com.mirezo.task.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amap.api.maps.model.LatLng

class TencentMap : MapApp {
    override fun getName(): String {
        return "腾讯地图"
    }

    override fun navigate(context: Context, latLng: LatLng, targetName: String) {
        val uri =
            "qqmap://map/routeplan?type=drive&from=当前位置&fromcoord=CurrentLocation&to=" +
                    "$targetName&tocoord=${latLng.latitude},${latLng.longitude}"
        // Resolved from the URI alone, like the baidumap launcher.
        val intent = Intent()
        intent.data = Uri.parse(uri)
        context.startActivity(intent)
    }
}
