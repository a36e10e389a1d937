/*
 * Rebuilds the rg_category selector from the fetched list. Each category becomes a styled
 * RadioButton tagged with its id, and it starts checked when that id equals activity.categoryId.
 * When needSelectLast is set, the last category button is then checked. A trailing create row,
 * styled the same way, is appended and sends taps to AddCategoryClickListener. On failure only an
 * error toast appears and the group is left as it was.
 */
package com.mirezo.manuscript.activity

import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mirezo.library.net.CommonCallback
import com.mirezo.library.widget.MultiLineRadioGroup
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.Categories
import com.mirezo.manuscript.net.response.Category

class CategoriesCallback(private val activity: CreateEditManuscriptActivity, private val needSelectLast: Boolean) : CommonCallback<Categories>() {

	override fun onSuccess(data: Categories) {
		val categoryList: List<Category> = data.list

		val radioGroup = activity.findViewById<MultiLineRadioGroup>(R.id.rg_category)

		// Clearing first makes each successful load replace every row, the old create row
		// included, instead of appending duplicates.
		radioGroup.removeAllViews()
		for (category in categoryList) {
			val radioButton = RadioButton(activity)
			radioButton.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.resources.getDimensionPixelSize(R.dimen.dp_28)).apply {
				marginStart = activity.resources.getDimensionPixelSize(R.dimen.dp_8)
				marginEnd = activity.resources.getDimensionPixelSize(R.dimen.dp_8)
			}
			radioButton.background = ContextCompat.getDrawable(activity, R.drawable.bg_category_radio)
			radioButton.buttonDrawable = null
			radioButton.gravity = Gravity.CENTER
			// Filters run when the text is set below, so a 20-character name shows only its first
			// 12 characters.
			radioButton.filters = arrayOf(InputFilter.LengthFilter(12))
			radioButton.setPadding(activity.resources.getDimensionPixelSize(R.dimen.dp_12), 0, activity.resources.getDimensionPixelSize(R.dimen.dp_12), 0)
			radioButton.setTextColor(activity.getColorStateList(R.color.text_setting_radio_button))
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
			radioButton.tag = category.id
			radioButton.text = category.name
			// RadioGroup checks buttons by view id, so each button needs a unique generated id for
			// check() below to work.
			radioButton.id = View.generateViewId()
			// With categories tagged 3, 5 and 9 and categoryId 5, only the second button starts
			// checked.
			radioButton.isChecked = radioButton.tag == activity.categoryId

			activity.findViewById<MultiLineRadioGroup>(R.id.rg_category).addView(radioButton)
		}

		// At this point the create row has not been added yet, so child lastIndex is the last
		// category button and not the create row.
		if (needSelectLast) {
			val childAt = activity.findViewById<MultiLineRadioGroup>(R.id.rg_category).getChildAt(categoryList.lastIndex)
			activity.findViewById<MultiLineRadioGroup>(R.id.rg_category).check(childAt.id)
		}

		// category create row
		val createRadioButtonRow = TextView(activity)
		// Same size, margins and styling as the category buttons, so the create row lines up with
		// them.
		createRadioButtonRow.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.resources.getDimensionPixelSize(R.dimen.dp_28)).apply {
			marginStart = activity.resources.getDimensionPixelSize(R.dimen.dp_8)
			marginEnd = activity.resources.getDimensionPixelSize(R.dimen.dp_8)
		}
		createRadioButtonRow.background = ContextCompat.getDrawable(activity, R.drawable.bg_category_radio)
		createRadioButtonRow.gravity = Gravity.CENTER
		createRadioButtonRow.setPadding(activity.resources.getDimensionPixelSize(R.dimen.dp_12), 0, activity.resources.getDimensionPixelSize(R.dimen.dp_12), 0)
		createRadioButtonRow.setTextColor(activity.getColorStateList(R.color.text_setting_radio_button))
		createRadioButtonRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
		createRadioButtonRow.text = "\u65b0\u5efa\u5206\u7c7b"
		// The create row is a plain TextView, so it is never checked. Taps go to
		// AddCategoryClickListener instead.
		activity.findViewById<MultiLineRadioGroup>(R.id.rg_category).addView(createRadioButtonRow)
		createRadioButtonRow.setOnClickListener(AddCategoryClickListener(activity))
	}

	override fun onError(e: Exception) {
		activity.showErrorToast("\u83b7\u53d6\u680f\u76ee\u5206\u7c7b\u5931\u8d25 ${e.message}")
	}
}
