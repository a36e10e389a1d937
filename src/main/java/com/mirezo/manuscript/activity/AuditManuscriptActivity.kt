/*
 * Lets a reviewer read one manuscript in a lazily created WebView and approve or reject it by
 * dragging a thumb to either end of a seek track. Touches on cv_seek move the thumb and copy its
 * position into skb_audit. Releasing the thumb at an end sends auditArticle and then asks
 * getNextAuditArticle. NextAuditCallback then hides the seek panel and fades in a status panel,
 * whose button either loads the next article through loadManuscript or closes the screen.
 * articleId is the shared state: it is read when auditing and when retrying from the empty view,
 * and it is replaced when the reviewer moves on.
 */
package com.mirezo.manuscript.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ScreenUtils
import com.mirezo.library.activity.BaseActivity
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.manuscriptApi
import com.mirezo.manuscript.net.response.ManuscriptInfo
import com.mirezo.manuscript.net.response.NextAudit

import kotlinx.android.synthetic.main.activity_audit_manuscript.*

@SuppressLint("SetJavaScriptEnabled")
class AuditManuscriptActivity : BaseActivity() {

    companion object {
        /**
         * Ids at or below this value count as missing, and loadManuscript finishes the activity
         * for them.
         */
        const val defaultId = 0
    }

    private var articleId = 0

    // Raw screen x of the thumb's resting point. cv_seek's translationX is measured from it, so a
    // raw touch x minus centerX gives the offset to apply.
    private var centerX = 0
    // leftBound and rightBound are raw screen x limits of the drag, in pixels taken from the dp_75
    // and dp_300 dimensions.
    private var leftBound = 0
    private var rightBound = 0
    // Holds the spring-back animation started by resetSeekBar so that a new touch can cancel it.
    private var animatorSet: AnimatorSet? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_manuscript)

        // init some configs of seek bar
        centerX = ScreenUtils.getScreenWidth() / 2
        leftBound = resources.getDimensionPixelSize(R.dimen.dp_75)
        rightBound = resources.getDimensionPixelSize(R.dimen.dp_300)

        // A missing extra yields defaultId, which makes loadManuscript close the screen at once.
        articleId = intent.getIntExtra("key_id", defaultId)

        // Retry path: the loader shown here is dismissed by either callback in loadManuscript.
        empty_view.setOnClickListener {
            MireZoLoader.show(this)
            loadManuscript(articleId)
        }
        action_bar.setOnBackClickListener {
            closeActivity()
        }
        skb_audit.setOnTouchListener { _, _ ->
            // consume touches so the bar itself cannot be dragged
            true
        }
        cv_seek.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops any running spring-back so it does not compete with the finger for
                    // translationX and progress.
                    animatorSet?.cancel()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Example on a screen 1080 px wide with leftBound 150 and rightBound 600:
                    // centerX is 540, so a finger at rawX 100 pins the thumb at translationX -390
                    // with progress 0.
                    if (event.rawX < leftBound) {
                        view.translationX = leftBound - centerX.toFloat()
                        skb_audit.progress = 0
                    } else if (event.rawX > rightBound) {
                        view.translationX = rightBound - centerX.toFloat()
                        skb_audit.progress = 100
                    } else {
                        // Between the bounds the thumb follows the finger. With the same numbers,
                        // rawX 375 gives translationX -165 and progress 225 * 100 / 450 = 50, the
                        // middle value resetSeekBar returns to.
                        view.translationX = event.rawX - centerX
                        val progress =
                            (event.rawX - leftBound) * 100.0 / (rightBound - leftBound)
                        skb_audit.progress = progress.toInt()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    when {
                        // The decision is only made when the thumb is pinned at or past an end.
                        // Any release in between springs the bar back. The thumb is disabled until
                        // the request fails or the next article is shown, so it is sent once.
                        view.translationX <= leftBound - centerX -> {
                            view.isEnabled = false
                            view_loading.show()
                            // The left end sends code 5 and later hands passed = false to
                            // NextAuditCallback, which picks the ic_reject artwork.
                            ApiClient.manuscriptApi.auditArticle(articleId, 5)
                                .enqueue(object : CommonCallback<String>() {
                                    // The thumb is re-centred before the next item is fetched, so
                                    // it is already in the middle when the seek panel reappears.
                                    override fun onSuccess(t: String) {
                                        view_loading.hide()
                                        resetSeekBar()
                                        ApiClient.manuscriptApi.getNextAuditArticle()
                                            .enqueue(NextAuditCallback(this@AuditManuscriptActivity, false))
                                    }

                                    // On failure the thumb is enabled again so the reviewer can
                                    // retry the same articleId.
                                    override fun onError(e: Exception) {
                                        view_loading.hide()
                                        e.message?.let { showErrorToast(it) }
                                        resetSeekBar()
                                        cv_seek.isEnabled = true
                                    }

                                })
                        }
                        view.translationX >= rightBound - centerX -> {
                            view.isEnabled = false
                            view_loading.show()
                            // Mirrors the left branch, with code 1 and passed = true.
                            ApiClient.manuscriptApi.auditArticle(articleId, 1)
                                .enqueue(object : CommonCallback<String>() {
                                    override fun onSuccess(t: String) {
                                        view_loading.hide()
                                        resetSeekBar()
                                        ApiClient.manuscriptApi.getNextAuditArticle()
                                            .enqueue(NextAuditCallback(this@AuditManuscriptActivity, true))
                                    }

                                    override fun onError(e: Exception) {
                                        view_loading.hide()
                                        e.message?.let { showErrorToast(it) }
                                        resetSeekBar()
                                        cv_seek.isEnabled = true
                                    }

                                })
                        }
                        else -> {
                            // Released between the ends: no request is sent, and the thumb only
                            // animates back to the centre.
                            resetSeekBar()
                        }
                    }
                }
            }
            // Returning true consumes the gesture so cv_seek keeps receiving the MOVE and UP
            // events after DOWN.
            true
        }

        loadManuscript(articleId)
    }

    // lazy load manuscript web view
    private val webViewLazy = lazy {
        val webView = WebView(this@AuditManuscriptActivity)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.marginStart = resources.getDimensionPixelOffset(R.dimen.dp_16)
        layoutParams.marginEnd = resources.getDimensionPixelOffset(R.dimen.dp_16)
        webView.layoutParams = layoutParams
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val settings: WebSettings = webView.settings

        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.blockNetworkImage = false
        settings.loadsImagesAutomatically = true
        settings.setAppCacheEnabled(true)

        externalCacheDir?.path?.let {
            settings.setAppCachePath(it)
        }
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        settings.setAppCacheMaxSize(50 * 1024 * 1024)
        settings.defaultTextEncodingName = "utf-8"
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // default cache mode with allowing it to load from local cache
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Every navigation the page starts is handed to an external ACTION_VIEW activity.
        // Returning true keeps the WebView on the loaded manuscript, and blank URLs are dropped.
        webView.webViewClient = object : android.webkit.WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                if (url.isNotBlank()) {
                    ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                return true
            }
        }

        ll_container.addView(webView)

        // Runs long after construction, so the initializer of webViewAttached below cannot
        // overwrite it; from here on onResume forwards to the WebView.
        webViewAttached = false
        webView
    }

    private val webView: WebView by webViewLazy

    // Starts true so onResume leaves the WebView alone until the lazy initializer has run and
    // cleared the flag.
    private var webViewAttached = true

    // This method, onPause and onStop all read webView, which creates and attaches it if nothing
    // has been loaded yet.
    override fun onDestroy() {
        // release resources of webview
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        ll_container.removeView(webView)
        webView.destroy()

        super.onDestroy()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!webViewAttached) {
            webView.onResume()
            webView.resumeTimers()
        }
    }

    override fun onStop() {
        webView.pauseTimers()
        super.onStop()
    }

    // Fetches the title, author and link for the id and shows the page. It shows the empty view
    // instead when the request fails or no URL applies, and it finishes the screen for an invalid
    // id.
    private fun loadManuscript(id: Int) {
        if (id <= defaultId) {
            ActivityUtils.finishActivity(this, true)
            return
        }

        ApiClient.manuscriptApi.getArticleInfo(id)
            .enqueue(object : CommonCallback<ManuscriptInfo>() {
                override fun onSuccess(t: ManuscriptInfo) {
                    MireZoLoader.dismissAll()

                    tv_manuscript_title.text = t.title
                    tv_manuscript_author.text = t.author

                    // Only types 1 and 3 supply a link; any other type falls through to the empty
                    // string and so to the empty view.
                    val url = when (t.articleType) {
                        1 -> {
                            t.previewUrl
                        }
                        3 -> {
                            t.redirectLink
                        }
                        else -> {
                            ""
                        }
                    }
                    // Swaps the empty view for the scrolling content; loadUrl here is what first
                    // creates the WebView.
                    if (url.isNotBlank()) {
                        empty_view.visibility = View.GONE
                        nv_scroll.visibility = View.VISIBLE
                        webView.loadUrl(url)
                    } else {
                        showEmptyView()
                    }
                }

                override fun onError(e: Exception) {
                    MireZoLoader.dismissAll()

                    e.message?.let { showErrorToast(it) }
                    showEmptyView()
                }
            })
    }

    @Suppress("DEPRECATION")
    private fun resetSeekBar() {
        animatorSet = AnimatorSet()
        val cvSeekXFrom = cv_seek.translationX
        val progressSeekFrom = skb_audit.progress

        val seekBarTranslateXAnimator =
            ObjectAnimator.ofFloat(cv_seek, "translationX", cvSeekXFrom, 0F)
        val seekBarMoveProgressAnimator =
            ObjectAnimator.ofInt(skb_audit, "progress", progressSeekFrom, 50)
        animatorSet?.playTogether(seekBarTranslateXAnimator, seekBarMoveProgressAnimator)
        animatorSet?.duration = 200
        animatorSet?.start()
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun showAuditStatus(passed: Boolean) {
        if (passed) {
            iv_audit_status.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_correct))
            iv_audit_status.background = ContextCompat.getDrawable(this, R.drawable.bg_oval_blue)
            tv_main_info.text = "当前稿件已通过"
        } else {
            iv_audit_status.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reject))
            iv_audit_status.background = ContextCompat.getDrawable(this, R.drawable.bg_oval_red)
            tv_main_info.text = "当前稿件已驳回"
        }

        // show status panel
        cl_status.visibility = View.VISIBLE
        val statusPanelAlphaAnimator =
            ObjectAnimator.ofFloat(cl_status, "alpha", 0F, 1F)
        statusPanelAlphaAnimator.duration = 300
        statusPanelAlphaAnimator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                btn_action.isEnabled = true
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        statusPanelAlphaAnimator.start()
    }

    private fun closeActivity() {
        ActivityUtils.finishActivity(this@AuditManuscriptActivity, true)
    }

    // Disables the thumb first so no drag can start during the 300 ms fade. The panel leaves the
    // layout only once it is fully transparent.
    private fun hideSeekPanel() {
        cv_seek.isEnabled = false

        //hide seek bar panel
        val animator = ObjectAnimator.ofFloat(cl_seek, "alpha", 1F, 0F)
        animator.duration = 300
        animator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                cl_seek.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animator.start()
    }

    private fun showEmptyView() {
        empty_view.visibility = View.VISIBLE
        nv_scroll.visibility = View.GONE
    }

    // Receives the queue state after a successful audit; passed only chooses the status artwork
    // and text.
    private class NextAuditCallback(
            private val activity: AuditManuscriptActivity,
            private val passed: Boolean
    ): CommonCallback<NextAudit>() {
        override fun onSuccess(t: NextAudit) {
            // With articles remaining, the button moves on to the next one; with zero or fewer it
            // becomes a close action.
            if (t.count > 0) {
                activity.tv_sub_info.text = "剩余${t.count}篇未审核"
                activity.btn_action.text = "继续审核"
                // Each tap reloads the content, fades the seek panel in and the status panel out,
                // and disables the button. A second tap therefore cannot fire until the next
                // decision's status fade enables it again.
                activity.btn_action.setOnClickListener {
                    activity.loadManuscript(t.nextArticleId)

                    // show seek panel
                    activity.cl_seek.visibility = View.VISIBLE
                    val animator = ObjectAnimator.ofFloat(activity.cl_seek, "alpha", 0F, 1F)
                    animator.duration = 300
                    animator.addListener(object: Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // The thumb becomes draggable only after the seek panel is fully
                            // visible.
                            activity.cv_seek.isEnabled = true
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                    })
                    animator.start()

                    // hide status panel
                    activity.btn_action.isEnabled = false
                    val statusAnimator = ObjectAnimator.ofFloat(activity.cl_status, "alpha", 1F, 0F)
                    statusAnimator.duration = 300
                    statusAnimator.addListener(object: Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            activity.cl_status.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                    })
                    statusAnimator.start()

                    // Updated after loadManuscript so that later audits and empty-view retries use
                    // the new article.
                    activity.articleId = t.nextArticleId
                }
            } else {
                activity.tv_sub_info.text = "已全部完成审核"
                activity.btn_action.text = "返回"
                activity.btn_action.setOnClickListener { activity.closeActivity() }
            }

            // Both branches end with the seek panel hidden and the status panel shown.
            activity.hideSeekPanel()
            activity.showAuditStatus(passed)
        }

        /**
         * A failed queue lookup is shown the same way as an empty queue, leaving only the close
         * action.
         */
        override fun onError(e: Exception) {
            activity.tv_sub_info.text = "已全部完成审核"
            activity.btn_action.text = "返回"
            activity.btn_action.setOnClickListener { activity.closeActivity() }

            activity.hideSeekPanel()
            activity.showAuditStatus(passed)
        }

    }
}
