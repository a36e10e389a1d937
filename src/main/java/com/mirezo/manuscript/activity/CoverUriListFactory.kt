package com.mirezo.manuscript.activity

import android.net.Uri

internal object CoverUriListFactory : Function0<ArrayList<Uri>> {

    override fun invoke() = arrayListOf<Uri>()

}
