/*
 * Subclasses JCommonService without overrides, keeping the base service behaviour.
 */
package com.mirezo.jpush

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService()
