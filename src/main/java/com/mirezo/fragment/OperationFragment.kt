/*
 * Shows a single image: the layout is inflated, then Glide loads the URL passed in the arguments
 * under "image_url" into iv_operation, skipping the disk cache so the image is fetched again each
 * time.
 */
package com.mirezo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mirezo.R
import kotlinx.android.synthetic.main.fragment_operation.*

class OperationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_operation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments or no such key, nothing is loaded. A non-null value that is not a
        // String makes this cast throw.
        val imageUrl = arguments?.get("image_url") as String?
        imageUrl?.let {
            Glide.with(this)
                .asDrawable()
                .load(it)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(iv_operation)
        }
        super.onViewCreated(view, savedInstanceState)
    }

}
