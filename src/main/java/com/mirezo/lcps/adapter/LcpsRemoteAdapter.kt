/*
 * Binds pager pages whose items are page numbers. Each renderer is initialised with the shared EGL
 * context on first bind, kept for later release and passed to videoSinkCallback. Each page's cover
 * view is stored under its page number.
 */
package com.mirezo.lcps.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.lcps.R
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink

/**
 * 远端画面分页：每页一个渲染层，显示同一路混流，数据为页码 0..n-1
 */
class LcpsRemoteAdapter(private val eglContext: EglBase.Context) :
    BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_lcps_remote) {

    /**已初始化的渲染层，释放时统一release*/
    val renderers = mutableListOf<SurfaceViewRenderer>()

    /**各页的遮罩，按页码存放*/
    val occlusionViews = mutableListOf<View>()

    /**新的渲染层可用时回调，用于挂上拉流画面*/
    var videoSinkCallback: ((VideoSink) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: Int) {
        val renderer = holder.getView<SurfaceViewRenderer>(R.id.sv_remote)
        // Recycled holders bring back renderers that were already initialised, so this check keeps
        // a view from being initialised twice.
        if (renderer !in renderers) {
            renderer.init(eglContext, null)
            renderers.add(renderer)
            videoSinkCallback?.invoke(renderer)
        }
        val occlude = holder.getView<View>(R.id.view_occlude)
        // Pads the list with the current view up to this index, then sets the slot. Binding page 2
        // into an empty list fills slots 0 to 2 with this view, until pages 0 and 1 bind their own
        // views.
        while (occlusionViews.size <= item) occlusionViews.add(occlude)
        occlusionViews[item] = occlude
    }
}
