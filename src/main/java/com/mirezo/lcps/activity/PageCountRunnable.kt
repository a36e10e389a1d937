/*
 * Brings the remote adapter's data and the row of page-indicator dots in line with a new page
 * count, on the UI thread. The adapter is corrected first and the dot views second, and each is
 * measured by its own current size. When dots are removed and none of the remaining dots carries a
 * true tag, the last remaining dot is marked as selected. The dot row is hidden for exactly one
 * page, and an empty-state text is shown for zero pages.
 */
package com.mirezo.lcps.activity

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ColorUtils
import com.mirezo.lcps.R

class PageCountRunnable(private val listener: PageCountListener, private val pageCount: Int) :
    Runnable {
    override fun run() {
        listener.configurer.activity.apply {
            // Synchronizes on the dot container, so any other code that locks the same view cannot
            // interleave its edits with these.
            synchronized(findViewById<LinearLayout>(R.id.ll_dots)) {
                // While remoteAdapter is null nothing changes, not even the visibility of the dots
                // or the empty text.
                remoteAdapter?.let {
                    var currentSize = it.data.size
                    if (pageCount > currentSize) {
                        // Each adapter item is its page index, e.g. growing from 2 to 4 pages adds
                        // the items 2 and 3.
                        for (index in currentSize until pageCount) {
                            it.addData(index)
                        }
                    } else if (currentSize > pageCount) {
                        (pageCount until currentSize).forEach { index ->
                            it.remove(data = index)
                        }
                    }
                    // The dots are counted from the container itself rather than from the adapter,
                    // so the dots are corrected against their own size.
                    currentSize = findViewById<LinearLayout>(R.id.ll_dots).childCount
                    if (pageCount > currentSize) {
                        for (index in currentSize until pageCount) {
                            ImageView(this).apply {
                                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dot))
                                imageTintList =
                                    ColorStateList.valueOf(ColorUtils.string2Int("#66000000"))
                                // -2 is LayoutParams.WRAP_CONTENT, used for both width and height.
                                val lp = LinearLayout.LayoutParams(-2, -2)
                                lp.marginStart =
                                    resources.getDimensionPixelSize(R.dimen.dp_9)
                                lp.marginEnd =
                                    resources.getDimensionPixelSize(R.dimen.dp_9)
                                layoutParams = lp
                                // A true tag marks the selected dot. Only a new dot at index 0
                                // starts selected, yet it receives the same tint as the other new
                                // dots.
                                tag = index == 0
                                listener.configurer.activity.findViewById<LinearLayout>(R.id.ll_dots)
                                    .addView(this)
                            }
                        }
                    } else if (currentSize > pageCount) {
                        (currentSize - 1 downTo pageCount).forEach { index ->
                            findViewById<LinearLayout>(R.id.ll_dots).getChildAt(index)?.let {
                                // Dots are removed from the highest index down, so the lower
                                // indices stay valid, e.g. going from 5 dots to 3 removes index 4
                                // and then index 3.
                                findViewById<LinearLayout>(R.id.ll_dots).removeView(it)
                            }
                        }
                        // If the selected dot was among those removed, no remaining dot has a true
                        // tag, and the last remaining dot then takes the selection and the
                        // highlight tint.
                        var selectedNone = true
                        (0 until pageCount).forEach { index ->
                            val imageView =
                                findViewById<LinearLayout>(R.id.ll_dots).getChildAt(index)
                            if (imageView != null && imageView.tag == true) {
                                selectedNone = false
                            }
                        }
                        // The check pageCount > 0 avoids index -1 when every dot was removed.
                        if (selectedNone && pageCount > 0) {
                            val index = pageCount - 1
                            val imageView =
                                findViewById<LinearLayout>(R.id.ll_dots).getChildAt(index) as ImageView?
                            imageView?.imageTintList =
                                ColorStateList.valueOf(ColorUtils.string2Int("#FF9E9E9E"))
                            imageView?.tag = true
                        }
                    }
                    // Exactly one page hides the dot row, while zero pages or two or more pages
                    // show it.
                    findViewById<LinearLayout>(R.id.ll_dots).visibility =
                        if (pageCount == 1) View.GONE else View.VISIBLE
                    if (pageCount == 0) findViewById<TextView>(R.id.tv_nobody).visibility = View.VISIBLE
                    else findViewById<TextView>(R.id.tv_nobody).visibility = View.GONE
                }
            }
        }
    }
}
