/*
 * Hosts the work screen: grid entries and two header buttons that each open another screen, plus a
 * red dot for unread messages. When the view is created, every entry is wired to one click
 * handler, and two entries are shown or hidden by stage and user type. On every resume the
 * fragment asks the server for index data and shows the dot only when the unread count is above
 * zero. Clicks are throttled, routed to an activity by view id, and, for WorkItem entries with a
 * known key, reported to the server.
 */
package com.mirezo.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.R
import com.mirezo.activity.MessageCenterActivity
import com.mirezo.activity.ScanIndexActivity
import com.mirezo.lcps.activity.LcpsSettingActivity
import com.mirezo.library.activity.MyTestActivity
import com.mirezo.library.fragment.BaseFragment
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.codeValues
import com.mirezo.library.widget.WorkItem
import com.mirezo.lives.activity.LiveSettingActivity
import com.mirezo.manuscript.activity.AuditListActivity
import com.mirezo.manuscript.activity.ManuscriptListActivity
import com.mirezo.net.response.IndexData
import com.mirezo.task.activity.TaskListActivity
import com.mirezo.teletext.activity.TeletextRoomListActivity
import com.mirezo.upload.activity.MediaUploadActivity
import kotlinx.android.synthetic.main.fragment_work.*

class WorkFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_work, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so coming back from another screen refreshes the dot. Errors are
        // ignored, and the dot keeps its last state.
        ApiClient.instance.getCommonApi().getDataInfo()
            .enqueue(object : CommonCallback<IndexData>() {
                override fun onError(e: Exception) {

                }

                override fun onSuccess(data: IndexData) {
                    // Any exception while setting the dot is only logged. This covers a reply that
                    // arrives after the view is gone.
                    try {
                        notice_red_dot.visibility =
                            if (data.notReadMessage > 0) View.VISIBLE else View.INVISIBLE
                    } catch (e: Exception) {
                        LogUtils.eTag("WorkFragment", Log.getStackTraceString(e))
                    }
                }

            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All entries and both header buttons share onClick, which tells them apart by view id.
        wi_lives.setOnClickListener(this)
        wi_teletext.setOnClickListener(this)
        wi_audit_list.setOnClickListener(this)
        wi_manuscript_list.setOnClickListener(this)
        wi_multiplayer.setOnClickListener(this)
        wi_media_return.setOnClickListener(this)
        wi_task_list.setOnClickListener(this)
        wi_xxxxx.setOnClickListener(this)
        ib_message.setOnClickListener(this)
        ib_scan.setOnClickListener(this)

        // This is checked only when the view is created. A stage set or cleared later shows up
        // only after the view is rebuilt.
        if (ApiClient.stage.isEmpty()) {
            wi_xxxxx.visibility = View.GONE
        } else {
            wi_xxxxx.visibility = View.VISIBLE
        }

        val userInfo = UserInfoHolder.getUserInfo()
        // With no user info, or no info inside it, the left side is null. The task list then shows
        // only if codeValues contains null.
        if (userInfo?.info?.userType in codeValues) {
            wi_task_list.visibility = View.VISIBLE
        } else {
            wi_task_list.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        // When ClickUtils reports a fast click for a 500 ms window, nothing is opened and nothing
        // is recorded.
        if (ClickUtils.instance.isFastClick(500)) {
            showErrorToast("您点的太快了")
            return
        }
        // Each id starts one activity from the host activity. requireActivity throws if the
        // fragment is detached. Ids not listed only get the "in development" toast.
        when (v.id) {
            R.id.wi_lives -> ActivityUtils.startActivity(
                requireActivity(),
                LiveSettingActivity::class.java
            )
            R.id.wi_teletext -> ActivityUtils.startActivity(
                requireActivity(),
                TeletextRoomListActivity::class.java
            )
            R.id.wi_manuscript_list -> ActivityUtils.startActivity(
                requireActivity(),
                ManuscriptListActivity::class.java
            )
            R.id.wi_multiplayer -> ActivityUtils.startActivity(
                requireActivity(),
                LcpsSettingActivity::class.java
            )
            R.id.wi_media_return -> ActivityUtils.startActivity(
                requireActivity(),
                MediaUploadActivity::class.java
            )
            R.id.ib_message -> ActivityUtils.startActivity(
                requireActivity(),
                MessageCenterActivity::class.java
            )
            R.id.ib_scan -> ActivityUtils.startActivity(
                requireActivity(),
                ScanIndexActivity::class.java
            )
            R.id.wi_task_list -> ActivityUtils.startActivity(
                requireActivity(),
                TaskListActivity::class.java
            )
            R.id.wi_xxxxx -> ActivityUtils.startActivity(
                requireActivity(),
                MyTestActivity::class.java
            )
            R.id.wi_audit_list -> ActivityUtils.startActivity(
                requireActivity(),
                AuditListActivity::class.java
            )
            else -> showErrorToast("页面正在开发中, 请届时获取最新版本")
        }
        (v as? WorkItem)?.let {
            (when (v.id) {
                // Each reported entry has its own key. wi_xxxxx and any unlisted id map to an
                // empty key, which takeIf drops, so those clicks send no record. Views that are
                // not WorkItem are never reported.
                R.id.wi_lives -> "live"
                R.id.wi_task_list -> "task"
                R.id.wi_teletext -> "picLive"
                R.id.wi_manuscript_list -> "articleList"
                R.id.wi_multiplayer -> "lianmai"
                R.id.wi_media_return -> "mediaReturn"
                R.id.wi_audit_list  -> "auditList"
                else -> ""
            }.takeIf { it.isNotEmpty() }?.let { str ->
                ApiClient.instance.getCommonApi().clickToRecord(str)
                    .enqueue(object : CommonCallback<String>() {
                        override fun onSuccess(data: String) {}

                        // The record's reply is ignored, and a failure is only logged and never
                        // shown to the user.
                        override fun onError(e: Exception) {
                            LogUtils.eTag("WorkFragment", e.message)
                        }

                    })
            })
        }
    }

}
