// Stand-in for the JPush SDK's service base class (cn.jpush.android.service); see JPushInterface.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    /**
     * Binds nothing here.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
