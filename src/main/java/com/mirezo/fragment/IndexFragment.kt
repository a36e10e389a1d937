/*
 * Shows a workbench dashboard that draws first from a disk cache and then from the network. On
 * view creation it checks that a user session exists, attaches the task adapter and renders the
 * last cached IndexData. Each resume reloads the avatar, the greeting and the date, then sends two
 * requests. The account-credits request only warns when the account status is 0. The index-data
 * request renders the result and stores it in the cache for the next view creation. showIndexData
 * is the single rendering path for both sources, and it also shows or hides the task card.
 */
package com.mirezo.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mirezo.R
import com.mirezo.activity.MainActivity
import com.mirezo.activity.MessageCenterActivity
import com.mirezo.activity.PersonalCenterActivity
import com.mirezo.adapter.IndexTaskAdapter
import com.mirezo.library.fragment.BaseFragment
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.getChineseWeekday
import com.mirezo.net.loginRegisterApi
import com.mirezo.net.response.AccountCredits
import com.mirezo.net.response.IndexData
import com.mirezo.task.activity.TaskInfoActivity
import com.mirezo.task.activity.TaskListActivity
import kotlinx.android.synthetic.main.fragment_index.*
import java.util.Calendar

/**
 *   Description: 工作台
 */
@SuppressLint("SetTextI18n")
class IndexFragment : BaseFragment(), View.OnClickListener {
    companion object {
        val TAG = IndexFragment::class.simpleName
    }

    /**
     * Read once when the fragment is constructed; null means no logged-in user, which
     * onViewCreated checks before doing anything else.
     */
    private val userInfo = UserInfoHolder.userInfo
    /**
     * Keeps the last IndexData under "key_index_data", so a new view can show data before the
     * network answers.
     */
    private val cache by lazy { CacheDiskUtils.getInstance("index") }
    private val taskList = ArrayList<IndexData.TaskData.IndexTask>()
    /**
     * Created on first access and attached to rv_task_list at that moment; it holds taskList
     * itself, so refilling that list and notifying refreshes the rows.
     */
    private val adapter: IndexTaskAdapter
            by lazy {
                IndexTaskAdapter(
                    taskList,
                ).also { rv_task_list.adapter = it }
            }

    private fun showIndexData(data: IndexData) {
        tv_used_time.text = "已使用单兵${data.useDay}天"
        tv_total_live_duration.text = "${data.live.livingSum}min"
        tv_total_live_times.text = "${data.live.livingCount}次"
        tv_total_send_report_count.text = "${data.pixTextData}条"
        tv_manuscript_count.text = data.article.draft.toString()
        tv_auditing_count.text = data.article.audit.toString()
        tv_passed_count.text = data.article.pass.toString()
        tv_media_last_7_days.text = data.video.recent7days.toString()
        tv_media_last_30_days.text = data.video.recent30days.toString()
        tv_media_total.text = data.video.total.toString()
        notice_red_dot.visibility = if (data.notReadMessage > 0) View.VISIBLE else View.GONE
        val taskData = data.taskData
        // The task section shows only when taskData exists and count > 0; a count of 0 hides it
        // even if the list has items.
        if (taskData != null && taskData.count > 0) {
            tv_task.visibility = View.VISIBLE
            cv_task.visibility = View.VISIBLE
            (tv_live.layoutParams as ConstraintLayout.LayoutParams).let {
                it.topToBottom = R.id.cv_task
                tv_live.layoutParams = it
            }
            taskList.clear()
            taskList += taskData.list
            // The adapter gets the server's count apart from the list contents.
            adapter.taskCount = taskData.count
            adapter.notifyDataSetChanged()
            // Both click handlers are set again on every render, replacing the earlier lambdas.
            adapter.onMoreClick = {
                ActivityUtils.startActivity(requireActivity(), TaskListActivity::class.java)
            }
            // The task id is passed to TaskInfoActivity under "key_source_id".
            adapter.onTaskClick = { id ->
                ActivityUtils.startActivity(
                    Bundle().apply { putInt("key_source_id", id) },
                    requireActivity(),
                    TaskInfoActivity::class.java
                )
            }
        } else {
            tv_task.visibility = View.GONE
            cv_task.visibility = View.GONE
            (tv_live.layoutParams as ConstraintLayout.LayoutParams).let {
                // With the card gone, tv_live attaches to view_time so no empty gap is left.
                it.topToBottom = R.id.view_time
                tv_live.layoutParams = it
            }
        }
    }


    override fun onClick(v: View?) {
        // A null view or any other id does nothing.
        when (v?.id) {
            R.id.iv_head -> ActivityUtils.startActivity(requireActivity(), PersonalCenterActivity::class.java)
            R.id.ib_message -> ActivityUtils.startActivity(requireActivity(), MessageCenterActivity::class.java)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_index, container, false)

    override fun onResume() {
        super.onResume()
        Glide.with(requireContext())
            .load(userInfo?.info?.userHeadImg)
            .placeholder(R.drawable.ic_default_head)
            .error(R.drawable.ic_default_head)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(iv_head)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The bounds are inclusive: hour 9 gives 上午好, hour 12 gives 中午好, hour 13 gives 下午好.
        val dayTime = when {
            hour <= 4 -> "早点休息!"
            hour <= 8 -> "早上好!"
            hour <= 10 -> "上午好!"
            hour <= 12 -> "中午好!"
            hour <= 17 -> "下午好!"
            hour <= 23 -> "晚上好!"
            else -> ""
        }
        (dayTime + userInfo?.info?.name).also { tv_welcome.text = it }
        tv_today.text = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy.MM.dd"))
        tv_week_day.text = getChineseWeekday()

        tv_x_ca_stage.text = ApiClient.stage
        ApiClient.loginRegisterApi.getAccountCredits().enqueue(object : CommonCallback<AccountCredits>() {
            override fun onError(e: Exception) {
                LogUtils.eTag("IndexFragment", e.toString())
            }

            override fun onSuccess(result: AccountCredits) {
                // Only status 0 shows the arrears toast; other values and request errors only log
                // or pass silently.
                if (result.status == 0) {
                    "您当前帐户已欠费,请充值后使用".showErrorToast()
                }
            }

        })
        ApiClient.commonApi.getDataInfo().enqueue(object : CommonCallback<IndexData>() {
            override fun onError(e: Exception) {
                e.message?.showErrorToast()
            }

            override fun onSuccess(result: IndexData) {
                // A rendering exception is logged rather than thrown, and the result is cached
                // even when rendering fails.
                try {
                    showIndexData(result)
                } catch (e: Exception) {
                    LogUtils.eTag(TAG, Log.getStackTraceString(e))
                }
                cache.put("key_index_data", result)
            }
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a user, a MainActivity host shows the error and finishes; returning early means
        // no adapter, cache rendering or listeners are set up.
        if (userInfo == null) {
            if (activity is MainActivity) {
                (activity as MainActivity).showErrorAndFinish("登录已失效,请重新登录")
            }
            return
        }
        // A rebuilt view has a new list, which gets the same adapter.
        rv_task_list.adapter = adapter
        (cache.getSerializable("key_index_data") as IndexData?)?.let { data -> showIndexData(data) }

        iv_head.setOnClickListener(this)
        ib_message.setOnClickListener(this)
    }
}
