/*
 * Click listener that does nothing, kept as one shared object.
 */
package com.mirezo.lives.activity

import android.view.View

//直播推流页面: 不做任何处理的点击监听器
internal object LandscapeNoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
