/*
 * Launches route planning in the com.autonavi.minimap package, passing this app's name as the
 * source plus the destination latitude, longitude and name.
 */
package com.mirezo.task.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.AppUtils

class GaodeMap : MapApp {
    override fun getName(): String {
        return "高德地图"
    }

    override fun navigate(context: Context, latLng: LatLng, targetName: String) {
        val uri =
            "androidamap://route?sourceApplication=${AppUtils.getAppName()}&dlat=${latLng.latitude}" +
                    "&dlon=${latLng.longitude}&dname=${targetName}&t=0&dev=0"
        // Pinning the package with ACTION_VIEW delivers the intent only to that app; startActivity
        // throws ActivityNotFoundException when it is absent.
        val intent = Intent().apply {
            setPackage("com.autonavi.minimap")
            action = Intent.ACTION_VIEW
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse(uri)
        }
        context.startActivity(intent)
    }
}
