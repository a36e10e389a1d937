/*
 * Opens a cancelable bottom-sheet dialog that offers the media sources for a post. Each option row
 * gets a click handler that holds the activity and the dialog.
 */
package com.mirezo.teletext.activity

import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialog
import com.mirezo.teletext.R

class ChoosePhotoAction internal constructor(private val owner: PostSubscriberInit) : () -> Unit {
    override fun invoke() {
        with(owner.activity) {
            // The photo-and-video layout is used only while chosenItems is empty. Once any item is
            // chosen, the photo-only layout is inflated instead.
            val contentView = if (this.chosenItems.isEmpty()) {
                layoutInflater.inflate(R.layout.dialog_choose_photo_video, null)
            } else {
                layoutInflater.inflate(R.layout.dialog_choose_photo, null)
            }
            val bottomSheet = AppCompatDialog(this, R.style.TeletextDialog)
            bottomSheet.setContentView(contentView)
            bottomSheet.setCancelable(true)
            bottomSheet.setCanceledOnTouchOutside(true)
            // Each row lookup is null-safe, so a row that is missing from the inflated layout just
            // gets no listener.
            contentView.findViewById<LinearLayout>(R.id.ll_album)?.setOnClickListener(AlbumOptionClick(this, bottomSheet))
            contentView.findViewById<LinearLayout>(R.id.ll_photo)?.setOnClickListener(PhotoOptionClick(this, bottomSheet))
            contentView.findViewById<LinearLayout>(R.id.ll_video)?.setOnClickListener(VideoOptionClick(this, bottomSheet))
            bottomSheet.show()
        }
    }
}
