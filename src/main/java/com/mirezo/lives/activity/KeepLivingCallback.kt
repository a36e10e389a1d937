/*
 * Network callback for a heartbeat request that logs the response body under the HeartBeat tag and
 * ignores errors.
 */
package com.mirezo.lives.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonCallback

class KeepLivingCallback : CommonCallback<String>() {
    override fun onSuccess(body: String) {
        LogUtils.d("HeartBeat", body)
    }

    override fun onError(e: Exception) {
        // nothing to do
    }
}
