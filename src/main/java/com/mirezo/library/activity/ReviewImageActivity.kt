/*
 * Shows a list of image URIs in a swipeable pager with a "current / total" title, starting at a
 * chosen position. In review-only mode the action bar's right button is hidden. Otherwise that
 * button deletes the current image after confirmation, and the adapter records each removal. On
 * back, outside review-only mode, the deleted URIs and their original indexes are returned as the
 * activity result.
 */
package com.mirezo.library.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.mirezo.library.R
import com.mirezo.library.adapter.ReviewImageAdapter
import com.mirezo.library.widget.CustomActionBar

class ReviewImageActivity : BaseActivity() {

    /**
     * Defaults to false when the flag or the extras are absent, so deletion mode is the default.
     */
    private val isOnlyReview: Boolean by lazy {
        intent.extras?.getBoolean(KEY_IS_ONLY_REVIEW, false) ?: false
    }

    private val uriList: ArrayList<Uri> by lazy {
        // A missing list becomes an empty list, which onCreate treats as an error.
        intent.extras?.getParcelableArrayList(KEY_URI_LIST) ?: arrayListOf()
    }

    private val adapter: ReviewImageAdapter by lazy {
        ReviewImageAdapter().also {
            it.loadFailedCallback = {
                showErrorToast("加载失败,请重试")
            }
        }
    }

    override fun onBackPressed() {
        if (!isOnlyReview) {
            val intent = Intent()
            val bundle = Bundle()
            val list = ArrayList(adapter.getNeedDeleteIndexList())
            bundle.putParcelableArrayList(KEY_URI_LIST, ArrayList(adapter.getNeedDeleteUriList()))
            bundle.putIntegerArrayList(KEY_DELETE_INDEX, list)
            intent.putExtras(bundle)
            // The bundle is attached either way, but the result is RESULT_OK only if at least one
            // image was deleted.
            setResult(if (list.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, intent)
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = intent.extras
        super.onCreate(savedInstanceState)
        // A missing or empty list ends the activity before the layout is set, so no later step
        // touches the views.
        if (extras == null || uriList.isEmpty()) {
            showErrorAndFinish("当前图片列表为空")
            return
        }
        setContentView(R.layout.activity_review_image)
        val position = extras.getInt(KEY_POSITION, 0)
        val vpImageReview = findViewById<ViewPager2>(R.id.vp_image_review)
        vpImageReview.adapter = adapter
        // The list is given to the adapter before setCurrentItem, so the start position refers to
        // pages that exist.
        adapter.setIndexUriList(uriList)
        vpImageReview.setCurrentItem(position)
        // The position is zero-based and the title is one-based: position 0 of 3 images shows "1 /
        // 3".
        updateTitle(position, uriList.size)
        val actionBar = findViewById<CustomActionBar>(R.id.action_bar)
        actionBar.setOnBackClickListener {
            onBackPressed()
        }
        if (isOnlyReview) {
            actionBar.setOnRightButtonShow(false)
        } else {
            actionBar.setOnRightButtonClickListener {
                // The pager's current item indexes uriList and the adapter's list at the same
                // position. Removing from both keeps them aligned, and the removed entry's own
                // index is stored as its original position.
                showDialog(message = "确定要删除这张图片吗?", onPositiveClick = { _, _ ->
                    val vpImageReview = findViewById<ViewPager2>(R.id.vp_image_review)
                    val currentItem = vpImageReview.currentItem
                    uriList.removeAt(currentItem)
                    val remove = adapter.getIndexUriList().removeAt(currentItem)
                    adapter.getNeedDeleteIndexList().add(remove.index)
                    adapter.getNeedDeleteUriList().add(remove.uri)
                    adapter.notifyItemRemoved(currentItem)
                    adapter.notifyItemRangeChanged(currentItem, adapter.getIndexUriList().size - currentItem)
                    if (uriList.isEmpty()) {
                        // Deleting the last image returns through the back path, so the result is
                        // set at once.
                        onBackPressed()
                    } else {
                        val vpImageReview = findViewById<ViewPager2>(R.id.vp_image_review)
                        // The title is rebuilt from the pager's position after the removal and
                        // from the reduced count.
                        updateTitle(vpImageReview.currentItem, uriList.size)
                    }
                })
            }
        }
        vpImageReview.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Keeps the title in step with swipes.
                updateTitle(position, uriList.size)
            }
        })
    }

    private fun updateTitle(currentPosition: Int, count: Int) {
        val actionBar = findViewById<CustomActionBar>(R.id.action_bar)
        actionBar.setTitle("${currentPosition + 1} / $count")
    }

    /**
     * Callers use these keys for the input extras and to read the returned result.
     */
    companion object {
        const val KEY_IS_ONLY_REVIEW = "key_is_only_review"
        const val KEY_URI_LIST = "key_uri_list"
        const val KEY_DELETE_INDEX = "key_delete_index"
        const val KEY_POSITION = "key_position"
    }

}
