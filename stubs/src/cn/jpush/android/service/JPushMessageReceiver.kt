// Stand-in for the JPush SDK's receiver base class (cn.jpush.android.service); see JPushInterface.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class JPushMessageReceiver : BroadcastReceiver() {
    /**
     * Ignores every broadcast, unlike JPush's receiver, which hands each one to its callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {}
}
