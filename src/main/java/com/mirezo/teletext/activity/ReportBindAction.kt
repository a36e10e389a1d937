/*
 * Loads an existing report into the editor for re-editing. It sets the id and text, rebuilds the
 * chosen media from the report, and adds an add tile where there is room. It then swaps the
 * publish button for the cancel and republish buttons.
 */
package com.mirezo.teletext.activity

import android.widget.Button
import android.widget.EditText
import androidx.core.view.isVisible
import com.mirezo.teletext.R
import com.mirezo.teletext.net.response.Report
import com.mirezo.teletext.subscriber.ChooseItemEntity
import com.mirezo.teletext.subscriber.ChooseItemType

class ReportBindAction internal constructor(private val owner: EditSubscriberInit) : (Report) -> Unit {
    override fun invoke(report: Report) {
        with(owner.activity) {
            reportId = report.id
            findViewById<EditText>(R.id.et_text).setText(report.content)
            // Cleared first so that media from an earlier report or draft does not stay in the
            // list.
            chosenItems.clear()
            if (report.type == 1) {
                report.imgList.forEach {
                    chosenItems.add(ChooseItemEntity(
                        it.origin,
                        ChooseItemType.NET_IMAGE
                    ))
                }
            } else if (report.type == 2) {
                report.videoPlayUrl?.let { videoUrl ->
                    chosenItems.add(ChooseItemEntity(videoUrl, ChooseItemType.NET_VIDEO).also {
                        // The cover gets a size suffix appended; for example, a cover of c.jpg
                        // becomes c.jpg/224/124.
                        report.videoCoverImg?.let { cover ->
                            it.text = "$cover/224/124"
                        }
                    })
                }
            }
            chooseAdapter.setList(chosenItems)
            // Type 1 allows up to nine images, so a report with eight images gets an empty entry
            // as the add tile. Type 2 gets one only when no video URL was added.
            if (chosenItems.size < 9 && report.type == 1) {
                chooseAdapter.addData(ChooseItemEntity())
            }
            if (chosenItems.size < 1 && report.type == 2) {
                chooseAdapter.addData(ChooseItemEntity())
            }
            findViewById<Button>(R.id.btn_publish).isVisible = false
            findViewById<Button>(R.id.btn_cancel).isVisible = true
            findViewById<Button>(R.id.btn_republish).isVisible = true
        }
    }
}
