/*
 * Handles the reply to a create-category request. A failure shows its message as an error toast,
 * or nothing if it has no message, and a success refetches the category list.
 */
package com.mirezo.manuscript.activity

import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback
import com.mirezo.manuscript.net.manuscriptApi

internal class AddCategoryCallback(private val activity: CreateEditManuscriptActivity) : CommonCallback<String>() {

    override fun onError(e: Exception) {
        e.message?.let {
            activity.showErrorToast(it)
        }
    }

    override fun onSuccess(data: String) {
        ApiClient.manuscriptApi.getCategories().enqueue(CategoriesCallback(activity, true))
    }

}
