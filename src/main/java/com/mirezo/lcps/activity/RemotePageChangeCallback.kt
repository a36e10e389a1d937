/*
 * Handles a page change in the remote-video pager in four steps. It points the pull engine's
 * output at the new page's renderer and asks the controller to change the layout. When the
 * controller answers, it swaps which page's cover view is hidden. Finally it moves the highlight
 * among the page dots. The refs are supplied by the activity, so the activity sets their starting
 * values.
 */
package com.mirezo.lcps.activity

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.ColorUtils
import com.mirezo.lcps.R

import kotlin.jvm.internal.Ref

import org.webrtc.SurfaceViewRenderer

/**
 * isFirst and pos are shared refs so their values persist across page callbacks; pos holds the
 * last page shown.
 */
class RemotePageChangeCallback(
    private val activity: LcpsPlayActivity,
    private val isFirst: Ref.BooleanRef,
    private val pos: Ref.IntRef
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        this.activity.run {
            // Returns early if the page's renderer isn't available, which also skips the page
            // switch and the dot update.
            val videoRenderer =
                    remoteAdapter?.getViewByPosition(position, R.id.sv_remote) as SurfaceViewRenderer?
                            ?: return

            // The sink moves before the layout request, so the page shows frames even on the first
            // selection, when no request is sent.
            pullEngine?.setVideoSink(videoRenderer)

            // The first selection only records the page; no switchPage request is sent.
            if (isFirst.element) {
                pos.element = position
                isFirst.element = false
            } else {
                // 切换页面
                controller?.refreshLayout(position) {
                    // Views must be touched on the main thread, so the updates run through
                    // runOnUiThread.
                    runOnUiThread {
                        // Switching from page 0 to page 2 shows page 0's cover again, hides page
                        // 2's cover, and sets pos to 2.
                        remoteAdapter?.run {
                            // Shows the cover view again on the previous page; a negative pos
                            // means there is none.
                            if (pos.element >= 0) {
                                // getOrNull skips a page the adapter has not stored a view for
                                // yet.
                                occlusionViews.getOrNull(pos.element)?.visibility = View.VISIBLE
                            }

                            // Hiding this page's cover reveals its renderer. The view is looked up
                            // again here, so nothing happens if the page is no longer bound.
                            getViewByPosition(
                                    position, R.id.view_occlude
                            )
                                    ?.visibility = View.GONE
                        }

                        // pos moves on only after switchPage calls back.
                        pos.element = position
                    }
                }
            }

            // Expects one ImageView per page in ll_dots, in page order; a child of any other type
            // throws ClassCastException when it is cast.
            findViewById<LinearLayout>(R.id.ll_dots).run {
                for (index in 0 until childCount) {
                    (this@RemotePageChangeCallback.activity.findViewById<LinearLayout>(R.id.ll_dots).getChildAt(index) as ImageView)
                            .run {
                                // The selected dot is tagged true and gets the first tint; every
                                // other dot is tagged false.
                                if (index == position) {
                                    tag = true
                                    imageTintList = ColorStateList.valueOf(
                                            ColorUtils.string2Int("#FF9E9E9E")
                                    )
                                } else {
                                    tag = false
                                    imageTintList = ColorStateList.valueOf(
                                            ColorUtils.string2Int("#66000000")
                                    )
                                }
                            }
                }
            }

        }
    }
}
