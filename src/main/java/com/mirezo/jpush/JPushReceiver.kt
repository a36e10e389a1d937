/*
 * Subclasses JPushMessageReceiver without overrides, so the base handling applies.
 */
package com.mirezo.jpush

import cn.jpush.android.service.JPushMessageReceiver

class JPushReceiver : JPushMessageReceiver()
